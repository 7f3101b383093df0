package com.quatelin.routeshout.official;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quatelin.routeshout.official";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "routeShout2";
  public static final int VERSION_CODE = 2000700;
  public static final String VERSION_NAME = "2.0.7-00-d4557ea";
}
