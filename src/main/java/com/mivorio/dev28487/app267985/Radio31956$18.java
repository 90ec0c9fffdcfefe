/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio31956$18 implements Runnable {
	final Radio31956 radio;

	Radio31956$18(Radio31956 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
			radio.removeDialog(3);
			Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
