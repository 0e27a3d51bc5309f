package net.brivarix.paper.listeners;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.brivarix.common.advancements.AdvancementBroadcast;
import net.brivarix.common.advancements.AdvancementUnlock;
import net.brivarix.common.advancements.AdvancementUnlockListener;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Toast notifier for {@link AdvancementUnlockListener}. Pops a toast on the (online) earner
 * unless {@link AdvancementUnlock#nativeToast()} says one was already shown, and, when
 * {@code announceInChat} is set, broadcasts a chat line to every online player.
 *
 * <p>The chat line is built from Bungee {@link TextComponent}s: the player name and verb,
 * followed by the advancement title in the legacy colour chosen by
 * {@link AdvancementBroadcast#titleColor(String)}. The title carries a hover tooltip and an
 * {@link ClickEvent.Action#OPEN_URL} click target.</p>
 *
 * <p>For fully hidden unlocks every player except the earner receives a masked line that
 * shows {@code ???} instead of the title and links to the general advancements page; the
 * earner receives the real line.</p>
 */
public final class PaperAdvancementToastNotifier implements AdvancementUnlockListener {

    private final JavaPlugin plugin;
    private final PaperToastSender toast;
    private final boolean announceInChat;

    public PaperAdvancementToastNotifier(JavaPlugin plugin, PaperToastSender toast, boolean announceInChat) {
        this.plugin = plugin;
        this.toast = toast;
        this.announceInChat = announceInChat;
    }

    /**
     * Unlocks may arrive off the server thread. The work runs on a later tick, so the earner may
     * have left by the time dispatch looks them up.
     */
    @Override
    public void onAdvancementUnlocked(AdvancementUnlock unlock) {
        // Hop to the main thread for everything that touches a Player: the toast for the
        // earner and the chat broadcast to every online player.
        Bukkit.getScheduler().runTask(plugin, () -> dispatch(unlock));
    }

    private void dispatch(AdvancementUnlock u) {
        Player player = Bukkit.getPlayer(u.playerUuid());
        // If the earner is not online on this server, nothing is sent: no toast and no chat line,
        // even with announceInChat set.
        if (player == null) return;
        // A toast was already shown for this unlock — don't show a second one.
        if (!u.nativeToast()) {
            // Every unlock of one advancement shares this suffix, so concurrent toasts for
            // different players reuse one loaded advancement in PaperToastSender.
            String keySuffix = "advancement/" + u.slug();
            String description = u.description() == null ? "" : u.description();
            toast.pop(player, keySuffix, u.name(), description, iconItemFor(u.icon()), frameFor(u.rarity()));
        }
        // Chat is independent of nativeToast. A natively toasted unlock is still announced.
        if (announceInChat) broadcast(player.getName(), u);
    }

    private void broadcast(String playerName, AdvancementUnlock u) {
        // Discovery only swaps the verb and adds the marker. Masking is decided separately by
        // isFullyHidden.
        boolean discovery = u.isDiscovery();
        // The regular line, sent to everyone for normal unlocks and to the earner for hidden ones.
        BaseComponent[] realLine = buildLine(playerName, u, discovery, false);
        // Hidden unlocks only: a masked line for everyone except the earner.
        BaseComponent[] maskedLine = u.isFullyHidden()
                ? buildLine(playerName, u, discovery, true) : null;
        // For normal unlocks maskedLine is null, so every player, the earner included, gets
        // realLine.
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The earner is matched by UUID, not name.
            boolean isEarner = online.getUniqueId().equals(u.playerUuid());
            BaseComponent[] line = (maskedLine != null && !isEarner) ? maskedLine : realLine;
            online.spigot().sendMessage(line);
        }
    }

    /**
     * Composes one broadcast line: an optional discovery marker, the player name and verb,
     * then the coloured title with its hover tooltip and click target. {@code obfuscate=true}
     * produces the masked variant, which shows {@code ???} in light purple and links to the
     * general advancements page instead of the advancement itself.
     */
    private BaseComponent[] buildLine(String playerName,
                                      AdvancementUnlock u,
                                      boolean discovery,
                                      boolean obfuscate) {
        // Masked lines are always light purple; otherwise the colour follows the rarity.
        String colour = obfuscate ? "§d" : legacyColor(AdvancementBroadcast.titleColor(u.rarity()));
        // The masked line never shows the real name, either in the title or in the hover.
        String shownName = obfuscate ? AdvancementBroadcast.MASKED_NAME : u.name();
        String verb = discovery ? AdvancementBroadcast.DISCOVERY_VERB : AdvancementBroadcast.VERB;
        // Discovery lines start with a light-purple sparkle.
        String discoveryPrefix = discovery ? "§d" + AdvancementBroadcast.DISCOVERY_MARKER + "§r" : "";

        TextComponent titleComp;
        if (obfuscate) {
            // fromLegacyText splits the colour codes into separate components. Wrapping them in
            // one TextComponent lets a single hover and click cover the whole title.
            titleComp = new TextComponent(TextComponent.fromLegacyText(colour + AdvancementBroadcast.title(shownName)));
            String hoverStr = "§dA hidden achievement, still waiting to be discovered.\n"
                    + "§8§oClick to view on crafthub.example";
            titleComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{ new Text(TextComponent.fromLegacyText(hoverStr)) }));
            titleComp.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,
                    "https://crafthub.example/advancements"));
        } else {
            titleComp = new TextComponent(TextComponent.fromLegacyText(colour + AdvancementBroadcast.title(shownName)));
            // With no description the hover has just the title and the click hint, with no empty
            // grey line between them.
            String desc = u.description() == null ? "" : u.description();
            // §r ends the rarity colour, so the description line starts fresh before its own §7.
            String hoverStr = colour + shownName + "§r"
                    + (desc.isEmpty() ? "" : "\n§7" + desc)
                    + "\n§8§oClick to view on crafthub.example";
            titleComp.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new Content[]{ new Text(TextComponent.fromLegacyText(hoverStr)) }));
            titleComp.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL,
                    AdvancementBroadcast.urlFor(u.slug())));
        }

        // Player name and verb first, then the title carrying its own hover and click target.
        List<BaseComponent> parts = new ArrayList<>(Arrays.asList(TextComponent.fromLegacyText(
                discoveryPrefix + "§f" + playerName + "§7" + verb)));
        // The title is its own component, so hover and click apply to it alone, not to the name or
        // verb.
        parts.add(titleComp);
        return parts.toArray(new BaseComponent[0]);
    }

    /**
     * Legacy colour-code prefix for the broadcast title, derived from
     * {@link AdvancementBroadcast#titleColor(String)}. Returned as a
     * {@code §X} string ready to concatenate before the title literal in a Bungee
     * {@link TextComponent#fromLegacyText} segment.
     */
    private static String legacyColor(AdvancementBroadcast.TitleColor c) {
        // This switch has no default, so it must list every TitleColor constant. A new constant
        // will not compile until it is mapped here.
        return switch (c) {
            case AQUA -> "§b";
            case RED -> "§c";
            case LIGHT_PURPLE -> "§d";
            case GOLD -> "§6";
            case GREEN -> "§a";
        };
    }

    // The toast frame is always "task"; the rarity argument is currently unused.
    @SuppressWarnings("unused")
    private static String frameFor(String rarity) {
        return "task";
    }

    // Maps an icon hint to the item id shown in the toast.
    private static String iconItemFor(String iconHint) {
        // A null, unknown or "sparkle" hint all resolve to the nether star.
        if (iconHint == null) return "minecraft:nether_star";
        return switch (iconHint) {
            case "sword" -> "minecraft:diamond_sword";
            case "pickaxe" -> "minecraft:diamond_pickaxe";
            case "hammer" -> "minecraft:iron_pickaxe";
            case "map", "compass" -> "minecraft:compass";
            case "clock" -> "minecraft:clock";
            case "potion", "flask" -> "minecraft:potion";
            case "gem", "diamond" -> "minecraft:diamond";
            case "fish" -> "minecraft:cod";
            case "leaf" -> "minecraft:oak_sapling";
            case "bone" -> "minecraft:bone";
            case "flame", "fire" -> "minecraft:blaze_powder";
            case "book", "scroll" -> "minecraft:writable_book";
            case "coal" -> "minecraft:coal";
            case "sparkle" -> "minecraft:nether_star";
            default -> "minecraft:nether_star";
        };
    }
}
