/*
 * A started service that queues download requests onto one worker thread and reports each one by
 * broadcast. onStartCommand runs on the main thread and counts each request in pending. The worker
 * posts the decrement back to the main thread and stops the service when the count reaches zero.
 * The worker and the main thread share downloadingFrom and cancelled, both volatile, so a cancel
 * intent can stop the copy loop of the running download.
 */
package com.ellavo.topnadaderingnokia;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH for a start intent with no action, one download at a time on its
 * own thread, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The data goes to a
 * temporary file beside TO_PATH, which is renamed to TO_PATH only when complete. The action CANCEL
 * with FROM_URI stops the running download of that URI.
 */
public class FileDownloader extends Service {

    /**
     * A single thread means requests run in the order received and never overlap, and
     * downloadingFrom and cancelled rely on that.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Download requests not finished yet; only touched on the main thread.
    private int pending;

    /**
     * The URI of the running download, or null; the cancel path on the main thread compares
     * against it.
     */
    private volatile String downloadingFrom;

    private volatile boolean cancelled;

    @Override public IBinder onBind(Intent intent) {

        return null;
    }

    @Override public int onStartCommand(final Intent intent, int flags, int startId) {

        if ("com.ellavo.topnadaderingnokia.FileDownloader.action.CANCEL".equals(intent.getAction())) {

            String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

            // A cancel for a URI that is still queued, or already finished, is ignored.
            if (from != null && from.equals(downloadingFrom)) {

                cancelled = true;
            }
        }
        else {

            // Counted before queueing, so pending is never zero while a request still waits.
            pending++;

            worker.execute(new Runnable() {

                @Override public void run() {

                    download(intent);

                    // The decrement is posted back rather than done here, because this runnable
                    // runs on the worker thread.
                    handler.post(new Runnable() {

                        @Override public void run() {

                            // With two requests queued, the first finish takes the count from 2 to
                            // 1 and the second from 1 to 0, which stops the service.
                            if (--pending == 0) {

                                stopSelf();
                            }
                        }
                    });
                }
            });
        }

        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {

        worker.shutdown();
    }

    private void download(Intent intent) {

        final String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");
        final String to = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH");
        final File target = new File(to);
        // For TO_PATH /d/a.mp3 the data goes to /d/a.mp3.part, so a partly written file never sits
        // at TO_PATH.
        final File temporary = new File(to + ".part");

        // A file at TO_PATH is always a complete download
        if (target.exists() && !intent.getBooleanExtra("com.ellavo.topnadaderingnokia.extra.OVERWRITE", false)) {

            // Reported without using the network, unless OVERWRITE asks for a fresh copy.
            broadcast("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADED", intent, null);
            return;
        }

        // Reset for each download, so a cancel aimed at an earlier one does not stop this one.
        cancelled = false;
        downloadingFrom = from;
        broadcast("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADING", intent, null);

        HttpURLConnection connection = null;

        try {

            connection = (HttpURLConnection) new URL(from).openConnection();

            String accept = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ACCEPT_HEADER");

            if (accept != null) {

                connection.setRequestProperty("Accept", accept);
            }

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.ellavo.topnadaderingnokia.extra.UNACCEPTABLE_MIME_TYPES");

            // Compares the bare, lowercased media type: "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg". The list entries must therefore be lowercase and carry no parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {

                throw new IOException("Unacceptable content type " + type);
            }

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {

                byte[] buffer = new byte[8192];

                // The flag is checked before each read, so a cancel stops the copy once the
                // current 8192-byte block has been written.
                for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {

                    out.write(buffer, 0, count);
                }
            }

            if (cancelled) {

                temporary.delete();
                broadcast("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.CANCELLED", intent, null);
            }
            else if (temporary.renameTo(target)) {

                broadcast("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADED", intent, null);
            }
            else {

                throw new IOException("Unable to rename " + temporary + " to " + target);
            }
        }
        catch (IOException e) {

            // Also reached on a refused status or type, or a failed rename, so the temporary file
            // never outlives a failed attempt.
            temporary.delete();
            broadcast("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.ERROR", intent, e.toString());
        }
        finally {

            // Cleared on every outcome, so a late cancel for this URI finds no match.
            downloadingFrom = null;

            if (connection != null) {

                connection.disconnect();
            }
        }
    }

    /** Sends action with the URI, path and autoplay of the request, and the error message if any. */
    private void broadcast(String action, Intent intent, String errorMessage) {

        // Every broadcast echoes the request's extras so a receiver can tell which download it
        // concerns; the error message is null except on ERROR.
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI"));
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH"));
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", intent.getBooleanExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcastIntent);
    }
}
