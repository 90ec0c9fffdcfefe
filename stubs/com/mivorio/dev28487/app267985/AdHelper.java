// Stand-in for the outside ad service, which is not rebuilt here: every call does nothing.
package com.mivorio.dev28487.app267985;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /** Loads an ad into the layout, which may be null. */
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    /** Restarts the ads when the activity restarts. */
    public static void reset() {
    }
}
