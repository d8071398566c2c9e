package co.obvolio;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "co.obvolio.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 151;
  public static final String VERSION_NAME = "1.3.1L";
  public static final String CONTROLAPI = "prod";
  public static final boolean INCLUDE_PROVIDER_CONEKTA = false;
  public static final boolean INCLUDE_PROVIDER_PAYPAL = false;
  public static final boolean INCLUDE_PROVIDER_STRIPE = true;
  public static final boolean LITE_MODE = true;
  public static final boolean NEW_DESIGN = true;
  public static final boolean PAYWORKS_LIVE_MODE = true;
  public static final int API_PUSH_VERSION = 1;
}
