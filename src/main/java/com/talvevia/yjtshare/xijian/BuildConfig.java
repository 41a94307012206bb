package com.talvevia.yjtshare.xijian;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvevia.yjtshare.xijian";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 250611;
  public static final String VERSION_NAME = "2.3.7";
}
