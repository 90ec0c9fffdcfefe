package com.mivorio.dev28487.app267985;

final class Radio31981$16 implements MetadataCallback {
		
	final Radio31981 radio;
	final AudioItem item;

	Radio31981$16(Radio31981 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataRetrieved(TrackMetadata metadata) {
		radio.removeDialog(3);
		radio.stopDialogTimeout();
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the metadata holds.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.clearTrackInfoAlbumArt();
		radio.showingTrackInfo = true;
		radio.dismissTrackInfoDialog();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
