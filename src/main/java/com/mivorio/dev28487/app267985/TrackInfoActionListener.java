/*
 * Handles remote track-info results for one item: loaded stats go to showTrackInfo, and error
 * pages with status -3 or -1 are stored in lastBadHtml.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoActionListener extends RemoteTrackInfoTask.ActionListener {

	private final Radio37639 radio;
	private final AudioItem item;
	
	TrackInfoActionListener(Radio37639 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int status) {
		// Only these two status codes keep the returned page
		if (status != -3 && status != -1)
			return;
		radio.lastBadHtml = html;
	}
}
