package com.velvitix.aura;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.velvitix.aura";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.5.0";
  public static final boolean PLAY_BILLING_ENABLED = false;
}
