package net.brivarix.paper.listeners;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.brivarix.libs.gson.JsonArray;
import net.brivarix.libs.gson.JsonObject;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends advancement toasts by loading a temporary advancement under the {@code blw:toast/...}
 * namespace, awarding its single impossible criterion to the player, and revoking and
 * removing it again after a short delay.
 */
public final class PaperToastSender {

    /**
     * This name must match the criteria key, the requirements clause, and the award and revoke
     * calls.
     */
    private static final String CRITERION = "trigger";
    /**
     * Delay before the toast advancement is revoked and removed.
     */
    private static final long REVOKE_DELAY_TICKS = 40L;

    private final JavaPlugin plugin;
    /** Toasts per key whose delayed cleanup has not run yet; the last one removes the advancement. */
    private final Map<NamespacedKey, Integer> pendingCleanups = new HashMap<>();

    public PaperToastSender(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Pop a one-shot toast. Reuses an already-loaded advancement under the same key when one
     * exists, loads a fresh one when not, and schedules a delayed revoke and removal.
     */
    public void pop(Player player, String keySuffix, String title, String description,
                    String iconItemId, String frame) {
        // The suffix "quest/Mine Ore!" becomes the key blw:toast/quest/mine_ore_. Suffixes that
        // differ only in replaced characters share a key.
        NamespacedKey key = new NamespacedKey("blw", "toast/" + sanitize(keySuffix));

        // An advancement that is already loaded is reused as is. While it stays loaded, the title,
        // description, icon and frame of later calls are ignored.
        Advancement advancement = Bukkit.getAdvancement(key);
        if (advancement == null) {
            advancement = loadToast(key, title, description, iconItemId, frame);
            // If loading fails, no toast is shown and no cleanup is counted or scheduled.
            if (advancement == null) return;
        }

        AdvancementProgress progress = player.getAdvancementProgress(advancement);
        // A player who still holds the criterion from an earlier toast under this key gets no new
        // toast. The cleanup is still counted below.
        if (!progress.isDone()) {
            progress.awardCriteria(CRITERION);
        }

        // Delayed cleanup: the runnable holds only the key and the player's UUID and
        // re-resolves both, so it does nothing for players who have left.
        final NamespacedKey revokeKey = key;
        final UUID playerId = player.getUniqueId();
        // Every pop that reaches this point adds exactly one count, and its scheduled task removes
        // exactly one. The map is a plain HashMap, so pop must run on the server thread, as the
        // cleanup task does.
        pendingCleanups.merge(key, 1, Integer::sum);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            final Advancement adv = Bukkit.getAdvancement(revokeKey);
            final Player p = Bukkit.getPlayer(playerId);
            if (adv != null && p != null) {
                final AdvancementProgress prog = p.getAdvancementProgress(adv);
                if (prog.isDone()) {
                    prog.revokeCriteria(CRITERION);
                }
            }
            // n > 1 decrements and returns early. At n == 1 the entry is removed, null is
            // returned, and this last task unloads the advancement while others' toasts are no
            // longer pending.
            if (pendingCleanups.computeIfPresent(revokeKey, (k, n) -> n > 1 ? n - 1 : null) != null) return;
            // Best-effort removal of the temporary advancement; failures are ignored.
            try {
                Bukkit.getUnsafe().removeAdvancement(revokeKey);
            } catch (Throwable ignored) {
            }
        }, REVOKE_DELAY_TICKS);
    }

    /**
     * Builds the advancement JSON and loads it through the unsafe API. Logs a warning and
     * returns null if loading fails.
     */
    private Advancement loadToast(NamespacedKey key, String title, String description,
                                  String iconItemId, String frame) {
        try {
            String json = advancementJson(title, description, iconItemId, frame);
            return Bukkit.getUnsafe().loadAdvancement(key, json);
        } catch (Exception e) {
            plugin.getLogger().warning(
                "Failed to load toast advancement " + key + ": " + e.getMessage());
            return null;
        }
    }

    private static String advancementJson(String title, String description,
                                          String iconItemId, String frame) {
        JsonObject icon = new JsonObject();
        icon.addProperty("id", iconItemId);

        JsonObject display = new JsonObject();
        display.add("icon", icon);
        display.addProperty("title", title == null ? "" : title);
        display.addProperty("description", description == null ? "" : description);
        display.addProperty("frame", frame);
        display.addProperty("show_toast", true);
        // announce_to_chat is false, so awarding the criterion posts no vanilla chat message; only
        // the toast appears.
        display.addProperty("announce_to_chat", false);
        display.addProperty("hidden", false);

        JsonObject trigger = new JsonObject();
        // The impossible trigger is never met through gameplay, so the criterion is granted only
        // by awardCriteria.
        trigger.addProperty("trigger", "minecraft:impossible");
        JsonObject criteria = new JsonObject();
        criteria.add(CRITERION, trigger);

        // The requirements are [["trigger"]]: the single criterion alone completes the
        // advancement.
        JsonArray clause = new JsonArray();
        clause.add(CRITERION);
        JsonArray requirements = new JsonArray();
        requirements.add(clause);

        JsonObject root = new JsonObject();
        root.add("display", display);
        root.add("criteria", criteria);
        root.add("requirements", requirements);
        return root.toString();
    }

    /**
     * Input is lowercased before filtering, so upper-case letters are kept as lower case instead
     * of becoming underscores.
     */
    private static String sanitize(String s) {
        // Namespaced keys allow [a-z0-9_-./]. Anything outside is replaced with underscore so
        // arbitrary key suffixes cannot break the namespaced key parser.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_/.-]", "_");
    }
}
