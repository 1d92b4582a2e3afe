package com.tordenor.djsnakemagentariddimsong;

import android.os.AsyncTask;

/**
 * A track info lookup off the main thread; its answer reaches the callback on the main thread,
 * and not at all once it is cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
