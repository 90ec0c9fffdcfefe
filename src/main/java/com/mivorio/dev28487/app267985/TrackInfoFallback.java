package com.mivorio.dev28487.app267985;

/**
 * Shows the dialog with only title and description when metadata could not be read.
 */
final class TrackInfoFallback implements Runnable {
	final Radio74378 owner;
	final AudioItem item;

	TrackInfoFallback(Radio74378 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void run() {
		// dismiss the progress dialog
		owner.removeDialog(3);

		// forget the finished lookup
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

		// store the track info
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// show the track info
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

		// log analytics data
		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
