package com.galsavik.jiogamestore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galsavik.jiogameslite";
  public static final String BUILD_TYPE = "release";
  public static final String TYPE = "android";
  public static final String FLAVOR = "jiolite";
  public static final int VERSION_CODE = 202050322;
  public static final String VERSION_NAME = "2.5.12";
  public static final String PK_TYPE = "PROD";
  public static final String APP_TYPE = "JIO_GAME_STORE";
  public static final String DOMAIN_NAME = "https://api.portal.example/";
  public static final String ESPORTS_URL = "https://play.portal.example/esports/#/?session_id=";
  public static final String ESP_DOMAIN_NAME = "https://play.portal.example/ESP_ID_PLACEHOLDER";
  public static final String USER_IMAGE_URL = "https://images.portal.example/profile_images/";
  public static final String STORE_FRONT_ID = "2";
}
