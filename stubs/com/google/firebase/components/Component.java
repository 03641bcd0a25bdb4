// Stand-in for the Firebase components library's Component (with its builder).
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class Component<T> {

  final List<Dependency> dependencies;
  final ComponentFactory<T> factory;

  private Component(List<Dependency> dependencies, ComponentFactory<T> factory) {
    this.dependencies = dependencies;
    this.factory = factory;
  }

  /** Starts a component that provides {@code type}. */
  public static <T> Builder<T> builder(Class<T> type) {
    // The type is ignored and build() checks nothing, whereas Firebase's builder records the
    // provided type and requires a factory.
    return new Builder<>();
  }

  public static final class Builder<T> {
    private final List<Dependency> dependencies = new ArrayList<>();
    private ComponentFactory<T> factory;

    /** Adds a dependency. */
    public Builder<T> add(Dependency dependency) {
      dependencies.add(dependency);
      return this;
    }

    /** Sets the factory. */
    public Builder<T> factory(ComponentFactory<T> factory) {
      this.factory = factory;
      return this;
    }

    /** Builds the component. */
    public Component<T> build() {
      return new Component<>(dependencies, factory);
    }
  }
}
