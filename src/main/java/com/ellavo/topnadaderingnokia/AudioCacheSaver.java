/*
 * Runs on the IntentService worker thread and replaces the whole named file with the map's current
 * contents, then reports the outcome with the file name attached.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map in extra AUDIO_CACHE to the cache file named in extra FILENAME, in the app's
 * private files, as AudioCacheService starts it (no action), and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

        final AudioCacheMap cache = intent.getParcelableExtra("com.ellavo.topnadaderingnokia.extra.AUDIO_CACHE");

        // Starts as SAVED and is switched to ERROR only if opening or writing fails, so exactly
        // one broadcast goes out per intent.
        Intent broadcastIntent = new Intent("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", filename);

        // MODE_PRIVATE keeps the file to this app, and try-with-resources closes it before the
        // broadcast is sent.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {

            cache.write(out);
        }
        catch (IOException e) {

            broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.ERROR");
        }

        sendBroadcast(broadcastIntent);
    }
}
