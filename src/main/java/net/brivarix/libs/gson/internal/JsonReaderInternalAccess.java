/*
 * Holds one shared implementation through which internal code reaches a JsonReader operation.
 */
package net.brivarix.libs.gson.internal;

import java.io.IOException;

import net.brivarix.libs.gson.stream.JsonReader;

/**
 * Internal only; don't depend on this.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile, so a write is seen by other threads.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
