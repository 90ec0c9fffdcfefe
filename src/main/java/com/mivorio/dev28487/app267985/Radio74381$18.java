/*
 * Closes dialog 3 and shows a long toast instead of the info dialog; unlike the other track-info
 * Runnable, it leaves currentTask and pendingItem unchanged.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio74381$18 implements Runnable {
	final Radio74381 radio;

	Radio74381$18(final Radio74381 r) {
		radio = r;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText( radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
