/*
 * Callback that, when metadata for an item arrives, removes dialog 3, clears the pending task and
 * item, fills the track-info fields of Radio32556, then shows dialog 2.
 */
package com.mivorio.dev28487.app267985;

final class Radio32556$16 implements MetadataCallback {
	final Radio32556 radio;
	final AudioItem item;

	Radio32556$16(Radio32556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.pendingTask = null; radio.pendingAudioItem = null;
		radio.trackInfoTitle = item.title;
		// Null metadata still leads to the dialog being shown, with artist, album and year set to
		// empty strings rather than null.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
