// Stand-in for Paper's org.bukkit.plugin.Plugin: only the members Brivarix calls.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    Server getServer();

    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    FileConfiguration getConfig();

    void saveDefaultConfig();

    void reloadConfig();

    InputStream getResource(String filename);

    void onLoad();

    void onEnable();

    void onDisable();
}
