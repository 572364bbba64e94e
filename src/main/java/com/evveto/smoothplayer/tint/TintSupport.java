/*
 * Checks whether the AppCompat widget classes can be loaded and caches the result for the tint
 * code, which also uses its shared textAppearance attribute array.
 */
package com.evveto.smoothplayer.tint;

public final class TintSupport {
    private static Boolean legacyFlag = null;
    /**
     * Null means the lookup has not run yet; after that, Class.forName is not called again.
     */
    private static Boolean supportAvailable = null;

    public static final int[] TEXT_APPEARANCE_ATTRS = new int[]{android.R.attr.textAppearance};

    // Checks once whether the support widget classes are present at runtime
    static boolean isSupportWidgetsAvailable() {
        if (supportAvailable == null) {
            try {
                Class.forName("android.support.v7.widget.AppCompatTextView");
                supportAvailable = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                supportAvailable = Boolean.FALSE;
            }
        }
        return supportAvailable;
    }

}
