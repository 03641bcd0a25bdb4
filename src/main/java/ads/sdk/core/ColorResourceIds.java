/*
 * Holds three compile-time int constants for other code to reference by name.
 */
package ads.sdk.core;

public final class ColorResourceIds {
    public static final int drawableId = 2131099820;
    public static final int stringId = 2131099834;
    public static final int secondaryStringId = 2131099835;
}
