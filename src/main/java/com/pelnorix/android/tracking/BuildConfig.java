package com.pelnorix.android.tracking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelnorix.android.tracking";
  public static final String BUILD_TYPE = "release";
  public static final String LOGS_SERVICE_URL = "https://logs.vendor.example/";
  public static final String PRODUCTION_INCOMING_URL = "https://mobile.vendor.example/mobilesdk/incoming/";
  public static final String PRODUCTION_STAGE_URL = "https://mobile.vendor.example/mobilesdk/stage/";
  public static final String PRODUCTION_INCOMING_API_URL = " https://mobile.vendor.example/api/";
  public static final String RTD_API_URL = "https://test.vendor.example/";
  public static final String ACCIDENT_API_URL = "https://api.vendor.example/";
  public static final String REAL_TIME_TRACKING_URL = "https://test.vendor.example/";
  public static final String PRODUCTION_CARSERVICE_API_URL = "https://services.vendor.example/api/carservice/";
  public static final String USER_SERVICE_API_URL = "https://user.vendor.example/";
  public static final String LOGS_SERVICE_AUTH_KEY = "LOGS_SERVICE_AUTH_KEY_PLACEHOLDER";
  public static final String PRODUCTION_STATISTICS = "https://mobile.vendor.example/Microservices/MobileStatisticService/";
  public static final int VERSION_CODE = 338;
  public static final String VERSION_NAME = "2.2.263";
}
