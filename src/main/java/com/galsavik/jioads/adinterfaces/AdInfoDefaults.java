/*
 * Holds a status and a type, both set to the string UNKNOWN on construction.
 */
package com.galsavik.jioads.adinterfaces;

public class AdInfoDefaults {
    private String status;
    private String type;

    public AdInfoDefaults() {
        status = "UNKNOWN";
        type = "UNKNOWN";
    }
}
