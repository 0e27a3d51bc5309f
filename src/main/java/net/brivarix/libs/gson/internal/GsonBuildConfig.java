package net.brivarix.libs.gson.internal;

/** Generated Gson build configuration. */
public final class GsonBuildConfig {
  /**
   * Holds only constants, so the private constructor blocks instantiation.
   */
  private GsonBuildConfig() {}

  /** The version of Gson. */
  public static final String VERSION = "2.14.0";
}
