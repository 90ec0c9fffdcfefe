/*
 * Fallback runnable that closes dialog 3, clears the pending task, shows dialog 2 with only the
 * item's title and description, blanks the other fields, and logs an error-labelled event.
 */
package com.mivorio.dev28487.app267985;

final class Radio31956$17 implements Runnable {
	final Radio31956 radio;
	final AudioItem item;

	Radio31956$17(Radio31956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
			radio.removeDialog(3);
			radio.trackInfoTask = null; radio.trackInfoItem = null;
			radio.trackInfoTitle = this.item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = this.item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
