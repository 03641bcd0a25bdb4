package com.google.firebase.platforminfo;

/** Publishes the user agent string. See {@code DefaultUserAgentPublisher} for the implementation. */
public interface UserAgentPublisher {

  /** Returns the user agent: the libraries' name/version pairs, separated by spaces. */
  String getUserAgent();
}
