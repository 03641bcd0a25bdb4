// Stand-in for the Firebase components library's ComponentContainer, with the component runtime's
// part: it holds the instances and sets that components depend on, and builds components from them.
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A class that stores instances and sets itself, whereas Firebase's ComponentContainer is an
 * interface.
 */
public final class ComponentContainer {
  private final Map<Class<?>, Object> instances = new HashMap<>();
  private final Map<Class<?>, Set<?>> sets = new HashMap<>();

  public <T> ComponentContainer put(Class<T> type, T instance) {
    instances.put(type, instance);
    return this;
  }

  public <T> ComponentContainer putSet(Class<T> type, Set<T> set) {
    sets.put(type, set);
    return this;
  }

  /** The instance of {@code type}. */
  public <T> T get(Class<T> type) {
    return type.cast(instances.get(type));
  }

  /** The set of instances of {@code type}, empty if none were given. */
  @SuppressWarnings("unchecked")
  public <T> Set<T> setOf(Class<T> type) {
    return (Set<T>) sets.getOrDefault(type, Collections.emptySet());
  }

  /** Builds {@code component}'s instance once its required dependencies are here. */
  public <T> T get(Component<T> component) {
    for (Dependency dependency : component.dependencies) {
      if (!dependency.set && !instances.containsKey(dependency.type)) {
        throw new IllegalStateException("Missing dependency: " + dependency.type.getName());
      }
    }
    return component.factory.create(this);
  }
}
