package com.solnoza.pickformiapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String SOLNOZA__LOCAL_IP = "192.168.0.185";
  public static final String APPLICATION_ID = "com.solnoza.pickformiapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "11.0";
}
