/*
 * Holds one compile-time int constant, layoutId, for other code to reference by name.
 */
package ads.sdk.core;

public final class AttrResourceIds {
    public static final int layoutId = 2130969114;
}
