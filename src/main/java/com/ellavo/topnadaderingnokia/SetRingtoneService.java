/*
 * Handles one request per intent on IntentService's worker thread: it reads the item, folder and
 * type extras, copies the asset into the public directory for that type, and inserts a media store
 * row flagged for that type only. The row's URI then becomes the system default for the type. Any
 * exception along the way leaves result as ERROR, and a broadcast follows either way.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a sound of a playlist as the default ringtone, notification sound or alarm: copies the
 * asset to external storage, registers it with the media store and makes it the default for
 * that type. Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ellavo.topnadaderingnokia.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // The asset path joins a non-empty folder to the item's uri, so folder "sounds" and
            // uri "a.mp3" give "sounds/a.mp3"; a null or empty folder uses the uri alone.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;

            // Any type other than notification or alarm is treated as a ringtone directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the uri's last path segment names the copy; the folder is not part of the name.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // From API 29 the media store places the file by RELATIVE_PATH and it is written
            // through the row's URI; before that the file is written directly and the row points
            // at it through DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store makes the file and hands it out to be written
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(path, getContentResolver().openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                // The row is inserted only after the copy succeeds, so a failed copy inserts no
                // row.
                copy(path, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent();
        // The action is PREFIX plus RINGTONE_SET or ERROR; because the default category is added,
        // only receivers whose filters list that category match it.
        broadcast.setAction(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /** Copies the asset at path to out, and closes both. */
    private void copy(String path, OutputStream out) throws IOException {
        try (InputStream in = getAssets().open(path); OutputStream to = out) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the asset.
            for (int n; (n = in.read(buffer)) > 0; )
                to.write(buffer, 0, n);
        }
    }
}
