package lu.aldeza.nfc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "lu.aldeza.nfc";
  public static final String LIBRARY_PACKAGE_NAME = "lu.aldeza.nfc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
