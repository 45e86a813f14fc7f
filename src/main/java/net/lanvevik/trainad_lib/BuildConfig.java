package net.lanvevik.trainad_lib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "net.lanvevik.trainad_lib";
  @Deprecated
  public static final String APPLICATION_ID = "net.lanvevik.trainad_lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "product";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.6";
}
