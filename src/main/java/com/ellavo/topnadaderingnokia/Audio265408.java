package com.ellavo.topnadaderingnokia;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard screen that lists the tracks of a playlist and lets the user play
 * them or set them as ringtone, notification or alarm sound.
 */
public class Audio265408 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that brings the cache service's per-track records in line with which cached
     * files exist and with the player's state, then redraws the list only if some record changed.
     * The activity field is not set by a constructor and is dereferenced without a null check in
     * doInBackground, so it must be assigned before execute is called.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Owner whose playlist, services and RecyclerView the task reads and updates;
         * doInBackground reads activity.playlist and the service fields directly from the
         * background thread.
         */
        Audio265408 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Brings the cache states of the playlist items in line with the
         * cached files and the player state.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever a playable flag or cache state is written, and returned so
            // onPostExecute knows whether notifyDataSetChanged is needed; restarting a queued
            // download does not set it.
            boolean modified = false;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                // When this is false, every playable cache record of the playlist is marked not
                // playable below, whether or not its file still exists.
                final boolean retainAll = CachePolicy.isStorageAvailable();
                // When true, records left in the QUEUED state are downloaded again instead of
                // going through the PLAYING/STREAMING reset.
                final boolean preloadWaiting = CachePolicy.shouldResumeQueued();
                if (activity.audioService != null) {
                    // Only when the player holds this same playlist can its current item and play
                    // state be mapped onto rows of this list.
                    final boolean isThisPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist in the player, AudioItem.empty() stands in for the
                    // current item; the isThisPlaylist checks below keep any match against it from
                    // counting.
                    final AudioItem currentItem = (isThisPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // The loop checks isCancelled on each step so onStop, which cancels the task,
                    // ends the pass early instead of finishing the whole list.
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            // Computed once per item and used twice: to spare the current track
                            // from the STOPPED reset and to pick the track whose state is taken
                            // from the player.
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // Disable unavailable cache files
                                if (cacheItem.playable) {
                                    // A playable record is demoted when storage is unavailable or
                                    // when isCachedFile finds no file at the cache path, so the
                                    // list no longer offers a file that was deleted behind the
                                    // service's back.
                                    if ((!retainAll)
                                            || (!activity.isCachedFile(uri))) {
                                        activity.audioCacheService
                                                .setPlayable(uri, false);
                                        modified = true;
                                    }
                                }
                                final CacheItem.CacheState s = cacheItem.state;
                                // For example, with preloadWaiting true and a record in QUEUED,
                                // the download is requested again; live tracks and tracks that are
                                // not downloadable are left queued.
                                if ((preloadWaiting) && (s == CacheItem.CacheState.QUEUED)) {
                                    // Start preload again
                                    if ((item.isDownloadable()) && (!item.trackType.isLive())) {
                                        // Same arguments as the Download context action (group
                                        // 12), so the file is fetched without starting playback.
                                        activity.audioCacheService.download(
                                                item.uri, false, false);
                                    }
                                } else {
                                    // Clears stale states: if track 3 was left PLAYING and the
                                    // player has moved to track 4, or to another playlist, track 3
                                    // is set to STOPPED so its row stops showing as active.
                                    if (((s == CacheItem.CacheState.PLAYING)
                                            || (s == CacheItem.CacheState.STREAMING))
                                            && ((!isThisPlaylist)
                                            || (!isCurrentItem))) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }
                            // The current item's state is taken from the player: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED; a stopped player leaves the record as it was.
                            if ((isThisPlaylist)
                                    && (isCurrentItem)) {
                                // Update cache state based on player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player there is no current item or play state, so only the
                    // playable check on cached files is done.
                    final int count = activity.playlist.size();
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getItem(uri);
                                // Disable unavailable cache files
                                if (cacheItem.playable) {
                                    if ((!retainAll)
                                            || (!activity.isCachedFile(uri))) {
                                        activity.audioCacheService
                                                .setPlayable(uri, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    final AudioCacheService service = activity.audioCacheService;
                }
            }
            // Boxed so the untyped AsyncTask can pass the flag to onPostExecute.
            return new Boolean(modified);
        }

        /**
         * Refreshes the list if any cache state was changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing below do
            // not meet null.
            final Boolean modified = (Boolean) result;
            // isCancelled is checked again because onStop may cancel the task after the background
            // pass has finished; recyclerView is checked in case the list is gone.
            if ((!isCancelled())
                    && (modified)
                    && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public AudioCacheServiceReceiver() {
            super();
        }

        /**
         * Handles broadcasts from AudioCacheService.
         *
         * @param context the {@link Context}.
         * @param intent  the {@link Intent} containing the request.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives the player's broadcasts and reflects them on screen; every event is ignored unless
     * the player holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public AudioServiceReceiver() {
            super();
        }

        /**
         * Handles events from the media player.
         *
         * @param context the {@link Context}.
         * @param intent  the {@link Intent} containing the request.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // isPlayingThisPlaylist only compares playlists, so events also get through while the
            // player is paused or stopped on this playlist.
            if (isPlayingThisPlaylist()) {
                // Current playlist is playing
                if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra(
                            "com.ellavo.topnadaderingnokia.extra.STATE");
                    final int playerType = intent.getIntExtra(
                            "com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE",
                            0);
                    // recyclerView is set in onCreate, before onStart registers this receiver, so
                    // it is not checked for null here.
                    final RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek position extra defaults to 0 and is written both to the seek bar
                    // and, through TimeFormatter, to the current-time label.
                    if (seekBar != null) {
                        final int position =
                                intent.getIntExtra(
                                        "com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        // The time label is looked up lazily and kept in currentTimeView, the same
                        // way progressUpdater does it.
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(
                                    R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    TimeFormatter.format(position));
                        }
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                } else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                    // Player errors go to setStatusText, which also stores the message in
                    // statusText so it survives recreation.
                    final String errorMessage = intent.getStringExtra(
                            "com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public SetRingtoneReceiver() {
            super();
        }

        /**
         * Handles events from SetRingtoneService.
         *
         * @param context the {@link Context}.
         * @param intent  the {@link Intent} containing the request.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes results from Audio265408_PlaylistManager: a loaded or expanded playlist replaces the
     * shown one, a failed load starts an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Constructor.
         */
        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Handles events from the playlist manager.
         *
         * @param context the {@link Context}.
         * @param intent  the {@link Intent} containing the request.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, so the comparison is against the
                // old playlist: true when the player has no playlist or has this one, meaning the
                // player should take the new copy.
                boolean isLoadedFromService = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isLoadedFromService = true;
                }
                // The stored repeat and shuffle choices override whatever the loaded playlist
                // carried, so the user's setting survives reloads.
                final Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                // The manager hands its result over through a static field, not through the
                // intent; a null result leaves the current list untouched.
                final Playlist newPlaylist = Audio265408_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode =
                            defaultShuffleMode;
                    // Syncing first copies the player's current index and resume state into the
                    // new playlist, so the adapter updated next already marks the right row.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // Saved after a load but not after an expansion, since expandPlaylist asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (isLoadedFromService) {
                        audioService.setPlaylist(
                                playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Rebuild the playlist
                expandPlaylist();
            } else if ("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for a loaded playlist, except that no save is requested here.
                boolean isLoadedFromService = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isLoadedFromService = true;
                }
                final Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio265408_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.shuffleMode =
                            defaultShuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (isLoadedFromService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Ends the spinner that expandPlaylist started, whether or not a playlist came
                // back.
                stopRefreshSpinner();
            } else if ("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                final String statusName = intent.getStringExtra(
                        "com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    // Only an expansion error stops the spinner; other errors leave the screen as
                    // it is.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances and consulted by isParentReachable.
     */
    static private AndromoActivity.ReachabilityChecker reachabilityChecker
            = new AndromoActivity.ReachabilityChecker();

    static private boolean sEnabled = true;

    /** The bound player service. */
    private AudioService audioService;

    /** Must be instantiated in onStart() and unregistered in onStop(). */
    private AudioServiceReceiver audioServiceReceiver;

    /** Indicates if the cache service was successfully bound. */
    private boolean cacheServiceBound;

    /**
     * Set by cacheConnection when the cache service connects; uses below check it for null, and
     * the download and delete actions fall back to sending an intent to AudioCacheService when it
     * is missing.
     */
    private AudioCacheService audioCacheService;

    /** Must be instantiated in onStart() and unregistered in onStop(). */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Must be instantiated in onStart() and unregistered in onStop(). */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Cancelled in onStop(). */
    private CacheRefreshTask cacheCheckTask;

    /** Cleared when the cache service disconnects. */
    private CacheLoader cacheSyncTask;

    /**
     * Cleared in onStop; receivers and progressUpdater update it only while it is non-null.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily from R.id.time_current by the receiver and progressUpdater, and toggled by
     * blinkTimer.
     */
    private TextView currentTimeView;

    /** The track info dialog content. */
    private View trackInfoView;

    /** Saved in onSaveInstanceState(). */
    int trackInfoScrollY;

    /** Saved in onSaveInstanceState(). */
    boolean showingTrackInfo;

    /** Saved in onSaveInstanceState(). */
    String trackTitle;

    /** Saved in onSaveInstanceState(). */
    String trackAlbum;

    /** Saved in onSaveInstanceState(). */
    String trackArtist;

    /** Saved in onSaveInstanceState(). */
    String trackYear;

    /** Saved in onSaveInstanceState(). */
    String trackShoutcast;

    /** Saved in onSaveInstanceState(). */
    String trackDescription;

    /** The item whose track info is being retrieved. */
    AudioItem trackInfoItem;

    /**
     * Holds whichever track-info task is running (stream, asset or web); cancelled when the
     * progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /** The last stream address for which getting the track info failed. */
    volatile String lastErrorHtml;

    /**
     * True when the resource arrays describe a playlist that needs expanding; selects the manager
     * path in onCreate, onRestart and onStop, and is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next player connection or adapter update starts playback at track 0 and then
     * clears the flag.
     */
    private boolean pendingPlaylistSync;
    /**
     * -1 means not yet resolved; onCreate fills it from SiteUtils, and the share actions pass it
     * to SiteUtils.getSiteName.
     */
    int themeColor = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; for a configuration
     * change the order is onPause (false), onStop, onRetain (true), onDestroy, so onDestroy sees
     * true and leaves playback running.
     */
    private boolean configRetained;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) of the sound setting in progress, or
     * -1 for none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * List position of the track being set as a sound, or -1; it must survive the trip to the
     * system settings screen and the permission dialog.
     */
    private int pendingPermissionItem = -1;
    /**
     * Set in onCreate and used without null checks by playTrackAt and several click handlers.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to scroll to the saved position in updateAdapter and to read the first fully visible
     * row in saveListIndex.
     */
    protected LinearLayoutManager layoutManager;

    /** Set only if the Refresh action is shown. */
    private MenuItem refreshMenuItem;

    /** Starts the progress spinner once the Refresh action is ready. */
    private boolean progressPending;

    /** Indicates if a Refresh option should be placed on the action bar. */
    private boolean refreshNeeded;

    /** The active playlist. */
    private Playlist playlist;

    /** Cleared in onStop(). */
    private TextView trackTitleView;

    /** Allows player status to be restored from saved state. */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Used to show messages that don't need responses. Lazy-instantiated. */
    private Toast toast = null;

    private int lastSeekValue = -536870913;

    private int lastProgressValue = -536870913;

    /**
     * Only replaced when onToolbarSwatchReady reports a real color.
     */
    private int toolbarColor;

    /** Indicates if the player service is bound. */
    private boolean serviceBound = false;

    /** Tracks the state of a bind request. */
    private boolean serviceBindRequested = false;

    /** Current status of actions. */
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both the building of each context-menu entry and its handling in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the Share item is pinned to the action bar or removed from the options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped by blinkTimer on each tick to alternate the time label's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation recorded in onCreate; onPause compares against it to tell a rotation from the user
     * leaving.
     */
    private int initialRotation = -1;
    /**
     * Reconciles this screen's playlist with whatever the player service already holds when the
     * binding completes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established, with
         * the {@link android.os.IBinder} of the communication channel to the
         * Service.
         *
         * @param className the component name of the service that has been connected
         * @param service   the IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The binder is expected to be a ServiceBinder holding a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Nothing is reconciled if the playlist has not been built or loaded yet; the playlist
            // receiver syncs it later.
            if ((playlist != null)
                    && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                // An empty player takes this playlist with autoplay off, so binding alone never
                // starts sound.
                if ((serviceList == null)
                        || (serviceList.size() == 0)) {
                    // No playlist loaded
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else {
                    // When the player already holds the same playlist, its instance replaces ours
                    // so the current index and state are shared with the player rather than
                    // duplicated.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the player's copy of this playlist
                        playlist = serviceList;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    } else {
                        // Another playlist is loaded
                    }
                }
                // A sync requested before the binding existed is carried out now, starting at
                // track 0.
                if (pendingPlaylistSync) {
                    playTrackAt(0);
                    pendingPlaylistSync = false;
                }
            }
        }

        /**
         * Called when a connection to the Service has been lost.
         *
         * @param className the component name of the service whose connection
         *                  has been lost
         */
        @Override
        public final void onServiceDisconnected(
                final ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Called when a connection to the Service has been established, with
         * the {@link android.os.IBinder} of the communication channel to the
         * Service.
         *
         * @param className the component name of the service that has been connected
         * @param service   the IBinder of the Service's communication channel
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Passes the file name of this screen's cache data to the service as soon as it
            // connects.
            audioCacheService.queueFile("Audio265408_cache.dat");
        }

        /**
         * Called when a connection to the Service has been lost.
         *
         * @param className the component name of the service whose connection
         *                  has been lost
         */
        @Override
        public final void onServiceDisconnected(
                final ComponentName className) {
            cacheServiceBound = false;
            // The loader depends on the connected service, so it is dropped with it.
            cacheSyncTask = null;
        }

    };

    /** Toggles the visibility of the current time display. */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {

                @Override
                public final void run() {
                    // With blinkVisible false the first tick hides the label and the next one
                    // shows it again, giving a blink every two ticks.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }

            });

    /** Moves the progress bar while the player is playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the player position, writes it to the seek bar and time label, and reposts
            // itself every 1000 ms while the player is playing; once playback stops, no further
            // posting happens until something posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    final int newProgress = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the bar gets -1
                    // and the label shows "0:00" instead of a formatted time.
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(
                                    TimeFormatter.format(newProgress));
                        }
                    } else {
                        // Restore default progress and time
                        seekBar.setProgress(newProgress);
                        if (currentTimeView == null) {
                            currentTimeView =
                                    (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores the toolbar color once it is known.
     *
     * @param toolbarColor the toolbar color, or -1 if none.
     * @param ignored      unused.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor,
                                        final int ignored) {
        // -1 means no color, which keeps the previously stored value.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    /**
     * Returns the subclass name for purposes of analytics tracking.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Returns the title for purposes of analytics tracking.
     *
     * @return the title for purposes of analytics tracking.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265408_activity_title);
    }

    /**
     * Plays the track that was clicked in the list.
     *
     * @param position the list position.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a list item.
     *
     * @param menu     the context menu.
     * @param position the list position.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
                                              final int position) {
        // Each entry's item id carries the list position and its group id the action (1 ringtone,
        // 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back.
        if ((playlist != null)
                && (playlist.isValidIndex(position))) {
            // Valid position
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Valid item
                menu.setHeaderTitle(item.title);
            } else {
                // Fall back to default title
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without telephony, matching the refusal
            // in setAsSound.
            if ((ringtoneMenuEnabled)
                    && (hasTelephony())) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Indicates if this Activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the parent class names for ActionBar purposes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the activity content.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Indicates if the parent activity can be reached.
     *
     * @return true if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Indicates this activity should handle a custom window color.
     *
     * @return true if this activity should handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Indicates if this Activity should have a Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission; the result code is not
        // consulted, canWriteSettings decides, and on success the stored choice continues to the
        // storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingPermissionItem != -1)) {
                    checkStoragePermission(pendingPermissionRequest,
                            pendingPermissionItem);
                }
            } else {
                // Without the grant the pending choice is dropped, so nothing is set.
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons.
     *
     * @param view the View object representing the component that triggered the
     *             event.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the player before starting it, at the playlist's current
            // index or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    final Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX",
                            (playlist != null)
                                    ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE",
                            1);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the player holds this playlist the player rewinds; otherwise only the local
                // selection moves back and the list is redrawn, without starting sound.
                if (isPlayingThisPlaylist()) {
                    // Current playlist is playing
                    final Intent intent = new Intent(
                            audioService.getRewindAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as Previous: the player skips, or the local selection advances with
                // reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    // Current playlist is playing
                    final Intent intent = new Intent(
                            audioService.getSkipAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each change confirmed by
                // a toast from setRepeatMode.
                final Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Responds to selection of an item from the context menu.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;

        // The item id is the list position stored by onCreateItemContextMenu; -1 means the item
        // does not belong to a row and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            // Menu item applies to playlist position

            handled = true;

            final int groupId = item.getGroupId();
            switch (groupId) {
                // The sound groups share one order: the write-settings grant first
                // (requestWriteSettingsPermission opens the system screen), then
                // checkStoragePermission, which may set the sound immediately.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares a text for the chosen row; with no playlist or no item at that row a
                // toast is shown and no intent is sent.
                case 4: {// Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = formatTrackTitle(audioItem);
                                // An empty formatted title falls back to the listening-to string
                                // with the site name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            SiteUtils.getSiteName(Audio265408.this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Only stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem info = playlist.getItem(position);
                        if (info != null) {
                            final boolean isLiveStream = info.trackType.isLive();
                            trackInfoItem = info;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play; live tracks and non-downloadable items are skipped, and
                // without a bound cache service the same request goes as a DOWNLOAD intent with
                // FROM_URI and AUTOPLAY true.
                case 11: // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && (!audioItem.trackType.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false, true);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY",
                                            true);
                                    this.startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Same as group 11 but with autoplay off, in both the bound and the intent path.
                case 12: // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()
                                    && (!audioItem.trackType.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false, false);
                                } else {
                                    final Intent intent = new Intent(
                                            "com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY",
                                            false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service and has no intent fallback.
                    if ((playlist != null)
                            && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track at the row's position.
                case 14:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the player holds this playlist and the row is its current
                // track; other rows do nothing.
                case 16: // Pause
                    if ((audioService != null)
                            && (playlist != null)) {
                        final boolean match = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (match) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Same match rule as Pause, then sends the player's stop action.
                case 17: // Stop
                    if ((audioService != null)
                            && (playlist != null)) {
                        final boolean match = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (match) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the stored play position to 0; for the current track the player's state
                // is also reset, and the list is redrawn only if something was reset, e.g. a
                // non-current row with no cache service changes nothing.
                case 18:
                    if ((audioService != null)
                            && (playlist != null)) {
                        final boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        boolean deleteFlag = false;
                        if (currentTrack) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetState();
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                            }
                            deleteFlag = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(position), 0);
                                deleteFlag = true;
                            }
                        }
                        if (deleteFlag) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, through the bound service or through a DELETE intent
                // with the track's URI.
                case 19: // Delete from cache
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.ellavo.topnadaderingnokia.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores the saved state and loads the playlist.
     *
     * @param icicle a Bundle containing saved state information.
     */
    @Override
    public void onCreate(final Bundle icicle) {
        super.onCreate(icicle); // Restore widget & data states

        setToolbarTitle(R.string.Audio265408_activity_title);

        // The list and its layout manager must exist before any path below calls updateAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor may already be set by the superclass during super.onCreate, so it is only
        // resolved when still -1.
        if (themeColor == -1) {
            themeColor = SiteUtils.getThemeColor(this);
        }

        boolean forceRefresh = false;
        // Restores the track-info dialog state, the status text and the refresh-action flags
        // written by onSaveInstanceState.
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastErrorHtml = icicle.getString("LastBad7Html");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation is resumed, and this also forces the
            // playlist to be reloaded rather than taken from a recent file.
            if (trackInfoItem != null) {
                forceRefresh = true;
            }
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
                // Restored text is also put back on the title view through setStatusText.
                setStatusText(statusText);
            }
            progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Any restored sync request is dropped so recreation does not restart track 0.
        pendingPlaylistSync = false;
        // Only when the manager is idle is a new load or build started; otherwise its running work
        // will report through the playlist receiver.
        if (!Audio265408_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio265408.this,
                    R.array.Audio265408_track_types,
                    R.array.Audio265408_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the playlist file, possibly triggering expansion
                loadPlaylist((forceRefresh || showingTrackInfo)
                        ? 0
                        : 86400000L);
            } else {
                // Build the playlist from the resources
                final Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(
                                Audio265408.this);
                // Same id as in expandPlaylist, so playlists built either way count as the same
                // one.
                expander.id = "Audio265408/playlist_747826_417767_265408";
                final Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        Audio265408.this,
                        R.array.Audio265408_track_files,
                        R.array.Audio265408_track_titles,
                        R.array.Audio265408_track_descriptions,
                        R.array.Audio265408_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = Audio265408.this.getClass().getName();
                // A resource-only playlist is built synchronously and shown at once, without the
                // manager.
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, a fresh start computes the flags itself; after recreation
            // the restored values are kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio265408.this,
                        R.array.Audio265408_track_types,
                        R.array.Audio265408_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running keeps its spinner across recreation.
            if (Audio265408_PlaylistManager.isExpanding(this)) {
                // Already expanding: show the progress spinner
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.show(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Kept for onPause's rotation test.
            initialRotation = display.getRotation();
        }
    }

    /**
     * Creates the track info dialog and the progress dialog shown while the
     * track info is retrieved.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result = null;

        switch (id) {
            // Dialog 2 shows the track info; its view is kept in trackInfoView so onPrepareDialog
            // can fill it and onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                result = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialog,
                                    final int button) {
                                // Closing the dialog either way clears showingTrackInfo, so
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Dialog 3 is the spinner shown while track info is fetched; onPrepareDialog starts
            // the fetch.
            case 3:
                final ProgressDialog spinner =
                        new ProgressDialog(this);
                spinner.setMessage(getString(
                        R.string.getting_track_info));
                spinner.setIndeterminate(true);
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(
                            final DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                result = spinner;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Inflates the <i>soundboard_list_options_menu</i> menu resource and
     * adjusts the Share and Refresh items.
     *
     * @param menu the Menu in which to insert items.
     * @return the result of the superclass.
     * @see #onPrepareOptionsMenu(Menu)
     * @see #onOptionsItemSelected
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share item is pinned to the action bar with a share icon when enabled, otherwise
        // removed from the menu.
        if (shareActionEnabled) {
            // Add Share icon
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only an expandable playlist keeps the Refresh item; a spinner requested before the menu
        // existed starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to the base activity's own variant with false as the
        // last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops playback unless the activity is being recreated, and cancels the
     * track info task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy(); // Always call the superclass

        // Playback stops only when the activity is really going away; during a configuration
        // change configRetained is true and the sound continues.
        if (audioService != null) {
            if (!configRetained) {
                if (audioService.isPlaying()) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else {
                // Reconfiguring, keep playing
            }
        }

        // The task's listener would update this activity, so it is cancelled and the item dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

    }

    /**
     * Handles user selections from the Options Menu.
     *
     * @param item the most recently selected MenuItem.
     * @return true if the MenuItem was handled here.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // The visible position is saved first so updateAdapter can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save the current list position
                saveListIndex();
                // Expand the playlist from the resources
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat mode options
            case R.id.repeat_mode_off:
                // Menu choices set the repeat mode without a toast, because they pass null as the
                // status text.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle mode options
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Content actions
            case R.id.share:
                // While the player is active the share text is its now-playing text (unless it
                // equals the no-track string) plus the current item's URI when shouldShareUri
                // allows; otherwise the playlist's current item is formatted; an empty result
                // falls back to the site name.
                String text = "";
                if ((audioService != null)
                        && (audioService.isActive())) {
                    // Use "Now playing" from service
                    String title = audioService.getNowPlayingText();
                    if ((title != null)
                            && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentAudioItem =
                            audioService.getCurrentItem();
                    if ((currentAudioItem != null)
                            && (currentAudioItem.shouldShareUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentAudioItem.uri;
                    }
                } else {
                    if ((playlist != null)
                            && (playlist.getCurrentIndex() != -1)) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        text = formatTrackTitle(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            SiteUtils.getSiteName(Audio265408.this, themeColor));
                }
                final Intent intent =
                        new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Unhandled items, including the shuffle choices, go to the superclass.
        return handled
                ? handled
                : super.onOptionsItemSelected(item);
    }

    /**
     * Stops playback unless the screen is rotating, and saves the list
     * position.
     *
     * @see android.app.Activity#onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A playing player is stopped when the rotation still equals the one from onCreate:
        // created at ROTATION_0 and paused at ROTATION_90 keeps playing, paused at ROTATION_0
        // stops.
        if (audioService != null) {
            if (audioService.isPlaying()) {
                // Get the screen rotation
                final Display display = ((WindowManager)
                        getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (display != null) {
                    final int rotation = display.getRotation();
                    if (initialRotation == rotation) {
                        // Halt audio (only if screen isn't rotating)
                        final Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
            }
        }

        // Saves the first fully visible row so updateAdapter can scroll back to it.
        saveListIndex();

        // Cleared here because a configuration change calls onRetainCustomNonConfigurationInstance
        // after this, setting it again before onDestroy.
        configRetained = false;
    }

    /**
     * Fills the track info dialog, or starts retrieving the track info.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fields are filled only while showingTrackInfo is set, from the trackTitle to
                // trackDescription fields written by the track-info callbacks or restored from
                // saved state.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView field = null;
                        View heading = null;
                        TextView text = null;
                        View separator = null;

                        // Title
                        field = (TextView) trackInfoView
                                .findViewById(R.id.title_text);
                        // A missing or empty title shows the no-title string rather than a blank
                        // line.
                        if (field != null) {
                            if ((trackTitle != null)
                                    && (trackTitle.length() > 0)) {
                                field.setText(trackTitle);
                            } else {
                                field.setText(getString(
                                        R.string.track_has_no_title));
                            }
                        }
                        // Artist
                        heading = trackInfoView
                                .findViewById(R.id.artist_heading);
                        separator = trackInfoView
                                .findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.artist_text);
                        // Each optional section (artist, album, year, stream statistics,
                        // description) shows its heading, line and text only when the value is
                        // non-empty and is hidden with GONE otherwise.
                        if ((trackArtist != null)
                                && (trackArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        // Album
                        heading = trackInfoView
                                .findViewById(R.id.album_heading);
                        separator = trackInfoView
                                .findViewById(R.id.album_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.album_text);
                        if ((trackAlbum != null)
                                && (trackAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        // Year
                        heading = trackInfoView
                                .findViewById(R.id.year_heading);
                        separator = trackInfoView
                                .findViewById(R.id.year_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.year_text);
                        if ((trackYear != null)
                                && (trackYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        // Shoutcast
                        heading = trackInfoView
                                .findViewById(R.id.shoutcast_heading);
                        separator = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.shoutcast_text);
                        if ((trackShoutcast != null)
                                && (trackShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                        // Description
                        heading = trackInfoView
                                .findViewById(R.id.description_heading);
                        separator = trackInfoView
                                .findViewById(R.id.description_line);
                        text = (TextView) trackInfoView
                                .findViewById(R.id.description_text);
                        if ((trackDescription != null)
                                && (trackDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (text != null) {
                                text.setText(trackDescription);
                                text.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog has been laid out and the scroll range is
                                // known.
                                final ScrollView scrollView = (ScrollView)
                                        trackInfoView
                                                .findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final Runnable r =
                                            new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0,
                                                            trackInfoScrollY);
                                                }
                                            };
                                    scrollView.post(r);
                                }

                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Dialog 3 starts one of three fetches for trackInfoItem: stream metadata for live
                // tracks, tags from an asset file, or tags from the web.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    final boolean isLiveStream = item.trackType.isLive();
                    if (isLiveStream) {
                        // Get the stream metadata, unless it failed before for this address
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            final RemoteTrackInfoTask2.RemoteTrackInfoListener listener
                                    = new RemoteTrackInfoTask2.RemoteTrackInfoListener() {

                                @Override
                                public final void onTrackInfo(final TrackInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(final String htmlContent,
                                                          final int error) {
                                    // Only error codes -3 and -1 store the reported content in
                                    // lastErrorHtml, which isNewBadHtml compares against later.
                                    switch (error) {
                                        case -3:
                                        case -1:
                                            lastErrorHtml = htmlContent;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                            };
                            final RemoteTrackInfoTask2 theTask
                                    = new RemoteTrackInfoTask2(listener);
                            trackInfoTask = theTask;
                            // The task is kept in trackInfoTask so cancelling the spinner or
                            // onDestroy can stop it.
                            theTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                            break;
                        }
                    } else {
                        trackInfoItem = item;
                        // Read the tags of the file
                        final RemoteTrackInfoListener listener
                                = new RemoteTrackInfoListener() {

                            @Override
                            public final void onRemoteTrackInfo(final RemoteTrackInfo data) {
                                // Runs after the tag read: replaces the spinner with dialog 2,
                                // with empty tag fields when no data came back.
                                removeDialog(3);
                                trackInfoItem = null;
                                trackTitle = item.title;
                                if (data != null) {
                                    trackArtist = data.artist;
                                    trackAlbum = data.album;
                                    trackYear = data.year;
                                } else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                trackInfoTask = null;

                                showDialog(2);
                            }
                        };
                        // Asset tracks are opened through the AssetManager, prefixed with the
                        // playlist folder when one is set; e.g. folder "sounds" and uri "a.mp3"
                        // open "sounds/a.mp3".
                        if (item.isAsset()) {
                            // From assets
                            final AssetTrackInfoTask theTask
                                    = new AssetTrackInfoTask(listener);
                            trackInfoTask = theTask;
                            try {
                                String fileUri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null)
                                        && (!"".equals(folder))) {
                                    fileUri = folder
                                            + "/" + fileUri;
                                }
                                final AssetFileDescriptor fd
                                        = getAssets().openFd(fileUri);
                                theTask.execute(
                                        new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                // An unopenable asset still gets its dialog: the posted runnable
                                // shows the title and description with empty tag fields.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {

                                        /**
                                         * Shows the track info without tags.
                                         */
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoItem = null;
                                            trackInfoTask = null;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(2);
                                        }

                                    });
                                }
                            }
                        } else {
                            // From web
                            final RemoteTrackInfoTask theTask
                                    = new RemoteTrackInfoTask(listener);
                            trackInfoTask = theTask;
                            theTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to describe, the spinner is removed and a toast reports that no
                    // info is available.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {

                            /**
                             * Reports that no track info is available.
                             */
                            @Override
                            public final void run() {
                                removeDialog(3);
                                Toast.makeText(Audio265408.this,
                                        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the current repeat mode in the repeat submenu.
     *
     * @see android.app.Activity#onPrepareOptionsMenu(Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Defaults to the Off item; ALL_TRACKS and ONE_TRACK select the All and Single items.
        int resId = R.id.repeat_mode_off;

        final MenuItem repeatMenu =
                menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subMenu =
                    repeatMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                final MenuItem selectedItem =
                        subMenu.findItem(resId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues setting the sound once the storage permission is granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Codes 1, 2 and 3 are the ones checkStoragePermission passes to requestPermissions; a
        // grant continues with the position saved in pendingPermissionItem.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Forward results to base class
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, granted or not, so a later grant
        // cannot reuse it.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Reloads or re-expands the playlist depending on the playlist manager's
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status re-expands, SAVED
        // reloads a file up to 24 hours old, and other states leave the list as it is.
        if (playlistExpandable) {
            AdBanner.refresh();
            final PlaylistStatus status
                    = Audio265408_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Remembers that the activity is being recreated.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming onDestroy as part of a configuration change so playback is not stopped.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and the action state.
     *
     * @param outState Bundle in which to place the saved state.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved so onCreate can restart it and force a playlist reload.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only saved while the dialog is shown; otherwise onCreate restores
        // 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle",
                trackTitle);
        outState.putString("TrackInfoAlbum",
                trackAlbum);
        outState.putString("TrackInfoArtist",
                trackArtist);
        outState.putString("TrackInfoYear",
                trackYear);
        outState.putString("TrackInfoShoutcast",
                trackShoutcast);
        outState.putString("TrackInfoDescription",
                trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference takes effect when the screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested keeps a second onStart from binding again while the first request
        // is still pending.
        if ((!serviceBound)
                && (!serviceBindRequested)) {
            serviceBindRequested = true;
            // Bind to the player service, creating it if necessary.
            final Intent intent = new Intent(
                    "com.ellavo.topnadaderingnokia.soundboard.action.START",
                    null,
                    this,
                    SoundboardService.class);

            // The same player type extra the Play button sends.
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE",
                    1);

            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the audio player
        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when absent; onStop unregisters them and
            // sets them to null, so each start registers exactly one of each.
            final IntentFilter filter = new IntentFilter(
                    "com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            filter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Listen for SetRingtoneService broadcasts
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listen for playlist manager events
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    /**
     * Saves the playlist, unbinds the player service and unregisters the
     * broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expanded playlist contents
        if ((playlistExpandable)
                && (!Audio265408_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancelling stops the cache pass before the activity it writes into is torn down.
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // A pending bind request is also unbound, since bindService registered the connection even
        // before it completed.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner; an expansion still running restarts it after recreation through
        // isExpanding in onCreate.
        stopRefreshSpinner();

    }

    /**
     * Stops playback when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Stops playback when the user leaves, unless a configuration change is under way.
        if (audioService != null) {
            if ((!configRetained)
                    && (audioService.isPlaying())) {
                final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
    }

    /**
     * Builds share text as the title followed by non-empty artist, album and year in brackets,
     * plus the URI when shouldShareUri allows, then wraps it in the listening-to string. Title T,
     * artist A, album B, year Y gives "T (A, B, Y)"; with no artist "T (B, Y)"; with only a year
     * "T (Y)"; with no title the URI alone.
     */
    private String formatTrackTitle(final AudioItem item) {
        String result = "";
        if (item != null) {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            if ((title != null)
                    && (title.length() > 0)) {
                final boolean showArtist = ((artist != null) && (artist.length() > 0));
                final boolean showAlbum = ((album != null) && (album.length() > 0));
                final boolean showYear = ((year != null) && (year.length() > 0));
                result = title;
                if ((showArtist)
                        || (showAlbum)
                        || (showYear)) {
                    result += " (";
                    if (showArtist) {
                        result += artist;
                        if (showAlbum) {
                            result += ", " + album;
                        }
                        if (showYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (showAlbum) {
                            result += album;
                            if (showYear) {
                                result += ", " + year;
                            }
                        } else {
                            if (showYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if ((title == null)
                    || (title.length() == 0)) {
                if ((item.uri != null)
                        && (item.uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs after the write-settings grant: stores the choice, then either asks for storage
     * permission (after a rationale dialog when the system suggests one) or, when already granted,
     * sets the sound right away and clears the pending choice.
     */
    private void checkStoragePermission(
            final int permissionRequestCode,
            final int item) {
        pendingPermissionRequest = permissionRequestCode;
        pendingPermissionItem = item;
        if (ContextCompat.checkSelfPermission(Audio265408.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio265408.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    final DialogInterface dialogInterface,
                                    final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is reused as the permission request
                                        // code, so onRequestPermissionsResult maps it back to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio265408.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale dialog drops the
                                        // choice, so a later result cannot set a sound.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    final DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Audio265408.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        permissionRequestCode);
            }
        } else {
            // Continue setting the sound
            switch (permissionRequestCode) {
                // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                case 1:
                    setAsSound(item,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(item,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(item,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, accepting one no older than
     * maxAgeMillis; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter
     * causing an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // Load the playlist, generating it if needed
        final Intent intent = new Intent(
                "com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.action.LOAD",
                null,
                Audio265408.this,
                Audio265408_PlaylistManager.class);
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME",
                "Audio265408_playlist.json");
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the stream-metadata task's callback; the task fields are cleared at once and the
     * dialog work is posted to the main thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final TrackInfo content) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                /**
                 * Fills in the track info and shows the dialog. This is run
                 * in the interface's thread context.
                 */
                @Override
                public final void run() {
                    removeDialog(3);
                    if ((content == null)
                            || (content == TrackInfo.empty())) {
                        // The song title reported by the stream, when non-empty, is appended to
                        // the track title after a blank line.
                        trackTitle = item.title;
                    } else {
                        final String crlf = System
                                .getProperty("line.separator");
                        if (content.getSongTitle().length() > 0) {
                            trackTitle = item.title + crlf
                                    + crlf + content.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                    }
                    if ((content == null)
                            || (content == TrackInfo.empty())) {
                        trackShoutcast = "";
                    } else {
                        // Generate a multiline section from the TrackInfo
                        final String crlf = System
                                .getProperty("line.separator");
                        {
                            // A non-zero status shows the online string; the lines after it give
                            // current and unique listeners, peak, maximum and bitrate, each on its
                            // own line.
                            trackShoutcast = (content.status != 0)
                                    ? getString(R.string.metadata_status_online)
                                    : getString(R.string.metadata_status_offline);
                            trackShoutcast += crlf + getString(
                                    R.string.metadata_current_listeners,
                                    content.currentListeners,
                                    content.uniqueListeners);
                            trackShoutcast += crlf
                                    + getString(
                                    R.string.metadata_peak_listeners,
                                    content.peakListeners);
                            trackShoutcast += crlf
                                    + getString(
                                    R.string.metadata_max_listeners,
                                    content.maxListeners);
                            trackShoutcast += crlf
                                    + getString(R.string.metadata_bitrate,
                                    content.bitrate);
                        }
                    }
                    // Stream info has no artist, album or year, so those sections are hidden in
                    // dialog 2.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewBadHtml(
                            item.uri);
                }

            });
        }
    }

    /**
     * Hands a loaded playlist to the player service, keeping the player's
     * track selection if it plays the same playlist.
     *
     * @param newPlaylist the loaded playlist.
     */
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        // Hands a newly loaded playlist to the player. If the player holds a different playlist
        // nothing is changed; if it holds another copy of this one, the new copy takes the
        // player's current index and resume state first.
        if ((audioService != null)
                && (newPlaylist != null)) {
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // equals against the field playlist, which is already the new playlist when called
                // from the receiver; index resolution runs only when the player holds some other
                // instance.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // A different playlist is playing
                        return;
                    }
                    // Prefer the player's index if valid and matching
                    int playerTrackIndex = serviceList.getCurrentIndex();
                    if ((playerTrackIndex == -1)
                            || (!AudioItem.areSame(serviceList.getItem(
                            playerTrackIndex),
                            audioService.getCurrentItem()))) {
                        // Find index from the current item
                        final AudioItem audioItem =
                                audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Otherwise the current item is searched in the new playlist, first as
                            // an item and then by URI; if both miss the index stays -1 and is not
                            // applied.
                            playerTrackIndex = newPlaylist.indexOf(audioItem);
                            if (playerTrackIndex == -1) {
                                playerTrackIndex = newPlaylist
                                        .indexOfUri(audioItem.uri);
                            }
                        } else {
                            playerTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playerTrackIndex)) {
                        newPlaylist.setCurrentIndex(playerTrackIndex);
                    }
                }
                // Resume state is copied whenever the player has a playlist and this code gets
                // here, including when the lists are equal.
                newPlaylist.resumeState =
                        audioService.getResumeState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Applies the mode to the player and the playlist and stores its name under REPEAT_MODE, which
     * getRepeatMode reads; a non-empty status text is shown in a toast reused across calls so
     * messages replace each other instead of queuing.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode repeatMode,
            final String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(
                    repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the pref
        final SharedPreferences prefs = getSharedPreferences(
                "com.ellavo.topnadaderingnokia.SoundBoardActivity",
                0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if ((statusText != null)
                && (statusText.length() > 0)) {
            if ((statusText != null)
                    && (statusText.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by whichButton; a back-press goes
     * to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener confirmClickListener,
                                   final DialogInterface.OnCancelListener cancelClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmClickListener)
                .setNegativeButton(android.R.string.cancel, confirmClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    /**
     * Indicates if the cached file of the given address exists.
     *
     * @param uri the address of the audio file.
     * @return true if the cached file exists.
     */
    private boolean isCachedFile(final String uri) {
        // True only with a bound cache service, a non-empty URI and an existing file at the
        // service's path for it.
        return (audioCacheService != null)
                && (uri != null)
                && (uri.length() > 0)
                && (new File(audioCacheService.getPath(uri)).exists());
    }

    /**
     * Checks if the address differs from the last one for which getting the
     * track info failed.
     *
     * @param uri the stream address.
     * @return true if the address is not the last failed one.
     */
    private boolean isNewBadHtml(final String uri) {
        // A null address counts as not new, so no stream fetch starts for it.
        return (uri != null)
                && (!uri.equals(lastErrorHtml));
    }

    /**
     * Asks the user to allow this app to modify the system settings.
     *
     * @param permissionRequestCode the pending request.
     * @param item                  the list position.
     */
    private void requestWriteSettingsPermission(
            final int permissionRequestCode,
            final int item) {
        // Stored before the dialog so onActivityResult can continue with this choice after the
        // settings screen.
        pendingPermissionRequest = permissionRequestCode;
        pendingPermissionItem = item;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            final DialogInterface dialogInterface,
                            final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // 50 is matched in onActivityResult, which rechecks the grant when
                                // the settings screen returns.
                                int requestCode = 50;
                                final Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                                Audio265408.this.startActivityForResult(intent, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            final DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Sets the status text.
     *
     * @param content the status text.
     */
    private void setStatusText(
            final String content) {
        // Stored first so onSaveInstanceState keeps the text even when the title view is not
        // found.
        statusText = content;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Selects the position in the playlist, then starts the player at that index if the adapter
     * has an item there and the player is bound; with no player only the selection changes.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null)
                ? (AudioItem) adapter.getItem(position)
                : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
                // Start at the given position in the playlist
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Audio265408.this,
                        audioService.getClass());
                intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view is looked up again on the next status update.
                trackTitleView = null;
                // Binding with the same play intent covers a player whose binding was dropped;
                // serviceBindRequested makes onStop unbind it.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Refuses when external storage is not mounted, when the track is a live stream, or when a
     * ringtone is asked for on a device without telephony; otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int position,
                            final int settingsType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage mounted; continue
            final AudioItem info = (playlist != null)
                    ? ((playlist.isValidIndex(position))
                    ? playlist.getItem(position)
                    : null)
                    : null;
            if (info != null) {
                if (info.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(settingsType)),
                            Toast.LENGTH_LONG).show();
                } else if ((!hasTelephony())
                        && (settingsType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", info);
                    // playlist is non-null here, because info is only non-null when the playlist
                    // exists and the position is valid.
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE",
                            settingsType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available; notify user and do nothing else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(settingsType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the sound actions are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Gives "soundboard_event".
     */
    private static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Starts a full expansion by the manager service from the resource arrays; a playlist with
     * this screen's id and modes is placed in the manager first, the manager saves the result, and
     * PLAYLIST_EXPANDED delivers it to the receiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio265408_PlaylistManager.class);
        final Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio265408/playlist_747826_417767_265408";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The manager reads the playlist from this static hand-over, as with savePlaylist.
        Audio265408_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265408_track_files);
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265408_track_titles);
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265408_track_descriptions);
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265408_track_types);
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME",
                "Audio265408_playlist.json");
        intent.putExtra(
                "com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        // Show a spinner in the action bar
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and only swaps the playlist later, so the list keeps its
     * adapter across reloads; then scrolls to the saved row and carries out a pending sync.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                final PlaylistAdapter theAdapter =
                        new PlaylistAdapter(
                                this,
                                this,
                                Audio265408.this,
                                playlist,
                                R.layout.audio_list_row_audio265408);
                recyclerView.setAdapter(theAdapter);
            } else {
                final PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                // Reads the row stored by saveListIndex, defaulting to the top.
                final int trackIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(trackIndex);
                }
            }
            if ((pendingPlaylistSync)
                    && (playlist != null)
                    && (audioService != null)) {
                final boolean isThisPlaylist
                        = playlist.isSamePlaylist(audioService.getPlaylist());
                // A pending sync starts track 0 only when the player is stopped, or paused on a
                // different playlist; a player paused on this playlist is left alone.
                if ((audioService.isStopped())
                        || ((audioService.isPaused())
                        && (!isThisPlaylist))) {
                    // Start this list at the beginning
                    playTrackAt(0);
                }
                pendingPlaylistSync = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. Playlist.RepeatMode.valueOf throws for
     * an unknown name and never returns null, so the fallbacks below apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getSharedPreferences(
                "com.ellavo.topnadaderingnokia.SoundBoardActivity",
                0);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row; -1, as for an empty list or a row cut at the top,
     * becomes 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (trackIndex == -1) {
                trackIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", trackIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Indicates if this app may modify the system settings.
     *
     * @return true if this app may modify the system settings.
     */
    private boolean canWriteSettings() {
        // Before API 23 no grant exists, so settings count as writable.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Indicates if the device has telephony.
     *
     * @return true unless the device reports no phone type.
     */
    private boolean hasTelephony() {
        // Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE.
        boolean result = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if ((telephonyManager != null)
                && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            result = false;
        }
        return result;
    }

    /**
     * Expands the Refresh action as a spinner; if the menu is not built yet, progressPending makes
     * onCreateOptionsMenu start it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Will start from onCreateOptionsMenu
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending so a menu built later does not start a spinner that was already
     * stopped.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist goes to the manager through its static field, and the intent only names the
     * file it is saved to.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ellavo.topnadaderingnokia.Audio265408.PlaylistManager.action.SAVE",
                null,
                Audio265408.this,
                Audio265408_PlaylistManager.class);
        final String playlistUri = "Audio265408_playlist.json";
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", playlistUri);
        Audio265408_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

}
