package com.rennofen.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rennofen.client";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 455;
  public static final String VERSION_NAME = "4.55";
}
