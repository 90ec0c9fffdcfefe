/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio65520$18 implements Runnable {
    final Radio65520 radio;

    Radio65520$18(Radio65520 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
