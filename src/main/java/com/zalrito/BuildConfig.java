package com.zalrito;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrito";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1035;
  public static final String VERSION_NAME = "1.4.3";
  // Fields from build type: release
  public static final int LOG_LEVEL = 5;
  public static final boolean ENABLE_CRASH_HANDLER = true;
}
