/*
 * Builds a string resource name from the context's class simple name and looks it up at run time,
 * falling back to the app name; getTitle then resolves whichever id was chosen to text.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;

/** Title used in share texts: the station's RadioNNNNN_activity_title, else the app name. */
public class AppTitles {
    // Returns a string resource id, never -1.
    public static int getTitleIndex(Context context) {
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_activity_title",
                "string", context.getPackageName());
        // getIdentifier gives 0 when no resource of that name exists, which selects the fallback.
        return id != 0 ? id : R.string.app_name;
    }

    public static String getTitle(Context context, int index) {
        return context.getString(index);
    }
}
