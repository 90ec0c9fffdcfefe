/*
 * Listener that passes the loaded stats for one audio item to Radio32556 for display, and stores
 * the returned error text only for error codes -3 and -1.
 */
package com.mivorio.dev28487.app267985;

final class Radio32556$15 extends RemoteTrackInfoTask.ActionListener {
	final Radio32556 radio;
	final AudioItem item;

	Radio32556$15(Radio32556 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String message, int code) {
		// Keep the returned text for error codes -3 and -1
		if (code == -3 || code == -1) {
			radio.lastBadHtml = message;
		}
	}
}
