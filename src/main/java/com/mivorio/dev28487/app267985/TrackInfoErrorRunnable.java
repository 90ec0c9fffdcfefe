/*
 * Reports a failed track-info lookup on the owner: running it removes dialog 3, then shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio74378 owner;

	TrackInfoErrorRunnable(Radio74378 owner1) {
		owner = owner1;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		owner.removeDialog(3);

		// show error message
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
