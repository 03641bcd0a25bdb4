// Stand-in for the Firebase components library's Provider: hands out an instance when asked.
package com.google.firebase.inject;

public interface Provider<T> {

  T get();
}
