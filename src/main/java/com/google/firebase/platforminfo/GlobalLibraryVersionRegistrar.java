/*
 * Holds one lazily created registry whose versions sit in a CopyOnWriteArraySet, so a reader
 * iterates a snapshot while other threads add entries.
 */
package com.google.firebase.platforminfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide registry of library versions not given as components. {@link DefaultUserAgentPublisher}
 * reads it on every call, so entries added later still show in the user agent.
 */
public class GlobalLibraryVersionRegistrar {

  private static GlobalLibraryVersionRegistrar INSTANCE;

  private final Set<LibraryVersion> infos = new CopyOnWriteArraySet<>();

  private GlobalLibraryVersionRegistrar() {}

  /**
   * synchronized stops two first callers from each creating an instance.
   */
  public static synchronized GlobalLibraryVersionRegistrar getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new GlobalLibraryVersionRegistrar();
    }
    return INSTANCE;
  }

  /** The registered versions; a library registers by adding its entry. */
  public Set<LibraryVersion> getRegisteredVersions() {
    return infos;
  }
}
