package net.brivarix.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the plugin version from the build-time resource
 * {@code /brivarix-version.properties}.  {@link #VERSION} is loaded
 * once at class initialisation and cached.
 *
 * <p>Falls back to {@code "dev"} when the resource is missing, unreadable
 * or has no non-blank {@code version} entry.</p>
 */
public final class BuildInfo {

    /**
     * This is read once at class initialisation. A changed resource is not seen until the class is
     * loaded again.
     */
    private static final String VERSION = load();

    private BuildInfo() {}

    public static String version() {
        return VERSION;
    }

    private static String load() {
        try (InputStream in = BuildInfo.class.getResourceAsStream("/brivarix-version.properties")) {
            if (in == null) return "dev";
            Properties p = new Properties();
            p.load(in);
            String v = p.getProperty("version");
            // Surrounding whitespace is trimmed, so " 1.2 " yields "1.2".
            return (v == null || v.isBlank()) ? "dev" : v.trim();
        } catch (Exception e) {
            // Any I/O or parse failure yields "dev" instead of failing class initialisation.
            return "dev";
        }
    }
}
