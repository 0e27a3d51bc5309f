package net.brivarix.paper.listeners;

import net.brivarix.common.quests.QuestCompletion;
import net.brivarix.common.quests.QuestCompletionListener;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Toast pop for {@link QuestCompletionListener} — on the main thread, looks up the earner on
 * this server and pops a toast via {@link PaperToastSender}. No-op if the earner is not online
 * here.
 *
 * <p>Quest title: {@code Daily Quest: {name}} / {@code Weekly Quest: {name}}.</p>
 */
public final class PaperQuestToastNotifier implements QuestCompletionListener {

    private final JavaPlugin plugin;
    private final PaperToastSender toast;

    public PaperQuestToastNotifier(JavaPlugin plugin, PaperToastSender toast) {
        this.plugin = plugin;
        this.toast = toast;
    }

    @Override
    public void onQuestCompleted(QuestCompletion completion) {
        // Hop to the main thread before touching the player. See PaperAdvancementToastNotifier
        // for the equivalent hop on the advancement path.
        Bukkit.getScheduler().runTask(plugin, () -> dispatch(completion));
    }

    private void dispatch(QuestCompletion c) {
        Player player = Bukkit.getPlayer(c.playerUuid());
        // A completion for a player on another server, or one who has left, is dropped.
        if (player == null) return;

        // The toast advancement key includes the quest slug and period start, so each period
        // of a quest gets its own key.
        String period = c.periodStart().replace('-', '_');
        // The quest's period start, with dashes turned into underscores, is part of the key.
        // Completing the same quest in a new period therefore loads a separate toast advancement.
        String keySuffix = "quest/" + c.slug() + "/" + period;
        // Any type other than "daily" gets the weekly title. The frame below, however, is
        // "challenge" only for exactly "weekly".
        String title = ("daily".equals(c.type()) ? "Daily Quest: " : "Weekly Quest: ") + c.name();
        // rewardXp 50 appends "  (+50 XP)". Zero or negative XP adds nothing.
        String description = c.description() + (c.rewardXp() > 0 ? "  (+" + c.rewardXp() + " XP)" : "");
        // Weekly quests use the "challenge" frame, everything else the "goal" frame.
        String frame = "weekly".equals(c.type()) ? "challenge" : "goal";
        toast.pop(player, keySuffix, title, description, iconItemFor(c.icon()), frame);
    }

    // Maps an icon hint to the item id shown in the toast.
    private static String iconItemFor(String iconHint) {
        // A null or unrecognised hint falls back to the writable book.
        if (iconHint == null) return "minecraft:writable_book";
        return switch (iconHint) {
            case "pickaxe" -> "minecraft:diamond_pickaxe";
            case "hammer" -> "minecraft:iron_pickaxe";
            case "clock" -> "minecraft:clock";
            case "compass" -> "minecraft:compass";
            case "sparkle" -> "minecraft:nether_star";
            default -> "minecraft:writable_book";
        };
    }
}
