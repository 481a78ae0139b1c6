package com.zalvimex.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvimex.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 29695917;
  public static final String VERSION_NAME = "0.1.0.202606180357";
  public static final String DEFAULT_API_BASE_URL = "https://api.bookkeeping.example";
}
