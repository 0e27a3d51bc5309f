package net.brivarix.common.platform;

/**
 * Platform-agnostic logger; each platform adapts its own logger to it.
 */
public interface PluginLogger {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable error);

    void error(String message, Throwable error);

    /** Logged only when debug logging is enabled. */
    void debug(String message);
}
