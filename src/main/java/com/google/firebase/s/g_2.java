package com.google.firebase.s;

/** A library's name and version, one name/version pair of the user agent. */
public final class g_2 {

  private final String a;
  private final String b;

  public g_2(String name, String version) {
    this.a = name;
    this.b = version;
  }

  public String b() {
    return a;
  }

  public String c() {
    return b;
  }
}
