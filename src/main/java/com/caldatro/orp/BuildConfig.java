package com.caldatro.orp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.caldatro.voiceorb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.6.5";
  public static final String AUTH_URL = "https://auth-backend.example";
  public static final String AUTH_PUBLIC_KEY = "YOUR_AUTH_PUBLIC_KEY";
  public static final String HOSTED_VOICE_URL = "https://speech-host.example";
  public static final boolean GOOGLE_LOGIN_ENABLED = Boolean.parseBoolean("true");
}
