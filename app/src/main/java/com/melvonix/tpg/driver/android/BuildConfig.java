package com.melvonix.tpg.driver.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.tumpang.driver.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1538;
  public static final String VERSION_NAME = "3.3.1";
}
