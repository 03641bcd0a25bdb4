/*
 * Returns the constant names of two preference stores, so every caller opens the same ones.
 */
package com.galsavik.jiogamestore;

public final class GameStorePrefs {

  public static String getPrefsName() {
    return "JioGamesSP";
  }

  public static String getGpsPrefsName() {
    return "app_gps_sp";
  }
}
