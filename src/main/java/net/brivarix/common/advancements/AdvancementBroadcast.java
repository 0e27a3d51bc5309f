package net.brivarix.common.advancements;

/**
 * Pure helpers shared by the platform modules' global-broadcast listener.
 * Kept in {@code common} so the phrasing is identical across platforms.
 *
 * <p>A broadcast reads {@code PlayerName + VERB + title(name)}; secret
 * advancements can use {@link #MASKED_NAME} in place of the real title.</p>
 */
public final class AdvancementBroadcast {

    /**
     * Verb placed between the player name and the bracketed title.
     * The surrounding spaces let callers do {@code player + VERB + title}
     * without manual padding.
     */
    public static final String VERB = " has earned the achievement ";

    /** Verb for discovery (hidden or easter) advancements. */
    public static final String DISCOVERY_VERB = " uncovered a hidden achievement ";

    /** Sparkle prefix for discovery broadcasts. */
    public static final String DISCOVERY_MARKER = "\u2728 ";

    /** Mask name for secret advancements. */
    public static final String MASKED_NAME = "???";

    /** Hint shown on hover under every broadcast. */
    public static final String CLICK_HINT = "Click to view on stats-hub.example";

    /** Link to the advancements page. */
    public static final String URL = "https://stats-hub.example/advancements";

    private AdvancementBroadcast() {}

    /**
     * Title color by rarity. Common/unknown = green, rare = aqua, epic = light-purple,
     * legendary = gold, feat_of_strength/one_off = red.
     */
    public enum TitleColor { GREEN, AQUA, LIGHT_PURPLE, GOLD, RED }

    public static TitleColor titleColor(String rarity) {
        // Null, unlisted values and other casings all fall back to green. For example, "Rare"
        // gives GREEN.
        if (rarity == null) return TitleColor.GREEN;
        return switch (rarity) {
            case "rare"       -> TitleColor.AQUA;
            case "epic"       -> TitleColor.LIGHT_PURPLE;
            case "legendary"  -> TitleColor.GOLD;
            case "feat_of_strength", "one_off" -> TitleColor.RED;
            default -> TitleColor.GREEN;
        };
    }

    /** "[Title]" framing. */
    public static String title(String name) {
        // The name is inserted as given, so null yields "[null]".
        return "[" + name + "]";
    }

    /**
     * Per-advancement deep link; falls back to {@link #URL} for a
     * missing or blank slug.
     */
    public static String urlFor(String slug) {
        // The slug is appended without URL encoding. A null or blank slug gets the index page.
        if (slug == null || slug.isBlank()) {
            return URL;
        }
        return "https://stats-hub.example/advancements/" + slug;
    }
}
