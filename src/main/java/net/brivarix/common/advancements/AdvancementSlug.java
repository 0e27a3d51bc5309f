package net.brivarix.common.advancements;

/**
 * Well-known advancement slugs that plugin-side listeners reference when
 * they detect a predicate match. Kept in {@code common} so the
 * platform modules don't each hard-code them.
 */
public final class AdvancementSlug {

    /**
     * These values are sent as-is to the unlock API and form the per-player dedup keys. Renaming
     * one makes a prior unlock under the old value count as new within a running batcher.
     */
    public static final String HELLO_BRIVARIX = "hello-brivarix";

    public static final String THREE_AM_DIAMOND = "three-am-diamond";
    public static final String JEB_THE_RAINBOW  = "jeb-the-rainbow";

    public static final String FULL_INVENTORY = "full-inventory-genius";

    public static final String SWORDMASTER_IRON      = "swordmaster-iron";
    public static final String SWORDMASTER_DIAMOND   = "swordmaster-diamond";
    public static final String SWORDMASTER_NETHERITE = "swordmaster-netherite";

    public static final String WITCH_HUNTER = "witch-hunter";
    public static final String DEADLY_DOZEN = "deadly-dozen";

    public static final String VOID_KISSED    = "void-kissed";
    public static final String DEATH_BY_CAKE  = "death-by-cake";
    public static final String DEATH_BY_SELF  = "death-by-self";

    public static final String END_OF_WORLD_BED = "end-of-world-bed";

    public static final String SKYBRIDGER  = "skybridger";

    public static final String ALL_NIGHTER = "all-nighter";

    /**
     * Constants only; not instantiable.
     */
    private AdvancementSlug() {}
}
