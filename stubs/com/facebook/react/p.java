// Stand-in for React Native's application interface (not served as a jar here): the application
// hands out its React host.
package com.facebook.react;

public interface p {
    u a();
}
