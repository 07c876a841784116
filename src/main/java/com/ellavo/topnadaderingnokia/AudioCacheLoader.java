/*
 * Runs on the IntentService worker thread, one intent at a time, and echoes the file name in every
 * broadcast so a receiver can tell which cache the reply is for.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named in extra FILENAME from the app's private files, as AudioCacheService
 * starts it (no action), and broadcasts LOADED with the map in extra AUDIO_CACHE, or ERROR. A file
 * not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {

        final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

        // Built before reading so that both the LOADED and the ERROR path carry the file name and
        // the default category.
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", filename);

        AudioCacheMap cache = new AudioCacheMap();

        // try-with-resources closes the stream on every exit, including the early return after an
        // error.
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {

            cache = AudioCacheMap.read(in);
        }
        catch (FileNotFoundException e) {

            // Nothing saved under this name yet
        }
        catch (IOException e) {

            broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.ERROR");
            sendBroadcast(broadcastIntent);
            return;
        }

        // Also reached after FileNotFoundException, so a missing file sends LOADED with the fresh,
        // empty map.
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.LOADED");
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcastIntent);
    }
}
