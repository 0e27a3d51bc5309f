/*
 * Deletes a stamped datapack directory under a datapacks folder, first clearing any leftover temp
 * directory, and returns the version read from the stamp file.
 */
package net.brivarix.common.datapack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Removes the installed datapack directory and any leftover temp directory. */
public final class DatapackUninstaller {

  public static final String DATAPACK_DIRNAME = "blw";
  public static final String VERSION_STAMP = ".blw-version";
  public static final String TEMP_DIRNAME = "blw.tmp";

  private DatapackUninstaller() {}

  /** Returns the removed pack's version, or null if nothing stamped was found or removal failed. */
  public static String removeFrom(Path datapacksDir, Consumer<String> warn) {
    if (datapacksDir == null) return null;
    // The temp directory is cleared before the stamp check, so it is removed even when no stamped
    // pack exists.
    deleteQuietly(datapacksDir.resolve(TEMP_DIRNAME), warn);

    Path target = datapacksDir.resolve(DATAPACK_DIRNAME);
    Path stamp = target.resolve(VERSION_STAMP);
    if (!Files.isDirectory(target) || !Files.exists(stamp)) return null;

    String version;
    try {
      version = Files.readString(stamp).trim();
    } catch (IOException e) {
      // An unreadable stamp still allows removal, and the caller gets "unknown" instead of null.
      version = "unknown";
    }
    deleteQuietly(target, warn);
    // Null here means the walk left the directory behind.
    return Files.exists(target) ? null : version;
  }

  private static void deleteQuietly(Path path, Consumer<String> warn) {
    if (!Files.exists(path)) return;
    try (Stream<Path> walk = Files.walk(path)) {
      // Deepest paths go first, so each directory is already empty when it is deleted; a failed
      // single delete is swallowed, and only a failed walk is reported.
      walk.sorted((a, b) -> b.getNameCount() - a.getNameCount())
          .forEach(
              p -> {
                try {
                  Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
              });
    } catch (IOException e) {
      warn.accept("datapack cleanup: could not remove " + path + ": " + e.getMessage());
    }
  }
}
