package com.daltezo.tabstudio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.daltezo.tabstudio";
  public static final String AUTH_BASE_URL = "https://auth-service.example";
  public static final String BUILD_TYPE = "release";
  public static final String SHAZAM_TOKEN_URL = "https://auth-service.example/api/shazam-token";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
