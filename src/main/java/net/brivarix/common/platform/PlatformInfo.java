package net.brivarix.common.platform;

/**
 * The host server's flavour and versions, as reported in the heartbeat.
 */
public record PlatformInfo(
    Kind kind,
    String serverVersion,
    String minecraftVersion
) {
    /** Server flavours the plugin can run on. */
    public enum Kind { PAPER, SPIGOT, BUKKIT }
}
