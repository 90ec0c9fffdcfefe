/*
 * Fills the radio's track-info fields from loaded media metadata and then shows the dialog. The
 * title and description always come from the item, not the metadata. Removing dialog 3 and
 * clearing the pending task and item before dialog 2 is shown follows the same sequence as the
 * fallback task.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoMetadataCallback implements MetadataCallback {

	TrackInfoMetadataCallback(Radio37640 paramRadio, AudioItem paramAudioItem) {
		this.radio = paramRadio;
		this.item = paramAudioItem;
	}

	final Radio37640 radio;
	final AudioItem item;

	@Override
	public final void onMetadataLoaded(TrackMetadata tm) {
		this.radio.removeDialog(3);
		this.radio.pendingTask = null; this.radio.pendingItem = null;
		this.radio.trackInfoTitle = this.item.title;
		// Null metadata leaves empty strings, not nulls, in artist, album and year, so the dialog
		// sees the same values as in the fallback case.
		if (tm != null) {
			this.radio.trackInfoArtist = tm.artist;
			this.radio.trackInfoAlbum = tm.album;
			this.radio.trackInfoYear = tm.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.logEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}
