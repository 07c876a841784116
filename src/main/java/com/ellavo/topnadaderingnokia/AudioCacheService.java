/*
 * Keeps an in-memory map from remote audio URIs to cached files and serves it to bound clients
 * through the CacheLoader methods, while the actual work runs in other services reached through
 * intents: FileDownloader fetches files, AudioCacheSaver writes the map to a named file and
 * AudioCacheLoader reads one back. Each worker reports back by broadcast to one of the three inner
 * receivers, which update cache item status or swap in a loaded map and then rebroadcast
 * AudioCache.* events for the rest of the app. Status changes on the map reach both a
 * STATUS_CHANGE broadcast and the optional client listener. Switching to another cache file is a
 * two-step sequence kept in loadedFileName, savingFileName, loadingFileName and pendingFileName:
 * the current file is saved first, and the pending one is loaded when the saver answers. onCreate
 * must run before any broadcast can arrive, and after onDestroy the cache field is null, so the
 * delegating methods return defaults.
 */
package com.ellavo.topnadaderingnokia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.ellavo.topnadaderingnokia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheLoader by forwarding each call to the cache field, so a client bound through
 * ServiceBinder can use the service itself as the cache while the service coordinates the worker
 * services.
 */
public class AudioCacheService extends Service implements CacheLoader {

    /**
     * Handles results from the AudioCacheLoader service. A broadcast is acted on only when its
     * FILENAME equals loadingFileName, so a result for a load that this service is no longer
     * waiting for changes nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context receivedContext, Intent intent) {

            final String intentAction = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                // Example: with loadingFileName "b.dat", a LOADED broadcast for "a.dat" fails this
                // test and leaves the current map, loadedFileName and the loading fields
                // untouched.
                if (filename != null && filename.equals(loadingFileName)) {

                    // queueFile compares later requests against this name to decide whether a
                    // save-then-load switch is needed.
                    loadedFileName = filename;

                    // Get the result from the loader
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ellavo.topnadaderingnokia.extra.AUDIO_CACHE");

                    // Clears a pending switch that this load has already satisfied, so a later
                    // saver result does not start the same load again.
                    if (filename.equals(pendingFileName)) {

                        pendingFileName = "";
                    }

                    // Assign the status change callback
                    cache.setListener(new CacheListener() {

                        // Same forwarding as the listener set in onCreate; it must be attached
                        // again because the loaded map replaces the one that received that
                        // listener, and without it status changes would reach neither broadcasts
                        // nor the client listener.
                        @Override public void onStatusChanged(String from, CacheItem.CacheState status) {

                            broadcastStatus(from, status);

                            if (listener != null) {

                                listener.onStatusChanged(from, status);
                            }
                        }
                    });

                    // LOADED is announced only after the listener is attached, so anything
                    // reacting to it already gets status changes from the new map.
                    broadcastLoaded(filename);

                    loading = false;

                    // Clearing the name lets loadCache accept this same filename again later,
                    // since it refuses a name equal to loadingFileName.
                    loadingFileName = "";
                }
            }

            else if ("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {

                    // Loader and saver cancellations both go out as the same AudioCache CANCELLED
                    // action and differ only in the FILENAME extra.
                    broadcastCancelled(filename);

                    loading = false;

                    loadingFileName = "";
                }
            }

            else if ("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {

                    // The loader error is rebroadcast with an empty FILE, but the loading state is
                    // still reset so a new load can start.
                    broadcastError();

                    loading = false;

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes the second step of a queueFile switch: whichever of SAVED, CANCELLED or ERROR
     * arrives for savingFileName, the saving state is cleared and any pending filename is then
     * loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context receivedContext, Intent intent) {

            final String intentAction = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    broadcastSaved(filename);

                    saving = false;

                    // Reset before loadCache runs, so a later save of the same name is not refused
                    // by the duplicate check in saveCache.
                    savingFileName = "";

                    // Example: with "a.dat" loaded, queueFile("b.dat") sets pendingFileName to
                    // "b.dat" and saves "a.dat"; the SAVED broadcast for "a.dat" reaches this
                    // branch and starts loadCache("b.dat").
                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);

                        // loadCache clears a matching pending name itself; this also clears it
                        // when loadCache returns early, for instance because the same name is
                        // already loading.
                        pendingFileName = "";
                    }
                }
            }

            else if ("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // A cancelled save still moves on to the pending load, so the switch goes
                    // ahead whatever the save outcome.
                    broadcastCancelled(filename);

                    saving = false;

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }

            else if ("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {

                final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // On a save error the pending load still starts, even though the previously
                    // loaded file was not written.
                    broadcastError();

                    saving = false;

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {

                        loadCache(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts, keyed by the FROM_URI extra, onto cache item status. A URI
     * that the cache does not contain is ignored, so this receiver never creates new entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context receivedContext, Intent intent) {

            final String intentAction = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {

                final String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

                if (from != null && from.length() > 0 && cache.contains(from)) {

                    final String to = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH");

                    // setStatus notifies the cache listener, so a STATUS_CHANGE broadcast goes out
                    // before the DOWNLOADING broadcast that carries the target path.
                    cache.setStatus(from, CacheState.DOWNLOADING);

                    broadcastDownloading(from, to);

                }
            }

            if ("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {

                final String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

                if (from != null && from.length() > 0 && cache.contains(from)) {

                    final String to = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH");

                    // Marked playable before the status moves to DOWNLOADED, so a listener
                    // reacting to the status change already sees the item as playable.
                    cache.setPlayable(from, true);

                    cache.setStatus(from, CacheState.DOWNLOADED);

                    // The flag comes back from the downloader, which received it from download(),
                    // so the DOWNLOADED rebroadcast keeps the caller's autoplay choice.
                    final boolean autoplay = intent.getBooleanExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);

                    broadcastDownloaded(from, to, autoplay);
                }
            }

            if ("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {

                final String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

                if (from != null && from.length() > 0 && cache.contains(from)) {

                    // Cancelled and failed downloads only change status; the playable flag keeps
                    // whatever value it had.
                    cache.setStatus(from, CacheState.CANCELLED);
                }
            }

            if ("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.ERROR".equals(intentAction)) {

                final String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

                if (from != null && from.length() > 0 && cache.contains(from)) {

                    cache.setStatus(from, CacheState.ERROR);

                    // If we get an error message back, rebroadcast it
                    String errorMessage = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");

                    // With a message, the rebroadcast names the URI and carries the text; without
                    // one, a generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {

                        broadcastError(from, errorMessage);
                    }
                    else {

                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Name of the file whose contents back cache; it stays empty until a load completes.
     */
    private String loadedFileName = "";
    /**
     * Set when a load starts; reset by any loader result for loadingFileName, and in onCreate and
     * onDestroy.
     */
    private boolean loading;
    /**
     * Name of the load in flight; loadCache refuses to start the same name twice, and the loader
     * receiver ignores results for any other name.
     */
    private String loadingFileName;

