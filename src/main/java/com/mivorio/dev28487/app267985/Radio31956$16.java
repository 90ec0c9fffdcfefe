/*
 * Metadata callback that closes dialog 3, clears the pending track-info task, fills the radio's
 * track-info fields from the item and metadata, shows dialog 2 and logs the event.
 */
package com.mivorio.dev28487.app267985;

final class Radio31956$16 implements MetadataCallback {
	final Radio31956 radio;
	final AudioItem item;

	Radio31956$16(Radio31956 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
			radio.removeDialog(3);
			radio.trackInfoTask = null; radio.trackInfoItem = null;
			radio.trackInfoTitle = this.item.title;
			// With no metadata, artist, album and year are blanked so that values from an earlier
			// track are not shown.
			if (metadata != null) {
				radio.trackInfoArtist = metadata.artist;
				radio.trackInfoAlbum = metadata.album;
				radio.trackInfoYear = metadata.year;
			}
			else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = this.item.description;
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
