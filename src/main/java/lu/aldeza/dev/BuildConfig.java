package lu.aldeza.dev;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "lu.syvicol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "syvicol";
  public static final int VERSION_CODE = 2005051106;
  public static final String VERSION_NAME = "7.0.1";
  public static final String deviceConfigurationUrl = "https://api.town-services.example/cityapp/api/configurations?configuration=${flavor}";
  public static final String versionMidappApi = "1";
  public static final Boolean UseLocalNotificationGarbages = true;
  public static final String selectedStreet = "{}";
  public static final String deviceGarbagesNotificationUrl = "https://api.town-services.example/garbage/api/configurations/${configuration}/addresses/${tourId}/notifications";
}
