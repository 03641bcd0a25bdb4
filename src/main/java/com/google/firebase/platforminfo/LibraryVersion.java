package com.google.firebase.platforminfo;

/** A library's name and version, one name/version pair of the user agent. */
public final class LibraryVersion {

  private final String a;
  private final String b;

  public LibraryVersion(String name, String version) {
    this.a = name;
    this.b = version;
  }

  public String getLibraryName() {
    return a;
  }

  public String getVersion() {
    return b;
  }
}
