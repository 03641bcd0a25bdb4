// Stand-in for React Native's WritableNativeMap (not served as a jar here): a map handed to JavaScript, printed as JSON.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    /**
     * Values sit in an insertion-ordered Java map rather than native memory, so toString lists
     * keys in put order.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    /** The value under a key, as JavaScript would read it. */
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            json.append(json.length() > 1 ? ", " : "").append('"').append(entry.getKey()).append("\": ");
            json.append(entry.getValue() instanceof String ? "\"" + entry.getValue() + "\"" : entry.getValue());
        }
        return json.append("}").toString();
    }
}
