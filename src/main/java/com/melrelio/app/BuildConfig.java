package com.melrelio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melrelio.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.8.0";
  public static final String API_BASE_URL = "https://api.assistant.example";
  public static final String UPDATE_MANIFEST_URL = "https://api.assistant.example/downloads/latest.json";
}
