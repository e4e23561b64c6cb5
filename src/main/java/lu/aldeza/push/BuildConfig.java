package lu.aldeza.push;

import java.util.Arrays;
import java.util.List;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "lu.aldeza.push";
  public static final String LIBRARY_PACKAGE_NAME = "lu.aldeza.push";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final List<String> pushSubscriptions = Arrays.asList("syvicol_evenements", "syvicol_actualites", "syvicol_circulaires");
}
