/*
 * Runs to remove dialog 3 from the given Radio37639 and show a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class ErrorToastTask implements Runnable {

	private final Radio37639 radio;
	ErrorToastTask(Radio37639 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
