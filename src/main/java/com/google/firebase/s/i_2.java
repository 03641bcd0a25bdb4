package com.google.firebase.s;

/** Publishes the user agent string. See {@code d_2} for the implementation. */
public interface i_2 {

  /** Returns the user agent: the libraries' name/version pairs, separated by spaces. */
  String a();
}
