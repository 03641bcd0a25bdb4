// Stand-in for the Firebase components library's ComponentFactory: builds a component's instance
// from what the container holds.
package com.google.firebase.components;

public interface ComponentFactory<T> {
  T create(ComponentContainer c);
}
