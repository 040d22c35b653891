package com.ixmezo.center;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrobex.nightmode.bluelightfilterpro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eyefilternightmode";
  public static final int VERSION_CODE = 2410;
  public static final String VERSION_NAME = "24.1.0";
}
