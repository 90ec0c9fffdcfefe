/*
 * Passes loaded listener stats for one item to the radio's showTrackInfo, and on error code -3 or
 * -1 keeps the returned HTML in the radio's lastBadHtml.
 */
package com.mivorio.dev28487.app267985;

final class Radio74379$15
  extends RemoteTrackInfoTask.ActionListener
{
  final Radio74379 radio;
  final AudioItem item;

  Radio74379$15(Radio74379 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onStatsLoaded(ListenerStats stats)
  {
    this.radio.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
