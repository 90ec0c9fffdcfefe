package com.mivorio.dev28487.app267985;

import android.os.AsyncTask;

/**
 * Base type of the track-info lookups, so an activity can hold (and cancel) whichever one runs.
 * A cancelled task calls no listener.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
