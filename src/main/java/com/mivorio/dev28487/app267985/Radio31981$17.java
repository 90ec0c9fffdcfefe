/*
 * Shows track info built only from the item's title and description, with every other field
 * blanked, and logs it as an AssetFileDescriptor error.
 */
package com.mivorio.dev28487.app267985;

final class Radio31981$17 implements Runnable {
		
	final Radio31981 radio;
	final AudioItem item;

	Radio31981$17(Radio31981 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// The scroll position is reset to 0, so the dialog opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
