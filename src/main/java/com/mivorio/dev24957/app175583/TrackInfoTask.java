package com.mivorio.dev24957.app175583;

import android.os.AsyncTask;

/**
 * A background fetch of a track's details for the track-info dialog, which cancels it when the
 * user cancels the progress dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
