/*
 * Routes one item's remote track-info results to the owning screen: loaded stats go to its
 * showTrackInfo with the item, and certain errors keep the response HTML on it.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoActionListener extends RemoteTrackInfoTask.ActionListener {
	final Radio74378 owner;
	final AudioItem item;

	TrackInfoActionListener(Radio74378 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerStats) {
		owner.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String html, int code) {
		// only keep the response for these result codes
		if (code == -3 || code == -1) {
			// This overwrites any earlier kept response; any other code leaves lastBadHtml
			// unchanged.
			owner.lastBadHtml = html;
		}
	}
}
