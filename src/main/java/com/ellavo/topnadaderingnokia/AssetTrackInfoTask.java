/*
 * Runs as a TrackInfoTask that opens a MediaMetadataRetriever on the byte range of a bundled
 * asset, turns its tags into a RemoteTrackInfo and hands that to the listener in onPostExecute.
 */
package com.ellavo.topnadaderingnokia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import java.io.IOException;

/** Reads the tags of a bundled sound. The result is null when the asset can't be read. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, RemoteTrackInfo> {

    private static final String TAG = "AssetTrackInfoTask";

    private final RemoteTrackInfoListener listener;

    public AssetTrackInfoTask(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected RemoteTrackInfo loadInfo(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of the asset", e);
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released and the
            // descriptor passed in is always closed by this task.
            RemoteTrackInfo.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(RemoteTrackInfo info) {
        listener.onRemoteTrackInfo(info);
    }
}
