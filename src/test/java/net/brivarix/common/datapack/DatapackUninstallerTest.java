/*
 * Checks that the datapack uninstaller removes a pack only when it carries a version stamp file.
 * For a stamped pack, removeFrom returns the stamp's trimmed text and deletes both the blw folder
 * and the blw.tmp folder beside it. For an unstamped pack it returns null and leaves the files in
 * place. Its warning callback fails either test if called.
 */
package net.brivarix.common.datapack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatapackUninstallerTest {

  @TempDir Path dir;

  @Test
  void removesTheStampedPackAndTheTempDir() throws IOException {
    Files.writeString(Files.createDirectories(dir.resolve("blw/data/blw")).resolve("tags.json"), "{}");
    // The stamp ends with a newline that the returned value must not keep.
    Files.writeString(dir.resolve("blw/.blw-version"), "1.4.2\n");
    Files.createDirectories(dir.resolve("blw.tmp/data"));
    // The temp folder holds a folder of its own, so its removal has to cover contents too.
    assertEquals("1.4.2", DatapackUninstaller.removeFrom(dir, w -> fail(w)));
    assertFalse(Files.exists(dir.resolve("blw")));
    assertFalse(Files.exists(dir.resolve("blw.tmp")));
  }

  @Test
  void leavesAnUnstampedPack() throws IOException {
    Files.createDirectories(dir.resolve("blw/data"));
    // Without .blw-version the pack is kept, contents and all.
    assertNull(DatapackUninstaller.removeFrom(dir, w -> fail(w)));
    assertTrue(Files.exists(dir.resolve("blw/data")));
  }
}
