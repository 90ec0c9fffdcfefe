/*
 * Shows track info with only the item's title and description: closes dialog 3, clears the pending
 * task and item, blanks the other fields, resets scroll, shows dialog 2 and logs an error-labelled
 * analytics event.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoFallbackTask implements Runnable {

	private final Radio37639 radio;
	private final AudioItem item;
	
	TrackInfoFallbackTask(Radio37639 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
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
