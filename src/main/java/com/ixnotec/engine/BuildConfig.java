package com.ixnotec.engine;

public final class BuildConfig {
  private static boolean DEBUG = false;
  private static String LIBRARY_PACKAGE_NAME = "com.ixnotec.engine";
  private static String BUILD_TYPE = "release";
  private static String FLAVOR = "";
  private static int VERSION_CODE = 1;
  private static String VERSION_NAME = "";
}
