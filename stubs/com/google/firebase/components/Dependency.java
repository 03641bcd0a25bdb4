// Stand-in for the Firebase components library's Dependency: a type that a component needs, either
// one required instance or a set of all instances given.
package com.google.firebase.components;

/**
 * Only required and set kinds, without Firebase's optional and provider kinds.
 */
public final class Dependency {

  final Class<?> type;
  final boolean set;

  private Dependency(Class<?> type, boolean set) {
    this.type = type;
    this.set = set;
  }

  /** One instance of {@code type}, required. */
  public static Dependency required(Class<?> type) {
    return new Dependency(type, false);
  }

  /** The set of all instances of {@code type} (may be empty). */
  public static Dependency setOf(Class<?> type) {
    return new Dependency(type, true);
  }
}
