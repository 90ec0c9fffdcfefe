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
			// Closes the progress dialog before the track info dialog replaces it.
			radio.removeDialog(3);
			Radio31956.clearTrackInfo(this.radio);
			radio.trackInfoTitle = this.item.title;
			// With no metadata, artist, album and year are blank strings rather than null.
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
			Radio31956.updateTrackInfoState(this.radio);
			// The state is filled in before the view is prepared and the dialog is shown.
			radio.showingTrackInfo = true;
			Radio31956.prepareTrackInfoView(this.radio);
			radio.showDialog(2);
			Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
