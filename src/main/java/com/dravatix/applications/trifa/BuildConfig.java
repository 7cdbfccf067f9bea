package com.dravatix.applications.trifa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dravatix.applications.toloshare";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10038;
  public static final String VERSION_NAME = "1.0.38";
  // Fields from default config.
  public static final String GitHash = "f1962085";
}
