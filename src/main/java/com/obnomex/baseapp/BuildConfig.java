package com.obnomex.baseapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.dailynews.dailynewsepaper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dailynews";
  public static final int VERSION_CODE = 468;
  public static final String VERSION_NAME = "2.0.6";
}
