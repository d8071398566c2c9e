package io.mpos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.mpos";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21200;
  public static final String VERSION_NAME = "2.12.0";
  // Fields from build type: release
  public static final boolean DEBUG_BUILD = false;
}