    /**
     * File to load once the current save finishes; set by queueFile and consumed by the saver
     * receiver.
     */
    private String pendingFileName = "";
    private boolean saving;
    /**
     * Name of the save in flight; the saver receiver only acts on results for this name, and
     * saveCache refuses to send it twice.
     */
    private String savingFileName;

    // Broadcast receiver for the file downloader
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Each receiver is created and registered in onCreate and unregistered and set to null in
     * onDestroy, so a non-null value means it is registered.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Client callback that gets every status change in addition to the STATUS_CHANGE broadcast; it
     * may be null.
     */
    private CacheListener listener;

    /**
     * Map that all CacheLoader methods delegate to; replaced when a load completes, and null after
     * onDestroy.
     */
    private CacheLoader cache = new AudioCacheMap();

    private final Handler handler = new Handler();

    /**
     * The cache is null after the service has been destroyed, so the
     * delegating methods check for a null pointer.
     */

    @Override public final CacheState getStatus(String from) {

        return cache != null ? cache.getStatus(from) : CacheState.NONE;
    }

    @Override public final String getPath(String from) {

        return cache != null ? cache.getPath(from) : "";
    }

    @Override public final String getDisplayName(String from) {

        return cache != null ? cache.getDisplayName(from) : "";
    }

    @Override public final String makePath(String from) {

        return cache != null ? cache.makePath(from) : "";
    }

    @Override public final boolean contains(String from) {

        return cache != null ? cache.contains(from) : false;
    }

    @Override public final boolean isInCache(String from) {

        return cache != null ? cache.isInCache(from) : false;
    }

    @Override public final CacheItem getItem(String from) {

        // Returns CacheItem.empty() rather than null, so callers can read an item without a null
        // test.
        return cache != null ? cache.getItem(from) : CacheItem.empty();
    }

