package il.co.zallaria.Mudra.SDK.Android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "il.co.zallaria.Mudra.SDK.Android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Arm";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "v1.1.2";
}
