package net.brivarix.libs.gson.internal;

/**
 * Basic interface for object instantiation with specified type.
 *
 * @param <T> T can be any type, class or otherwise.
 */
public interface ObjectConstructor<T> {

  /**
   * Constructs an instance.
   *
   * @return a default instance of an object of type T
   */
  T construct();
}
