/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio32092$18 implements Runnable {
    final Radio32092 radio;

    Radio32092$18(Radio32092 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
