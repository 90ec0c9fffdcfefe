/*
 * Once metadata arrives for one item, fills the owner's track-info fields, swaps dialog 3 for
 * dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoMetadataCallback implements MetadataCallback {
	
	final Radio52388 owner;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Radio52388 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);

		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		
		// Null metadata still opens the dialog with artist, album and year blank, so title and
		// description are shown either way.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The Shoutcast field is blank on this path whatever the metadata holds.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
			
		owner.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
