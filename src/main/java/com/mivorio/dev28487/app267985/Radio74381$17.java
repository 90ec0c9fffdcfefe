/*
 * Runnable that shows track info from the item alone: it closes dialog 3, clears the pending
 * request, empties the metadata fields, shows dialog 2 and logs the event.
 */
package com.mivorio.dev28487.app267985;

final class Radio74381$17 implements Runnable {
	final Radio74381 radio;
	final AudioItem item;

	Radio74381$17(final Radio74381 r, final AudioItem i) {
		radio = r;
		item  = i;
	}

	@Override
	public final void run() {
		// Uses the same field values as the metadata path with a null result.
		radio.removeDialog(3);
		radio.currentTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum  = "";
		radio.trackInfoYear   = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// Only this event label distinguishes the fallback from the metadata path in the logs.
		Analytics.logEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
