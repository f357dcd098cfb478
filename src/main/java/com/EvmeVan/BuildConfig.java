package com.EvmeVan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.EvmeVan.Prep4GMAT";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmat";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "";
  public static final boolean EXTERNAL_DB = false;
  public static final String SERVER_PATH = "https://backend.example/api/v1/";
}
