/*
 * Builds the user agent by joining name/version pairs. component() passes the container's
 * LibraryVersion set and the process-wide registrar to the constructor, which formats the
 * component libraries once. getUserAgent then appends the registrar's current entries after a
 * single space. The order of the pairs follows each set's iteration order.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

/**
 * Builds a user agent string from a set of {@link LibraryVersion} entries, formatted as name/version pairs.
 */
public class DefaultUserAgentPublisher implements UserAgentPublisher {

  private final String javaSDKVersionUserAgent;
  private final GlobalLibraryVersionRegistrar registrar;

  DefaultUserAgentPublisher(Set<LibraryVersion> libraries, GlobalLibraryVersionRegistrar registry) {
    // The library part is built once here, but registry entries are read again on every call to
    // getUserAgent().
    this.javaSDKVersionUserAgent = toUserAgent(libraries);
    this.registrar = registry;
  }

  public static Component<UserAgentPublisher> component() {
    return Component.builder(UserAgentPublisher.class)
        .add(Dependency.setOf(LibraryVersion.class))
        .factory(
            (c) ->
                new DefaultUserAgentPublisher(
                    c.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()))
        .build();
  }

  /**
   * Names and versions are appended without escaping, so a space or slash inside one passes
   * through as is.
   */
  private static String toUserAgent(Set<LibraryVersion> libraries) {
    StringBuilder agentBuilder = new StringBuilder();
    for (Iterator<LibraryVersion> iter = libraries.iterator(); iter.hasNext(); ) {
      LibraryVersion next = iter.next();
      agentBuilder.append(next.getLibraryName()).append('/').append(next.getVersion());
      // A space goes only between entries, never trailing. For example {a/1, b/2} gives "a/1 b/2",
      // and an empty set gives an empty string.
      if (iter.hasNext()) {
        agentBuilder.append(' ');
      }
    }

    return agentBuilder.toString();
  }

  @Override
  public String getUserAgent() {
    // This avoids a leading space when the registry has no entries.
    if (registrar.getRegisteredVersions().isEmpty()) {
      return javaSDKVersionUserAgent;
    }

    // With component part "a/1 b/2" and registry {c/3}, the result is "a/1 b/2 c/3".
    return javaSDKVersionUserAgent + ' ' + toUserAgent(registrar.getRegisteredVersions());
  }
}
