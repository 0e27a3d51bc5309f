// Stand-in for Paper's org.bukkit.entity.Player: only the members Brivarix calls.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer {
    boolean isFlying();

    boolean isSneaking();

    boolean isSprinting();

    int getLevel();

    float getExp();

    int getTotalExperience();

    int getPing();

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
    }
}
