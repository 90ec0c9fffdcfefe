/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio32556$18 implements Runnable {
	final Radio32556 radio;

	Radio32556$18(Radio32556 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
