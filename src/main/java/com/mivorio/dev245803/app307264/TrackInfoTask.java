package com.mivorio.dev245803.app307264;

import android.os.AsyncTask;

/**
 * Common type of the track info fetches, so one field can hold whichever is running and cancel it.
 */
@SuppressWarnings("deprecation")
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
