/*
 * Once metadata arrives, clears the pending track-info task, fills the radio's track fields from
 * the item and the metadata, swaps dialog 3 for dialog 2, and logs the event.
 */
package com.mivorio.dev28487.app267985;

final class Radio31981$16 implements MetadataCallback {
		
	final Radio31981 radio;
	final AudioItem item;

	Radio31981$16(Radio31981 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null; radio.trackInfoItem = null;
		radio.trackTitle = item.title;
		// When metadata is null, artist, album and year are set to empty, so values from an
		// earlier track do not remain.
		if (metadata != null) {
			radio.trackArtist = metadata.artist;
			radio.trackAlbum = metadata.album;
			radio.trackYear = metadata.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
