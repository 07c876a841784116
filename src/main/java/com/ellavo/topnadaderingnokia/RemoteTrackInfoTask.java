/*
 * loadInfo builds the result from a URL, and onPostExecute hands that result, or null, to the
 * listener given at construction.
 */
package com.ellavo.topnadaderingnokia;

import android.media.MediaMetadataRetriever;
import android.util.Log;
import java.util.HashMap;

/** Reads the tags of a sound file on the web. The result is null when the file can't be read. */
public class RemoteTrackInfoTask extends TrackInfoTask<String, RemoteTrackInfo> {

    private static final String TAG = "RemoteTrackInfoTask";

    private final RemoteTrackInfoListener listener;

    public RemoteTrackInfoTask(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected RemoteTrackInfo loadInfo(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map, so the request carries no extra headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return RemoteTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + url, e);
            return null;
        } finally {
            // Runs after the return as well, so the retriever is freed whether or not the read
            // worked.
            RemoteTrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(RemoteTrackInfo info) {
        listener.onRemoteTrackInfo(info);
    }
}
