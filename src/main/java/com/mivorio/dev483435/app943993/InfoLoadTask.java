package com.mivorio.dev483435.app943993;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so a screen can keep and cancel whichever one runs.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
