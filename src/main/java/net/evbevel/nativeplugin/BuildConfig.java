package net.evbevel.nativeplugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.evbevel.nativeplugin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 128;
  public static final String VERSION_NAME = "1.2.8";
  public static final String UTSVersion = "44384437333237";
  public static final String OAK = "YOUR_APP_KEY";
}
