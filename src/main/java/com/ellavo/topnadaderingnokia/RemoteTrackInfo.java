/*
 * A plain holder of three tag strings, with helpers that fill it from a MediaMetadataRetriever and
 * then free the retriever.
 */
package com.ellavo.topnadaderingnokia;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** The tags of a sound file. A field is null when the file has no such tag. */
public class RemoteTrackInfo {

    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set. */
    static RemoteTrackInfo read(MediaMetadataRetriever retriever) {
        RemoteTrackInfo info = new RemoteTrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Frees the retriever and swallows any failure, so it can be called from a finally block
     * without hiding an earlier result or exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // nothing is left to free
        }
    }
}
