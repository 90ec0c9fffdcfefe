/*
 * Closes dialog 3 and tells the user with a long toast that track info could not be obtained.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio74377$18 implements Runnable {
    final Radio74377 owner;
    Radio74377$18(Radio74377 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
