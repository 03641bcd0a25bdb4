package com.google.firebase.s;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide registry of library versions not given as components. {@link d_2} reads it on every
 * call, so entries added later still show in the user agent.
 */
public class e_2 {

  private static e_2 c;

  private final Set<g_2> a = new CopyOnWriteArraySet<>();

  private e_2() {}

  public static synchronized e_2 a() {
    if (c == null) {
      c = new e_2();
    }
    return c;
  }

  /** The registered versions; a library registers by adding its entry. */
  public Set<g_2> b() {
    return a;
  }
}
