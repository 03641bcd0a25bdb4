// Stand-in for the Firebase components library's Lazy: a provider that builds its value once, on
// the first get().
package com.google.firebase.components;

import com.google.firebase.q.b_2;

public class z<T> implements b_2<T> {

  private b_2<T> provider;
  private T value;

  public z(b_2<T> provider) {
    this.provider = provider;
  }

  @Override
  public synchronized T get() {
    if (provider != null) {
      value = provider.get();
      provider = null;
    }
    return value;
  }
}