    @Override public final String getCacheDirectory() {

        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Stored only on the service; the cache's own listener, set in onCreate or after a load,
     * forwards to this field, so the client listener survives a swap of the cache map.
     */
    @Override public final void setListener(CacheListener listener) {

        this.listener = listener;
    }

    @Override public final void setPositionAndStatus(String from, int pos, CacheState status) {

        if (cache != null) {

            cache.setPositionAndStatus(from, pos, status);
        }
    }

    @Override public final void setPosition(String from, int pos) {

        if (cache != null) {

            cache.setPosition(from, pos);
        }
    }

    @Override public final void setStatus(String from, CacheState status) {

        if (cache != null) {

            cache.setStatus(from, status);
        }
    }

    @Override public final void setPath(String from, String to) {

        if (cache != null) {

            cache.setPath(from, to);
        }
    }

    @Override public final void setPlayable(String from, boolean playable) {

        if (cache != null) {

            cache.setPlayable(from, playable);
        }
    }

    /**
     * Downloads a file into the cache.
     * @param from The URI to download.
     * @param overwrite Download again even if the file is already cached.
     * @param autoplay Passed on with the download request and its broadcasts.
     * @return True if the file is already cached or its download was started, otherwise, false.
     */

    public final boolean download(String from, boolean overwrite, boolean autoplay) {

        // If no cache or uri, return
        if (cache == null || from == null || from.length() <= 0) {

            // False for a blank URI or after onDestroy; no status is changed.
            return false;
        }

        /*
         * If file has already been downloaded and we aren't overwriting,
         * set the status to ready, broadcast ALREADY_IN_CACHE and return.
         */

        if (!overwrite && cache.isInCache(from)) {

            // isInCache alone is not relied on: if the recorded file no longer exists on disk,
            // control falls through and the file is downloaded again.
            String path = cache.getPath(from);

            if (new File(path).exists()) {

                // The item becomes READY and the ALREADY_IN_CACHE broadcast carries the same
                // extras as a DOWNLOADED one, so receivers can handle both alike.
                cache.setStatus(from, CacheState.READY);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
                broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", path);
                broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcastIntent);

                return true;
            }
        }

        // When storage is unavailable the method returns false without changing the item's status.
        if (CachePolicy.isStorageAvailable()) {

            // QUEUED until the downloader broadcasts DOWNLOADING; cancelDownload only sends a
            // cancel once that later status is reached.
            cache.setStatus(from, CacheState.QUEUED);

            // Make the cache directory if it doesn't exist
            File dir = new File(cache.getCacheDirectory());

            dir.mkdirs();

            // Make the path for the Uri
            String to = cache.makePath(from);

            // Store path in cache item
            cache.setPath(from, to);

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
            // The path is read back from the item after setPath, so the downloader writes to
            // exactly the path the cache records.
            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", cache.getPath(from));

            // Only download audio files
            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.ACCEPT_HEADER", "audio/*");

            // Set the autoplay
            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", autoplay);

            // Never overwrite files at this level
            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.OVERWRITE", false);

            // Mime types that the downloader must not accept
            ArrayList<String> excludeMimeTypes = new ArrayList<String>();
            excludeMimeTypes.add("text/html");

            downloadIntent.putStringArrayListExtra("com.ellavo.topnadaderingnokia.extra.UNACCEPTABLE_MIME_TYPES", excludeMimeTypes);

            // The download runs in the FileDownloader service; true means it was requested, and
            // progress comes back through FileDownloaderReceiver.
            startService(downloadIntent);

            return true;
        }

        return false;
    }

    /**
     * A cancel is sent only for an item whose status is DOWNLOADING; a QUEUED item, or one in any
     * other status, is left as it is and nothing is sent.
     */
    public final void cancelDownload(String from) {

        if (cache == null || from == null || from.length() <= 0) {

            return;
        }

        CacheState status = cache.getStatus(from);

        // If we have started a download, request download cancel at the downloader level
        if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {

            // FileDownloader answers with its CANCELLED broadcast, which FileDownloaderReceiver
            // turns into the CANCELLED status for URIs in the cache.
            Intent cancelIntent = new Intent("com.ellavo.topnadaderingnokia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);

            cancelIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
            startService(cancelIntent);
        }
    }

    /**
     * Deletes the cached file for a URI.
     * @return True if the item is in the cache and the deletion was handled, otherwise, false.
     */

    public final boolean deleteItem(final String from) {

        boolean result = false;

        if (cache != null && from != null && from.length() > 0) {

            if (CachePolicy.isStorageAvailable() && cache.isInCache(from)) {

                // True means the item was in the cache, not that a file was removed; it stays true
                // when no path is stored or the file is already gone.
                result = true;

                final String path = cache.getPath(from);

                // Only delete when a path is stored
                if (path != null && path.length() > 0) {

                    if (new File(path).exists()) {

                        // Create a file delete task to remove the on-device file
                        FileDeleteTask delete = new FileDeleteTask(new FileDeleteTask.Callback() {

                            // Runs after the asynchronous delete finishes, possibly after
                            // onDestroy, which is why it calls the service setters that check the
                            // cache for null rather than using the cache field directly.
                            @Override public void onResult(boolean result) {

                                if (result) {

                                    // Set the cache as not playable and change status to ready
                                    setPlayable(from, false);
                                    setStatus(from, CacheState.READY);

                                    broadcastDeleted(from, path);
                                }
                                else {

                                    // The failure message is the string resource formatted with
                                    // the path that could not be removed.
                                    broadcastError(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        // Queue the file delete
                        delete.execute(path);
                    }
                    else {

                        // Set cache as not playable and change status to ready
                        cache.setPlayable(from, false);
                        // The file is already missing, so the item is reset at once, with no
                        // DELETED broadcast.
                        cache.setStatus(from, CacheState.READY);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each broadcast helper sends an implicit broadcast in the DEFAULT category; load, save and
     * cancel events carry FILENAME, download and delete events carry FROM_URI and TO_PATH, and
     * status and error events carry FILE.
     */
    final void broadcastLoaded(String from) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", from);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String from) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", from);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used for both loader and saver cancellations.
     */
    final void broadcastCancelled(String from) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", from);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatus(String from, CacheState to) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant name, so a receiver can rebuild it with
        // CacheState.valueOf.
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.STATUS", to.name());
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILE", from);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String from, String errorMessage) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILE", from);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String file) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILE", file);
        sendBroadcast(broadcastIntent);
    }

    /**
     * FILE is sent as an empty string, so receivers always find the extra present.
     */
    final void broadcastError() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILE", "");
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String from, String to) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String from, String to, boolean autoplay) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", to);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String from, String to) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ellavo.topnadaderingnokia.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TO_PATH", to);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra, which requires cache to be an
     * AudioCacheMap; the save result arrives at AudioCacheSaverReceiver.
     */
    private void saveCache(String filename) {

        // Quit if filename is blank or cache is not valid
        if (filename == null || filename.length() <= 0 || cache == null) {

            return;
        }

        // Don't send the same file twice
        if (filename.equals(savingFileName)) {

            return;
        }

        Intent saveCacheIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // Pass the audio cache to the saver service
        saveCacheIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUDIO_CACHE", (AudioCacheMap) cache);

        // Put filename for file to save cache in
        saveCacheIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", filename);

        saving = true;

        // Set before startService, so a saver result can never arrive for a name not yet recorded
        // here.
        savingFileName = filename;

        startService(saveCacheIntent);
    }

    /**
     * Only requests the load; the current cache keeps serving calls until AudioCacheLoaderReceiver
     * swaps in the loaded map.
     */
    final void loadCache(String filename) {

        // Quit if filename is blank or cache is not valid
        if (filename == null || filename.length() <= 0 || cache == null) {

            return;
        }

        // Don't load the same file twice
        if (filename.equals(loadingFileName)) {

            return;
        }

        Intent loadCacheIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

        // Put filename for file to load cache from
        loadCacheIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FILENAME", filename);

        loading = true;

        loadingFileName = filename;

        startService(loadCacheIntent);

        // A pending switch to this same file is dropped, as the load is now under way.
        if (filename.equals(pendingFileName)) {

            pendingFileName = "";
        }
    }

    /**
     * Switches the service to another cache file: with nothing loaded it loads at once; with a
     * different file loaded it saves that file first and leaves the new name pending for the saver
     * receiver; with the same file loaded it only drops any pending switch.
     */
    public final void queueFile(String filename) {

        if (filename.length() > 0) {

            // If no cache file has been loaded, load the requested file
            if (loadedFileName == null || loadedFileName.length() == 0) {

                loadCache(filename);
            }
            // If a different file has been loaded, save the loaded file and then load the requested file
            else if (!filename.equals(loadedFileName)){

                // Example: "a.dat" loaded and queueFile("b.dat") called: pending becomes "b.dat"
                // and "a.dat" is saved; "b.dat" loads when the saver reports back.
                pendingFileName = filename;

                saveCache(loadedFileName);
            }
            else {

                // Clearing the pending name means that a save still in flight will not be followed
                // by a load.
                pendingFileName = "";
            }
        }
    }

    @Override public IBinder onBind(Intent intent) {

        // The binder wraps this service so bound clients call its methods directly; a new binder
        // is made on each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override public void onCreate() {

        // Make sure the cache is valid, or create a new one
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap();
        }
        // Attach status change callback to the cache
        cache.setListener(new CacheListener() {

            @Override public void onStatusChanged(final String from, final CacheState status) {

                // Broadcast status change
                broadcastStatus(from, status);
                // Every status change on the map is both broadcast and passed to the client
                // listener when one is set.
                if (listener != null) listener.onStatusChanged(from, status);
            }
        });

        // Create file download receiver if necessary
        if (downloaderReceiver == null) {

            // Create an intent filter to listen to the broadcast sent by FileDownloader
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new downloader receiver
            this.downloaderReceiver = new FileDownloaderReceiver();

            // Register the broadcast receivers
            if (downloaderReceiver != null) {

                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create audio cache save receiver if necessary
        if (saverReceiver == null) {

            // Create an intent filter to listen to the broadcast sent by AudioCacheSaver
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.SAVED");

            intentFilter.addAction("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new cache saving receiver
            this.saverReceiver = new AudioCacheSaverReceiver();

            // Register the broadcast receivers
            if (saverReceiver != null) {

                registerAppReceiver(saverReceiver, intentFilter);

                // Saving state is reset only when the receiver is newly registered, so a save name
                // recorded earlier cannot make saveCache refuse a request.
                this.saving = false;

                this.savingFileName = "";
            }
        }

        // Create audio cache load receiver if necessary
        if (loaderReceiver == null) {

            // Create an intent filter to listen to the broadcast sent by AudioCacheLoader
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.LOADED");

            intentFilter.addAction("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new cache loading receiver
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            // Register the broadcast receivers
            if (loaderReceiver != null) {

                registerAppReceiver(loaderReceiver, intentFilter);

                loading = false;

                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {

        // From Android 13 (TIRAMISU) receivers must declare whether they are exported;
        // RECEIVER_NOT_EXPORTED limits them to broadcasts from this app, and older versions use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {

            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only start or keep the service running,
     * while the other actions map onto saveCache, loadCache, download and deleteItem.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = intent.getAction();

        if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.START")) {

            // Nothing to do
        }

        else if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

            // If no file is specified, use the default
            if (filename == null || filename.length() == 0) {

                // A save or load without a FILENAME extra uses this single default cache file
                // name.
                filename = "com.ellavo.topnadaderingnokia_cache.dat";
            }

            saveCache(filename);
        }

        else if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FILENAME");

            // If no file is specified, use the default
            if (filename == null || filename.length() == 0) {

                filename = "com.ellavo.topnadaderingnokia_cache.dat";
            }

            loadCache(filename);
        }

        else if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.SET_ITEM")) {

            // Nothing to do
        }

        // Download a file
        else if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD")) {

            String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.ellavo.topnadaderingnokia.extra.OVERWRITE", false);

            final boolean autoplay = intent.getBooleanExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);

            // The return value is not used here; the caller learns the outcome from the
            // broadcasts.
            download(from, overwrite, autoplay);
        }

        // Delete a file
        else if (action.equals("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE")) {

            String from = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI");

            deleteItem(from);
        }

        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // intents are delivered.
        return START_NOT_STICKY;
    }

    /**
     * Tears down in order: unregister the receivers, reset the in-flight state, save the loaded
     * map, then detach the listener and drop the map.
     */
    @Override public void onDestroy() {

        // Clear the file downloader receiver
        if (downloaderReceiver != null) {

            unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // Clear the file saver receiver
        if (saverReceiver != null) {

            unregisterReceiver(saverReceiver);

            saverReceiver = null;

            saving = false;

            // Clearing savingFileName lets the final saveCache call go ahead even if a save of the
            // same name was still in flight; with no file loaded, that call returns at once.
            savingFileName = "";
        }

        // Clear the file loader receiver
        if (loaderReceiver != null) {

            unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loading = false;

            loadingFileName = "";
        }

        // Try to save the cache before exiting
        saveCache(loadedFileName);

        // Clear listeners
        if (cache != null) {

            // Detaching the listener stops the map from calling back into this service; once cache
            // is null, every delegating method returns its default.
            cache.setListener(null);
        }

        // Clear cache
        cache = null;
    }
}
