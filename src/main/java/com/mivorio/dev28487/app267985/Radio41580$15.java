/*
 * Passes remote track-info results for one AudioItem to Radio41580: loaded listener stats go to
 * showTrackInfo, error types -3 and -1 store the raw HTML in lastBadHtml, and other errors are
 * ignored.
 */
package com.mivorio.dev28487.app267985;

final class Radio41580$15 extends RemoteTrackInfoTask.ActionListener {
  final Radio41580 radio;
  final AudioItem item;

  Radio41580$15(Radio41580 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats listenerstats) {
    radio.showTrackInfo(item, listenerstats);
  }

  @Override
  public final void onError(String badHtml, int errorType) {
    switch (errorType) {
      default:
        break;
      case -3:
      case -1:
        radio.lastBadHtml = badHtml;
        break;
    }
    return;
  }
}
