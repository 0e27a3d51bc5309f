package net.brivarix.common.advancements;

import java.util.UUID;

/**
 * One newly-unlocked advancement, delivered to the in-game poller.
 *
 * <p>{@code hiddenMode} values {@code "silhouette"} and {@code "full"}
 * mark secret advancements.</p>
 */
public record AdvancementUnlock(
        UUID playerUuid,
        String slug,
        String name,
        String description,
        String icon,
        String rarity,
        String hiddenMode,
        String category,
        boolean nativeToast) {

    public boolean isSecret() {
        // Matching is exact and case-sensitive. A null or any other mode is not secret.
        return "full".equals(hiddenMode) || "silhouette".equals(hiddenMode);
    }

    public boolean isFullyHidden() {
        return "full".equals(hiddenMode);
    }

    /**
     * Discovery advancement = "uncovered a hidden achievement". True for
     * silhouette/full hidden modes and for the {@code easter} category.
     */
    public boolean isDiscovery() {
        // An easter-category unlock counts as a discovery even when hiddenMode is null.
        return isSecret() || "easter".equals(category);
    }
}
