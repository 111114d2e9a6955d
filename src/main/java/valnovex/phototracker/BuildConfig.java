package valnovex.phototracker;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "valnovex.phototracker.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 516;
  public static final String VERSION_NAME = "5.1.6.Pro";
  public static final boolean PRO_VERSION = true;
  public static final boolean HUAWEI = false;
  public static final boolean RUSTORE = false;
}
