/*
 * Shows the track-info dialog for an item from its title and description alone. It first removes
 * dialog 3 and clears the radio's pending task and item, blanks artist, album, year and shoutcast,
 * and resets the scroll to the top before showing dialog 2. An analytics event records the
 * fallback.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoFallbackTask implements Runnable {

	TrackInfoFallbackTask(Radio37640 paramRadio, AudioItem paramAudioItem) {
		this.radio = paramRadio;
		this.item = paramAudioItem;
	}

	final Radio37640 radio;
	final AudioItem item;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
			this.radio.pendingTask = null; this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
