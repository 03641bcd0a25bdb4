// Stand-in for the Firebase components library's Component (with its builder), and, as
// n.Container, for the component runtime's container that hands a component's factory what it
// needs.
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class n<T> {

  /** Builds a component's instance from what the container holds. */
  public interface Factory<T> {
    T create(Container c);
  }

  private final List<u> dependencies;
  private final Factory<T> factory;

  private n(List<u> dependencies, Factory<T> factory) {
    this.dependencies = dependencies;
    this.factory = factory;
  }

  /** Starts a component that provides {@code type}. */
  public static <T> Builder<T> a(Class<T> type) {
    return new Builder<>();
  }

  public static final class Builder<T> {
    private final List<u> dependencies = new ArrayList<>();
    private Factory<T> factory;

    /** Adds a dependency. */
    public Builder<T> b(u dependency) {
      dependencies.add(dependency);
      return this;
    }

    /** Sets the factory. */
    public Builder<T> f(Factory<T> factory) {
      this.factory = factory;
      return this;
    }

    /** Builds the component. */
    public n<T> d() {
      return new n<>(dependencies, factory);
    }
  }

  /** Holds the instances and sets that components depend on, and builds components from them. */
  public static final class Container {
    private final Map<Class<?>, Object> instances = new HashMap<>();
    private final Map<Class<?>, Set<?>> sets = new HashMap<>();

    public <T> Container put(Class<T> type, T instance) {
      instances.put(type, instance);
      return this;
    }

    public <T> Container putSet(Class<T> type, Set<T> set) {
      sets.put(type, set);
      return this;
    }

    /** The instance of {@code type}. */
    public <T> T a(Class<T> type) {
      return type.cast(instances.get(type));
    }

    /** The set of instances of {@code type}, empty if none were given. */
    @SuppressWarnings("unchecked")
    public <T> Set<T> d(Class<T> type) {
      return (Set<T>) sets.getOrDefault(type, Collections.emptySet());
    }

    /** Builds {@code component}'s instance once its required dependencies are here. */
    public <T> T get(n<T> component) {
      for (u dependency : component.dependencies) {
        if (!dependency.set && !instances.containsKey(dependency.type)) {
          throw new IllegalStateException("Missing dependency: " + dependency.type.getName());
        }
      }
      return component.factory.create(this);
    }
  }
}
