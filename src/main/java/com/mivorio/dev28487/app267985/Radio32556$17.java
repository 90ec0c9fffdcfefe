/*
 * Runnable that shows track info from the item alone: it removes dialog 3, clears the pending task
 * and fills only the title and description before showing dialog 2.
 */
package com.mivorio.dev28487.app267985;

final class Radio32556$17 implements Runnable {
	final Radio32556 radio;
	final AudioItem item;

	Radio32556$17(Radio32556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		// These fields are set to empty strings, the same values Radio32556$16 uses when metadata
		// is null.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
