package com.EvmeVan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.EvmeVan.Prep4GMAT";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gmat";
  public static final int VERSION_CODE = 105;
  public static final String VERSION_NAME = "";
  public static final boolean EXTERNAL_DB = false;
  // the backend's base URL; a run points it elsewhere with -Dltg.server.path=URL (or sets it)
  public static String SERVER_PATH = System.getProperty("ltg.server.path", "https://backend.example/api/v1/");
}
