// Stand-in for Paper's org.bukkit.command.ConsoleCommandSender: only the members Brivarix calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
