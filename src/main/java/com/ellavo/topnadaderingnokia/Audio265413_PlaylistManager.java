/*
 * Runs playlist load, expand and save jobs, each sent as an intent to this IntentService and
 * handled on its worker thread. Each outcome is reported as a broadcast and as a status string in
 * private shared preferences. A load reads a file, checks its age, and on success publishes the
 * result as the static current playlist. Expand builds a new playlist from that current one plus
 * four string-array resources and can then save it, while save writes the current playlist to a
 * named file. A cancel intent is caught in onStartCommand, which marks the running loader and
 * expander as cancelled and stops the service.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for managing Audio265413 playlists: loading,
 * expanding and saving.
 */
public class Audio265413_PlaylistManager extends IntentService {
    /**
     * Intent actions this service handles, extras read from or added to intents, broadcast actions
     * it sends, and the preference key under which setStatus stores the status; the broadcast
     * names are joined with concat into full dotted strings.
     */
    private static final String
            PLAYLIST_MANAGER_PREFS =
            "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager",
            ACTION_LOAD = "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.LOAD",
            ACTION_EXPAND =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.SAVE",
            ACTION_CANCEL =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.CANCEL",
            EXTRA_FILE_NAME =
                    "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME",
            EXTRA_PLAYLIST_ID =
                    "com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.MAX_AGE_MILLISECS"),
            EXTRA_PLAYLIST_FILES_RES_ID =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.FILES_RES_ID"),
            EXTRA_PLAYLIST_TITLES_RES_ID =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.TITLES_RES_ID"),
            EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.DESCRIPTIONS_RES_ID"),
            EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.TRACK_TYPES_RES_ID"),
            EXTRA_PLAYLIST_SAVE_AFTER_EXPAND =
                    "com.ellavo.topnadaderingnokia.PlaylistManager".concat(
                            ".extra.SAVE_AFTER_EXPANDING"),
            EXTRA_STATUS = "com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS",
            BROAD_PLAYLIST_LOADED =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast."
                            .concat(
                                    "PLAYLIST_LOADED"),
            BROAD_PLAYLIST_NOT_LOADED =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast".concat(
                            ".PLAYLIST_NOT_LOADED"),
            BROAD_PLAYLIST_SAVED =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.".concat(
                            "PLAYLIST_SAVED"),
            BROAD_PLAYLIST_EXPANDED =
                    "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast".concat(
                            ".PLAYLIST_EXPANDED"),
            BROAD_ERROR = "com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager".concat(
                    ".broadcast.ERROR"),
            PREF_STATUS = "STATUS";

    // playlist shared with the rest of the app
    private static Playlist currentPlaylist = null;

    /**
     * Static, so it is shared by every instance and by callers; it holds whatever a successful
     * load or expand or setCurrentPlaylist last stored, and is null before that.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here sets it back to false, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled = false;
    /**
     * The loader and expander of the current or last job, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistFile playlistStore = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Returns a playlist only when the read finishes without cancel or error and the file is fresh
     * enough; otherwise it returns null, with the status set to ERROR_LOADING, STALE or NOT_FOUND,
     * or left unchanged on cancel.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist fresh = null;

        // A new store is assigned to the field before load starts so a cancel arriving during the
        // read reaches this object.
        playlistStore = new Playlist.PlaylistFile();
        try {
            // The time is taken before the read, so time spent loading is not counted in the
            // file's age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, fileName);
            if (playlistStore.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            // On cancel no status is set here, so it stays LOADING as set by the caller, and
            // null is returned.
            if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                // Example: with the default maximum of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago gives an age above the maximum, so the status is STALE and null is returned.
                long age = now - playlistStore.timestamp;

                // A negative age, meaning a timestamp later than now, also counts as stale; a
                // maximum of zero or less turns the check off, so any age is accepted.
                if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    fresh = playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // This handler must come before the IOException one, as FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return fresh;
    }

    private void setStatus(PlaylistStatus status) {
        // kept in the field for this instance and in shared preferences so that other
        // components can read it through readStatus()
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty file name skips writing, sets ERROR_SAVING and broadcasts
     * an error that carries the file name when it is not null.
     */
    private void savePlaylist(final Playlist fromPlaylist, String fileName) {
        boolean validPl = ((fromPlaylist != null) && (fileName != null) && !("".equals(fileName)));
        PlaylistStatus errStatus = PlaylistStatus.ERROR_SAVING;

        if (validPl) {
            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistFile(fromPlaylist);

            try {
                if (playlistStore != null) {
                    playlistStore.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastSaveOK = new Intent();
                    broadcastSaveOK.setAction(BROAD_PLAYLIST_SAVED);
                    broadcastSaveOK.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaveOK.putExtra(EXTRA_FILE_NAME, fileName);
                    sendBroadcast(broadcastSaveOK);
                }

                // Returning here after a successful write skips the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_SAVING;
            }
        }

        // Reached for invalid input or when the write throws an IOException.
        setStatus(errStatus);
        broadcastError(fileName, null);
    }

    /**
     * These helpers read the persisted status, not the field, so they can be called from any
     * component; each returns the last value written by setStatus.
     */
    static boolean isExpanding(ContextWrapper cntxtWrapper) {
        return (readStatus(cntxtWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cntxtWrapper) {
        PlaylistStatus status = readStatus(cntxtWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper cntxtWrapper) {
        PlaylistStatus status = readStatus(cntxtWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXTRA_STATUS comes from the status field, so the caller must set the status first; the file
     * name and id extras are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistIdOrdinal) {
        Intent broadcastErr = new Intent();
        broadcastErr.setAction(BROAD_ERROR);
        broadcastErr.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastErr.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastErr.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistIdOrdinal != null) {
            broadcastErr.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrdinal);
        }

        sendBroadcast(broadcastErr);
    }

    public Audio265413_PlaylistManager() {
        // The name passed to the IntentService constructor names its worker thread.
        super(Audio265413_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop any read or expansion still running; a save in progress is left alone
        if (status != PlaylistStatus.SAVING) {
            // The store is marked cancelled only while it is pending or running, so a finished
            // store keeps its state.
            if ((playlistStore != null) && ((playlistStore.isPending() ||
                    playlistStore.isRunning()))) {
                playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is, including during a save.
        if ((expander != null) && ((expander.isRunning() ||
                expander.isPending()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // runs on the worker thread, one intent at a time
        if (workIntent != null) {
            final String action = workIntent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the name is checked, so an empty or missing name goes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = workIntent.getStringExtra(EXTRA_FILE_NAME);
                // When the extra is absent the maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeInMillisecs = workIntent.getLongExtra(
                        EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L /* 24 hours in ms */
                );
                boolean pLoaded = (fileName != null) && !("".equals(fileName));
                Playlist fromFile = null;

                if (pLoaded) {
                    fromFile = loadPlaylist(fileName, maxAgeInMillisecs);

                    // Cancellation is checked before the result, because a cancel from
                    // onStartCommand may land while the read runs; an expander left by an earlier
                    // expand in this instance also counts.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (fromFile == null) {
                        Intent broadcastLoadFail = new Intent();

                        broadcastLoadFail.setAction(BROAD_PLAYLIST_NOT_LOADED);
                        broadcastLoadFail.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left set.
                        broadcastLoadFail.putExtra(EXTRA_STATUS, status.name());
                        broadcastLoadFail.putExtra(EXTRA_FILE_NAME, fileName);
                        sendBroadcast(broadcastLoadFail);
                    } else {
                        Intent broadcastLoadOk = new Intent();

                        broadcastLoadOk.setAction(BROAD_PLAYLIST_LOADED);
                        broadcastLoadOk.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on a successful load, and the
                        // status stays at the FRESH value set by loadPlaylist.
                        currentPlaylist = fromFile;
                        broadcastLoadOk.putExtra(EXTRA_FILE_NAME, fileName);
                        sendBroadcast(broadcastLoadOk);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist resultPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static is copied to a local so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Each of the four ids defaults to 0 when missing, so callers must supply all
                    // of them for getStringArray to find the arrays.
                    int filesResId = workIntent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    int descriptnsResId = workIntent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID,
                            0);
                    String fileName = workIntent.getStringExtra(EXTRA_FILE_NAME);
                    // A null file name passes the empty-string test, so with the flag set
                    // savePlaylist is called, rejects the name, and reports ERROR_SAVING.
                    boolean pSaveAfterExpand = !"".equals(fileName) && workIntent.getBooleanExtra(
                            EXTRA_PLAYLIST_SAVE_AFTER_EXPAND, false);

                    // A cancel that came before this point returns before any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources playlistResources = getResources();

                        if (playlistResources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (expander != null) {
                                String[]
                                        files =
                                        playlistResources.getStringArray(filesResId),
                                        titles = playlistResources.getStringArray(titlesResId),
                                        descriptions =
                                                playlistResources.getStringArray(
                                                        descriptnsResId),
                                        types = playlistResources.getStringArray(trackTypesResId);

                                // Copies the source's metadata so the expanded playlist keeps its
                                // modes and owner.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                // Copies the source's modes and owner class name onto the expander
                                // before it builds the new playlist.
                                playlistExpander.expandMode = sourcePlaylist.expandMode;
                                playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;

                                // Runs synchronously on the worker thread; a cancel arriving
                                // meanwhile calls cancel() on this same expander object from
                                // onStartCommand.
                                resultPlaylist = playlistExpander.expand(files, titles, descriptions,
                                        types).build();
                            }
                        }
                    }
                    // expanding done | cancelled

                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        // EXPANDED is set and broadcast before the optional save, so listeners
                        // learn of the expansion even if the save then fails; the status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastExpandOk = new Intent();
                        broadcastExpandOk.setAction(BROAD_PLAYLIST_EXPANDED);
                        broadcastExpandOk.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        broadcastExpandOk.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        sendBroadcast(broadcastExpandOk);

                        if (pSaveAfterExpand) {
                            savePlaylist(resultPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist for valid input; for invalid input the
                // status ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns UNKNOWN when the key has never been written; otherwise valueOf maps the stored
     * name() string back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper callerContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences
                settings =
                callerContext.getSharedPreferences(
                        PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist without changing the persisted status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is handled here, before it is queued behind the running work
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Sets the flag that later checks in onHandleIntent and the expand branch read,
                // then marks the active loader and expander as cancelled.
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which also cancels anything still pending or
                // running.
                stopSelf();
            }
        }

        // Every intent, including a cancel, is passed on to IntentService, which queues it for
        // onHandleIntent; that method does nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
