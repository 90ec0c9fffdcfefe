/*
 * Shows track info from only the item's title and description when the metadata path fails: it
 * closes dialog 3, clears the pending request, blanks the other fields, resets the scroll, opens
 * dialog 2 and logs the fallback.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoFallbackRunnable implements Runnable {

	final Radio52388 owner;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Radio52388 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		// Clearing both references marks that no track-info request is pending any more.
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
						
		owner.showDialog(2);

		Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
