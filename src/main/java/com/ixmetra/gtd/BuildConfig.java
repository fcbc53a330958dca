package com.ixmetra.gtd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.ixmetra.gtd.paid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "0.5.8";
  public static final boolean PAID_VERSION = true;
}
