package net.brivarix.common;

import java.util.ArrayList;
import java.util.List;

import net.brivarix.common.platform.PluginLogger;

/** A {@link PluginLogger} that keeps the warnings it is given. */
public final class RecordingLogger implements PluginLogger {

    public final List<String> warnings = new ArrayList<>();

    @Override public void info(String message) {}

    @Override public void warn(String message) { warnings.add(message); }

    @Override public void warn(String message, Throwable error) { warnings.add(message); }

    @Override public void error(String message, Throwable error) {}

    @Override public void debug(String message) {}
}
