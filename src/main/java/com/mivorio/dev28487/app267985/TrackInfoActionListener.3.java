/*
 * Passes remote listener-stats results for one AudioItem to its Radio52388 owner: loaded stats go
 * to showTrackInfo, and error HTML is kept only for error codes -3 and -1.
 */
package com.mivorio.dev28487.app267985;

final class TrackInfoActionListener extends RemoteTrackInfoTask.ActionListener {

	final Radio52388 owner;
	final AudioItem item;
	
	TrackInfoActionListener(final Radio52388 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStatsLoaded(final ListenerStats stats) {
		owner.showTrackInfo(item, stats);
	}

    @Override
	public final void onError(final String html, final int errorCode) {
		// Any other error code is ignored and leaves lastBadHtml as it was.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
