// Stand-in for the Firebase components library's Provider: hands out an instance when asked.
package com.google.firebase.q;

public interface b_2<T> {

  T get();
}
