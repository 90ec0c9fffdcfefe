package com.mivorio.dev28487.app267985;

/**
 * Fills the owner's track-info fields from loaded metadata and shows the track-info dialog.
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio74378 owner;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio74378 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// dismiss the progress dialog
		owner.removeDialog(3);

		// forget the finished lookup
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

		// store the current track info
		owner.trackInfoTitle = item.title;

		// track metadata
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Null metadata still shows the dialog, with empty artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// no SHOUTcast
		owner.trackInfoShoutcast = "";

		// extract track info
		owner.trackInfoDescription = item.description;

		// the dialog opens at its top
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		// show the track info view
		owner.showDialog(2);

		// log analytics data
		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
