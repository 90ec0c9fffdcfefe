/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string in a long toast.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio52388 owner;
	
	UnableToGetTrackInfoRunnable(final Radio52388 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
			.show();
	}
}
