package com.selletix.oposcalesoft;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selletix.oposcalesoft_ai";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "opoai";
  public static final String BUILD_TIMESTAMP = "080814";
  public static final int VERSION_CODE = 4026;
  public static final String VERSION_NAME = "4.026";
}
