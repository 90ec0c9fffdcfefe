/*
 * Static helpers that read colours and resources from a theme, either the context's own or one
 * applied on top with getThemedContext.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours of the toolbar theme, used to tint the player controls. */
public class ThemeUtils {
    /** The resource id a theme attribute points to, or 0 when it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. A literal value that came from no
        // resource also leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Attributes resolve against themeRes, layered over the base context's theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        // Falls back to a fixed default colour when the theme does not set textColorPrimary.
        int color = a.getColor(0, 0xDFFFFFFF);
        // The colour is read before recycle, since the array must not be used after it goes back
        // to the pool.
        a.recycle();
        return color;
    }

    /** The secondary text colour of a themed context, or the given primary colour. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, primaryColor);
        a.recycle();
        return color;
    }
}
