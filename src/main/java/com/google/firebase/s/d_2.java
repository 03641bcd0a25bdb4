package com.google.firebase.s;

import com.google.firebase.components.n;
import com.google.firebase.components.u;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from a set of {@link g_2} entries, formatted as name/version pairs.
 */
public class d_2 implements i_2 {

  private final String a;
  private final e_2 b;

  d_2(Set<g_2> libraries, e_2 registry) {
    // The library part is built once here, but registry entries are read again on every call to
    // a().
    this.a = d(libraries);
    this.b = registry;
  }

  public static n<i_2> b() {
    return n.a(i_2.class)
        .b(u.k(g_2.class))
        .f(
            (c) ->
                new d_2(
                    c.d(g_2.class), e_2.a()))
        .d();
  }

  private static String d(Set<g_2> libraries) {
    StringBuilder agentBuilder = new StringBuilder();
    for (Iterator<g_2> iter = libraries.iterator(); iter.hasNext(); ) {
      g_2 next = iter.next();
      agentBuilder.append(next.b()).append('/').append(next.c());
      // A space goes only between entries, never trailing. For example {a/1, b/2} gives "a/1 b/2",
      // and an empty set gives an empty string.
      if (iter.hasNext()) {
        agentBuilder.append(' ');
      }
    }

    return agentBuilder.toString();
  }

  @Override
  public String a() {
    // This avoids a leading space when the registry has no entries.
    if (b.b().isEmpty()) {
      return a;
    }

    return a + ' ' + d(b.b());
  }
}
