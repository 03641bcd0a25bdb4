/*
 * Reports, as text, the Kotlin standard library version the app runs with, when that library is
 * present.
 */
package com.google.firebase.platforminfo;

public final class KotlinDetector {

  /**
   * Returns the version held by {@code KotlinVersion}, or null if that class is not present in the
   * app.
   */
  public static String detectVersion() {
    // Catching NoClassDefFoundError handles the class being absent at runtime. Null then tells the
    // caller it is missing.
    try {
      // Only NoClassDefFoundError is caught, and any other error reaches the caller.
      return kotlin.KotlinVersion.CURRENT.toString();
    } catch (NoClassDefFoundError e) {
      // Expected if the class isn't present.
    }
    return null;
  }
}
