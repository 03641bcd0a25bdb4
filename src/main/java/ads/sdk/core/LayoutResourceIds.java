/*
 * Holds three more compile-time int constants that other code reads by name.
 */
package ads.sdk.core;

public final class LayoutResourceIds {
    public static final int colorId = 2131492902;
    public static final int menuId = 2131493004;
    public static final int styleId = 2131492903;
}
