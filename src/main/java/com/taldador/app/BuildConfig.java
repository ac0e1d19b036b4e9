package com.taldador.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taldador.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 195;
  public static final String VERSION_NAME = "1.0.4";
  public static final String UTSVersion = "34333734324234";
  public static final String OAK = "YOUR_APP_KEY";
}
