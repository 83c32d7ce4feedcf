package com.sollavex.world2048;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sollavex.world2048";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.5.3";
  public static final int VERSION_CODE = 300002;
}
