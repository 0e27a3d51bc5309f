package net.brivarix.libs.gson.internal.bind;

import net.brivarix.libs.gson.TypeAdapter;

/**
 * {@link TypeAdapter} which may delegate its serialization to another type adapter.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {
  /**
   * Returns the {@link TypeAdapter} which this type adapter tries to delegate
   * serialization to.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
