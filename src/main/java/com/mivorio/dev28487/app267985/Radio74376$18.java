/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio74376$18 implements Runnable {
    final Radio74376 owner;

    Radio74376$18(Radio74376 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
