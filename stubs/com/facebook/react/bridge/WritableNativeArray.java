// Stand-in for React Native's WritableNativeArray (not served as a jar here): an array handed to JavaScript, printed as JSON.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only maps, in push order, in a Java list rather than native memory.
 */
public class WritableNativeArray implements WritableArray {
    private final List<WritableMap> values = new ArrayList<>();

    @Override
    public void pushMap(WritableMap map) {
        values.add(map);
    }

    /** The item at an index. */
    public WritableMap get(int index) {
        return values.get(index);
    }

    public int size() {
        return values.size();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
