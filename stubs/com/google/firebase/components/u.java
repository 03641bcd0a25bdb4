// Stand-in for the Firebase components library's Dependency: a type that a component needs, either
// one required instance or a set of all instances given.
package com.google.firebase.components;

public final class u {

  final Class<?> type;
  final boolean set;

  private u(Class<?> type, boolean set) {
    this.type = type;
    this.set = set;
  }

  /** One instance of {@code type}, required. */
  public static u j(Class<?> type) {
    return new u(type, false);
  }

  /** The set of all instances of {@code type} (may be empty). */
  public static u k(Class<?> type) {
    return new u(type, true);
  }
}
