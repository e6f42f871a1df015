package com.ot.ilet.rs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ot.ilet.rs";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "rs-v1.0.2-240708";
  public static final int VERSION_CODE = 2;
}
