package xin.coren.yipharm;

/**
 * Automatically generated file.
 * This should not be modified by hand.
 * Fields from build type: release
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "xin.coren.yipharm";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.0";
}
