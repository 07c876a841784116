package com.ellavo.topnadaderingnokia;

/** Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask, on the main thread. */
public interface RemoteTrackInfoListener {

    /** info is null when the file could not be read. */
    void onRemoteTrackInfo(RemoteTrackInfo info);
}
