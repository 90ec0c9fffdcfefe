/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class TrackInfoToastTask implements Runnable {

	TrackInfoToastTask(Radio37640 radio) {
		this.radio = radio;
	}

	final Radio37640 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
