package com.renbevo.videodownloader;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renbevo.bestvideodownloader";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gp";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.3";
}
