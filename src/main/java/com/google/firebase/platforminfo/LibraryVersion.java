/*
 * An immutable pair of strings. Neither field is checked, so a null name or version appears as
 * "null" in the user agent.
 */
package com.google.firebase.platforminfo;

/** A library's name and version, one name/version pair of the user agent. */
public final class LibraryVersion {

  private final String libraryName;
  private final String version;

  public LibraryVersion(String name, String version) {
    this.libraryName = name;
    this.version = version;
  }

  public String getLibraryName() {
    return libraryName;
  }

  public String getVersion() {
    return version;
  }
}
