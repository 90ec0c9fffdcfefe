/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the radio
 * as the context.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio74379$18
  implements Runnable
{
  final Radio74379 radio;

  Radio74379$18(Radio74379 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
