package tw.com.synerix.uguard;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.u.guard";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2024091203;
  public static final String VERSION_NAME = "1.2.1.25";
}
