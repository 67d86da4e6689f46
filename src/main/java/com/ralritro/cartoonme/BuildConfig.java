package com.ralritro.cartoonme;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralritro.cartoonme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cartoon";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.6-cartoon";
  public static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
