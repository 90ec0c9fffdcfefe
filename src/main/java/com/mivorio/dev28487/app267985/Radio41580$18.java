/*
 * Removes dialog 3 on Radio41580 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio41580$18 implements Runnable {
  final Radio41580 radio;

  Radio41580$18(Radio41580 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
