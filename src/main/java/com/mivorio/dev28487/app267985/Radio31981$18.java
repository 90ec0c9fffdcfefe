/*
 * Closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio31981$18 implements Runnable {
		
	final Radio31981 radio;

	Radio31981$18(Radio31981 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
