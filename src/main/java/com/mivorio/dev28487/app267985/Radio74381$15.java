/*
 * Track-info listener for Radio74381: loaded stats go to showTrackInfo with the item, and for
 * error codes -1 and -3 the error text is kept in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev28487.app267985;

final class Radio74381$15 extends RemoteTrackInfoTask.ActionListener {
	final Radio74381 radio;
	final AudioItem item;

	Radio74381$15(final Radio74381 r, final AudioItem i) {
		radio = r;
		item  = i;
	}

	@Override
	public final void onStatsLoaded(final ListenerStats result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String error, final int code) {
		switch (code) {
		default:
			break;

		case -1:
		case -3:
			radio.lastBadHtml = error;
			break;
		}
	}

}
