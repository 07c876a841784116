/*
 * Fixes the AsyncTask worker step to load a single source: doInBackground is final and passes only
 * its first argument to loadInfo. Subclasses supply loadInfo and onPostExecute.
 */
package com.ellavo.topnadaderingnokia;

import android.os.AsyncTask;

/**
 * The common type of the three track info lookups. The screens keep it raw in one field, so
 * execute(...) takes a stream URL, a file URL or an AssetFileDescriptor alike.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    // execute through the raw field hands over an Object[]: only its element is cast, in loadInfo
    @Override
    protected final R doInBackground(P... params) {
        return loadInfo(params[0]);
    }

    /** Runs on a worker thread; the result goes to onPostExecute. */
    protected abstract R loadInfo(P source);
}
