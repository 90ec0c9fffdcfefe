/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; no info dialog follows.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio31961$18 implements Runnable {

    final Radio31961 radio;


    Radio31961$18(Radio31961 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
