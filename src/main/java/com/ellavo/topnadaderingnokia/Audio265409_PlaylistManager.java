package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread. Each step's status is written to shared preferences so
 * other components can query it through the static getStatus and is* methods.
 */
public class Audio265409_PlaylistManager extends IntentService {

    /**
     * The preferences file and action names carry this class's own prefix, so its status and
     * broadcasts stay apart from other manager classes. The extra keys below have no such prefix
     * and are the same for every manager.
     */
    private static final String PACKAGE_NAME_PREFS = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms. Used when a LOAD intent carries no max-age
     * extra.
     */
    private static final long PLAYLIST_DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent uses
     * them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;


    static Playlist getPlaylist() { return currentPlaylist; }
    /**
     * Static, so within the process the playlist outlives this service instance. A later EXPAND or
     * SAVE works on whatever was last loaded, expanded or set.
     */
    private static Playlist currentPlaylist;

    /**
     * Attempts to load an existing playlist with the specified filename
     * @param filename of the file to read the playlist contents from
     * @param maxAgeMillis max age, in milliseconds, that the file must be in order to allow
     *                     it to be read; use 0 or a negative value to not limit the allowed age
     * @return the loaded playlist, or null if there was an error, the file was stale or
     * loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before load starts, so a CANCEL arriving in onStartCommand can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistFile();
        if (loader == null) return null;
        try {
            // The time is taken before load, so age counts from when loading began. With the
            // default limit, a timestamp 90,000,000 ms old gives age > 86,400,000, so the file is
            // STALE.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // No status is set here for a cancel, which the caller reports. An error ends in
            // a PLAYLIST_NOT_LOADED broadcast.
            if (loader.isCancelled() || loader.hasError()) return null;
            long age = now - loader.timestamp;
            // A negative age (a timestamp in the future) also counts as stale. With maxAgeMillis ≤
            // 0 the check is skipped and any file is read.
            if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                // file found is stale
                setStatus(PlaylistStatus.STALE);
            } else {
                // file was newly created, or not stale, so read it
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is an IOException, so it is caught first to report NOT_FOUND
            // rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Retrieves the state of the last/most recent playlist task from shared preferences
     * @param contextWrapper context to use for getting shared preferences
     * @return state, or default state if not found
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Reads the persisted value, not the instance field, so it works from any context even
        // when no service instance exists.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                PACKAGE_NAME_PREFS, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant.
        if ((sharedPrefs != null) && sharedPrefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, status.name()));
        return status;
    }

    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // plus an error broadcast. A null filename is left out of that broadcast.
        boolean error = (playlist == null) || (filename == null) || ("".equals(filename));
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so a CANCEL during the write reaches this loader. onDestroy
            // leaves the loader alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) return;
            try {
                // write out the loader file to the filename
                loader.save(this, filename);
                // Status is committed before the broadcast, so receivers calling getStatus see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Saves/stores the current status
     * @param status current status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                PACKAGE_NAME_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, unlike apply, so the status is stored before any
                // broadcast that follows. All callers run on the worker thread, so the blocking
                // write stays off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the last known error status, and contextual info
     * @param filename filename being loaded or saved, or null if not applicable
     * @param playlistId playlist ID being expanded, or null if not applicable
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Are we currently in the loading or expanding phase. Expanding is part of loading.
     * @param contextWrapper context to use for getting shared preferences
     * @return true if loading/expanding, otherwise false
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Are we currently in the expanding phase
     * @param contextWrapper context to use for getting shared preferences
     * @return true if expanding, otherwise false
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Are we currently in the saving phase. Saving occurs after expansion.
     * @param contextWrapper context to use for getting shared preferences
     * @return true if saving/expanding, otherwise false
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also makes this true. Use isExpanding to tell the two apart.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    public Audio265409_PlaylistManager() {
        // (name is used to name the worker thread)
        super("Audio265409_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // the idea being that if the service is stopped or destroyed that
        // processing should stop too
        if (status != PlaylistStatus.SAVING) {
            // back out of any reading or writing gracefully
            if (loader != null) {
                // Skipped while SAVING, so a write in progress is not cut short when the service
                // stops. Otherwise only a loader that is reading or writing is marked cancelled.
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An absent extra means the 24 h default. 0 or a negative value turns the age check
            // off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    PLAYLIST_DEFAULT_MAX_AGE_MILLISECS);
            boolean error = (filename == null) || ("".equals(filename));
            Playlist loadedPlaylist = null;
            if (!error) {
                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            }
            if (error) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Checked after loading.
                // cancelled is never cleared, so after a CANCEL every later LOAD in this instance
                // ends here.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else {
                if (loadedPlaylist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(ACTION_PLAYLIST_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so receivers calling getPlaylist get the new
                    // playlist.
                    setPlaylist(loadedPlaylist);
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bIntent);
                } else {
                    Intent bIntent = new Intent();
                    bIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                    // FRESH if read returned null.
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(bIntent);
                }
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getPlaylist();
            // Expands the statically held playlist from an earlier LOAD, EXPAND or setPlaylist.
            // Without one the request fails at once.
            if (playlist == null) {
                // nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // meta-tracks info IDs
            final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // check for params indicating to expand and save
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean expandAndSave = false;
            // Only an empty string turns saving off here. A null filename still allows
            // expandAndSave, and savePlaylist then fails it with ERROR_SAVING.
            boolean emptyFilename = "".equals(filename);
            if (!emptyFilename) {
                expandAndSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // store the expander, so it can be forwarded a cancel if necessary
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        // All four resource IDs must be supplied. With the default 0, never a
                        // valid resource ID, getStringArray throws Resources.NotFoundException,
                        // which nothing here catches.
                        String[] fileNames = res.getStringArray(fileNamesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // copy over values from the playlist into the expander
                        expander.expandMode = playlist.expandMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.ownerClassName = playlist.ownerClassName;

                        expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is tested before the result, so a cancelled expander reports
            // CANCELLED_EXPANDING even if build returned a playlist, and that playlist is not
            // published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                if (expandedPlaylist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast, so receivers calling getPlaylist see the
                    // expanded playlist.
                    setPlaylist(expandedPlaylist);
                    bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(bIntent);
                }
                // Saving runs inside the same request after the EXPANDED broadcast, so status
                // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                if (expandAndSave) savePlaylist(expandedPlaylist, filename);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // check for params indicating to save
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist was last loaded, expanded or set. If there is none, the
            // result is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // this should be handled immediately in onStartCommand() instead of here in onHandleIntent(),
            // in case the service is busy servicing another intent
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // this should be handled immediately here in onStartCommand() instead of in onHandleIntent(),
            // in case the service is busy servicing another intent (worker thread)
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as CANCEL arrives, while the worker may still be
                // inside load, save or expand. Those objects see the cancel through their own
                // state.
                cancelled = true;
                // back out of any reading or writing gracefully
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // this will cause the service to be stopped at the next opportunity,
                // but any pending intents will be processed first, and only once there
                // are no more pending will onDestroy() be called
                stopSelf();
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent. Without it,
        // LOAD, EXPAND and SAVE would never run.
        return super.onStartCommand(intent, flags, startId);
    }
}
