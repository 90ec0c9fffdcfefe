/*
 * Reads the saved player mode name from private shared preferences and converts it to a
 * PlayerMode.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;

/** The saved playback-mode preference; STREAM when nothing is saved. */
public class PodcastPreferences {
    public static PlayerMode getPlayerMode(Context context) {
        String mode = context.getSharedPreferences("com.mivorio.dev28487.app267985.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerMode", PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name is not one of PlayerMode's
        // constants.
        return PlayerMode.valueOf(mode);
    }
}
