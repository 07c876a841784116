package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling playlists asynchronously in a background thread.
 * Loads a playlist, and expands and/or saves it in the background.</p>
 *
 * <p>
 *     This service can be started with the following actions:</p><ul>
 * <li>{@link #ACTION_LOAD LOAD} - loads a playlist.</li>
 * <li>{@link #ACTION_EXPAND EXPAND} - expands a playlist, and (if specified) saves the expanded
 * version.</li>
 * <li>{@link #ACTION_SAVE SAVE} - saves a playlist.</li>
 * <li>{@link #ACTION_CANCEL CANCEL} - cancels load or expand operation.</li>
 * </ul>
 * </p>
 *
 * <p>
 *     The service can broadcast the following messages:</p><ul>
 * <li>{@link #PLAYLIST_LOADED} - broadcast on successful completion of a load.</li>
 * <li>{@link #PLAYLIST_NOT_LOADED} - broadcast when load fails.</li>
 * <li>{@link #PLAYLIST_EXPANDED} - broadcast on successful completion of an expand.</li>
 * <li>{@link #PLAYLIST_SAVED} - broadcast on successful completion of a save.</li>
 * <li>{@link #PLAYLIST_ERROR} - broadcast on unsuccessful completion of a load, expand, or save
 * (e.g. when user cancels the operation).</li>
 * </ul>
 * </p>
 */
public class Audio265411_PlaylistManager extends IntentService {

    //
    // Actions

    public static final String ACTION_LOAD =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.action.CANCEL";

    // parameters
    public static final String EXTRA_FILENAME =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME";
    /**
     * The extra keys carry no class-specific segment, unlike the action and broadcast strings.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    //
    // Broadcast keys

    public static final String PLAYLIST_LOADED =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * The action string ends in "broadcast.ERROR", not "PLAYLIST_ERROR", so receivers must filter
     * on this constant and not on a string built from the field name.
     */
    public static final String PLAYLIST_ERROR =
            "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager.broadcast.ERROR";


    //
    // Extras in broadcast

    public static final String EXTRA_STATUS =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID";


    //
    // Status

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    //
    // Current playlist
    // static - preserves value when service is destroyed but the process is not killed
    private static Playlist currentPlaylist;


    //
    // Playlist file and expander

    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy; volatile makes each write visible across the two threads.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;


    //
    // Cancelled

    private volatile boolean cancelled;


    /**
     * Main default public constructor.
     */
    public Audio265411_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent, one intent at a time.
        super("Audio265411_PlaylistManager");
    }


    /**
     * Static, so it outlives a single service instance. It is null until a LOAD or EXPAND succeeds
     * or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Loads a playlist. May be run in the background (in a separate thread).
     *
     * @param filename The name of the playlist file.
     * @param maxAgeMillisecs The maximum age of the playlist. If the age exceeds the maximum, the
     *                        playlist will not be loaded.
     * @return  The loaded {@link Playlist} object, or {@code null} if the load failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // instantiate Playlist.PlaylistFile to load playlist
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        Playlist playlist = null;

        try {
            // The clock is read before load, so time spent loading the file does not count toward
            // the playlist's age.
            long curTime = System.currentTimeMillis();

            playlistFile.load(this, filename);
            if (playlistFile.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // If load leaves the file cancelled or in error without throwing, nothing is loaded.
            // A cancel leaves the status unchanged here.
            if (!playlistFile.isCancelled() && !playlistFile.hasError()) {

                // Example: with the one-day default of 86,400,000 ms, a file updated 90,000,000 ms
                // ago is stale and is not loaded, while one updated 1,000 ms ago is loaded. A
                // maxAgeMillisecs of zero or less turns the check off, even for a timestamp in
                // the future.
                long ageMs = curTime - playlistFile.timestamp;

                // determine if the playlist file is stale
                // a playlist is stale if maxAgeMillisecs is specified and
                // - ageMs is less than zero (i.e. the playlist file's timestamp is in the future
                //      relative to the current system time), or
                // - ageMs is greater than maxAgeMillisecs
                if (maxAgeMillisecs > 0 && (ageMs < 0 || ageMs > maxAgeMillisecs)) {

                    setStatus(PlaylistStatus.STALE);
                }
                else {

                    // load the playlist file - synchronous
                    playlist = playlistFile.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this catch must stay ahead of the
            // general one to report NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Reads the status persisted by setStatus and returns UNKNOWN if none was ever stored. The
     * preferences name must match the one used in setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, so renaming a constant breaks reads of values stored
            // earlier.
            s = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }


    /**
     * Replaces the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Saves the playlist. Should be run in the background (using {@link IntentService}).
     *
     * @param playlist The {@link Playlist} object; nothing is saved if it is null.
     * @param filename The name of the playlist file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist fails at once. A null filename is left out
        // of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcast error status
            broadcastError(filename, null);

            return;
        }

        // SAVING must be set before the file is written, because onDestroy does not cancel the
        // file while this status holds.
        setStatus(PlaylistStatus.SAVING);

        // instantiate Playlist.PlaylistFile to save the playlist
        playlistFile =  new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            // return, do not broadcast status
            return;
        }

        // save playlist - synchronous
        try {
            playlistFile.save(this, filename);
            // The status is stored before the broadcast, so a receiver calling readStatus sees
            // SAVED.
            setStatus(PlaylistStatus.SAVED);

            // broadcast status
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            // broadcast error status
            broadcastError(filename, null);
        }
    }


    /**
     * Keeps the in-memory status and the persisted one in step. broadcastError and the NOT_LOADED
     * broadcast read the in-memory status; readStatus reads the persisted one. commit writes
     * synchronously, so the stored value is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.ellavo.topnadaderingnokia.Audio265411.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was set last, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;

    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A load that is still pending or running is cancelled by marking its state. A save in
        // progress is left to finish.
        if (status == PlaylistStatus.SAVING || playlistFile == null) {
            // a save in progress is not interrupted
        }
        else if (playlistFile.isPending() || playlistFile.isRunning()) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // An unfinished expansion is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Handles an intent in a background service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOAD

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000. This fits in an int and is widened to long. It
                // is used only when the intent carries no max-age extra.
                long oneDayInMs = 24 * 60 * 60 * 1000;
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, oneDayInMs);

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // broadcast error status
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // Cancellation takes precedence over a result. Even a playlist loaded before the
                // cancel arrived is discarded, and the current playlist is left unchanged.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // broadcast error status
                    broadcastError(filename, null);
                }

                else if (playlist != null) {

                    // set current playlist
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // broadcast that playlist has not been loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);

                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // EXPAND

                setStatus(PlaylistStatus.EXPANDING);

                // current playlist
                Playlist playlist = currentPlaylist;

                // EXPAND works only on a playlist already loaded or set. Without one it fails with
                // neither filename nor id in the broadcast.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error status
                    broadcastError(null, null);

                    return;
                }

                // The id is kept for the error broadcasts below, which name the source playlist.
                String playlistId = playlist.id;

                int allFilesResId = 0, allTitlesResId = 0, allDescriptionsResId = 0,
                        allTrackTypesResId = 0;
                // Each array id defaults to 0 when its extra is missing. 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it, so all four
                // extras must be supplied.
                allFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                allTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                allDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                allTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving. A null filename does not, and savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // broadcast error status
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            String[] allFiles = resources.getStringArray(allFilesResId);
                            String[] allTitles = resources.getStringArray(allTitlesResId);
                            String[] allDescriptions = resources.getStringArray(allDescriptionsResId);
                            String[] allTrackTypes = resources.getStringArray(allTrackTypesResId);

                            // copy the playlist's settings into the playlist expander
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The expander starts from the source playlist's expand, shuffle and repeat
                            // modes and owner.
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;

                            // expand playlist - synchronous
                            expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions,
                                    allTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during expansion discards the result, even when expand
                // returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // broadcast error status
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // set current playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // save expanded playlist - synchronous
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast error status
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // SAVE

                setStatus(PlaylistStatus.SAVING);

                // current playlist
                Playlist playlist = currentPlaylist;

                // filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist this ends in ERROR_SAVING and an error broadcast.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {

                // CANCEL is handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            final String action = intent.getAction();

            // CANCEL is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives. onHandleIntent would only reach it after the running load or expand
            // had finished.
            if (ACTION_CANCEL.equals(action)) {

                // CANCEL

                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels unfinished work. Intents still
                // queued behind the current one are then not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on to be queued for onHandleIntent, where it has no
        // effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
