/*
 * Shows a soundboard playlist in a RecyclerView, plays tracks through a bound audio service, and
 * offers per-row actions: setting a sound, sharing, caching and track info. Expandable playlists
 * come from the playlist manager service, and PlaylistManagerReceiver turns its broadcasts into a
 * new playlist field that is handed to the service. A sound-setting request passes a
 * write-settings check and then a storage permission check, carrying its menu group and row in
 * pendingType and pendingIndex. onStart binds the service and registers receivers, onStop undoes
 * both, and playback stops when the screen is left other than by a configuration change.
 */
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
import android.graphics.Color;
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

public class Audio265404 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStart = true;
    /**
     * The values 1 to 3 do two jobs: they are context menu group ids, and they are the permission
     * request codes that handleStoragePermission passes on and onRequestPermissionsResult switches
     * on, so they must stay distinct from each other and from PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_PLAY = 14;
    private static final int MENU_SELECT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_DELETE_CACHED = 19;
    private static final int MENU_FILE_INFO = 6;
    /**
     * Dialog ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog; the
     * progress dialog's id starts a track info fetch each time it is prepared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult only reacts to this code.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Sent to the playlist manager as MAX_AGE_MILLISECS by loadPlaylist from onCreate and
     * onRestart; onCreate passes 0 instead while track info is pending.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L; // one day
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so each pair must keep
     * using the same constant.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_CURRENT_INFO = "GettingTrackInfo";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key in the shared preferences file named after SoundBoardActivity; setRepeatMode stores the
     * RepeatMode name here and getRepeatMode parses it back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Key in the activity's own preferences holding the first fully visible row, written by
     * saveListPosition and read by refreshList to restore the scroll.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
    /**
     * Set in onServiceConnected and cleared in onDestroy, so it is null before the bind completes;
     * every use in this class checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; CacheSyncTask, isCachedFile and the download and delete
     * menu actions fall back to other paths or skip work while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheCheckTask;
    /**
     * Inflated in onCreateDialog for the track info dialog and read by onPrepareDialog to fill it
     * and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info description, reset to 0 whenever new info is shown and
     * restored from the bundle so a recreated dialog reopens at the same place.
     */
    int scrollY;
    /**
     * Texts shown by the track info dialog, filled by fillTrackInfo or the file metadata listener
     * and saved and restored with the instance state; an empty or null value hides that section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is set before showing the progress dialog, read in
     * onPrepareDialog, saved as a Parcelable, and cleared when the info arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by the live-info error callback and compared in isNewBadHtml with an item's uri; a
     * live item whose uri equals it gets empty info at once, with no new fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager; it decides
     * whether onCreate loads a saved file and whether onStop and onRestart save or reload.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected plays row 0 once and clears the flag; onCreate
     * always starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change
     * before onDestroy, and cleared in onPause; onDestroy and onUserLeaveHint check it so that a
     * rotation does not stop playback.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when needRefreshAction is false or
     * the menu is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its buttons clear it, and onCreate uses it to load
     * the saved playlist without an age limit.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter, and often the same object the audio service plays;
     * PlaylistManagerReceiver and onServiceConnected replace it.
     */
    private Playlist playlist;
    private CacheLoader cacheLoadTask;
    /**
     * View references found lazily; onStop drops seekBar and trackTitleView so that the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * -1 marks the value as not yet computed; onCreate fills it from SiteUtils.getThemeColor, and
     * share text passes it to SiteUtils.getSiteName.
     */
    int appNameRes = -1;
    /**
     * Menu group (1 to 3) and playlist row of a sound-setting request that is waiting on a
     * permission; -1 means none, and every result or cancel path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in each onStart with the preference from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast, created lazily by setRepeatMode and reused, so each repeat change only updates
     * the text of the same toast.
     */
    private Toast toast = null;
    private int lastPlayingIndex = -536870913;
    private int lastSeekIndex = -536870913;
    /**
     * serviceBound follows the audio connection's callbacks. bindPending is set on every
     * bindService call, so onStart does not bind twice, and onStop unbinds whenever either flag is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Gate which entries onCreateItemContextMenu adds and which actions onContextItemSelected
     * carries out; shareOptionEnabled controls the share item in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped by each blinkTimer tick to alternate the elapsed-time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so it posts to that thread's looper; track info
     * callbacks use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int startRotation = -1;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's broadcasts. LOADED and EXPANDED replace the local playlist
     * and pass it to the service, NOT_LOADED starts an expansion from resources, and an ERROR
     * whose status is ERROR_EXPANDING stops the refresh animation; PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, because it compares the service's
                // list with the old local list: the service takes the new list only if it had none
                // or was playing this same playlist.
                boolean playAfterLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Read before the swap so the loaded object gets the stored repeat preference and
                // the shuffle value from getShuffleMode, not whatever it carried in.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a static getter, not through the
                // intent; null leaves the current playlist untouched.
                Playlist loaded = Audio265404_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist keeps the service on the track it was playing by finding that
                    // item in the new list before handing the list over.
                    syncPlaylist(Audio265404.this, playlist);
                    refreshList();
                    // Only the load path saves here; the expansion path asked the manager to save
                    // after expanding.
                    savePlaylist();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to a rebuild from the resource arrays, which also
                // starts the refresh animation until EXPANDED or an error arrives.
                expandPlaylist();
            } else if ("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playAfterLoad = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio265404_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio265404.this, playlist);
                    refreshList();
                    if (playAfterLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Stops the animation started by expandPlaylist even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if (!"com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any name the enum lacks, and a missing extra is
                // skipped.
                String status = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the screen from the audio service's broadcasts, but only while the service plays
     * this screen's playlist, so events from another playlist change nothing here. STATE_CHANGED
     * repaints the rows, POSITION_CHANGED moves the seek bar and elapsed time, and ERROR shows its
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                    intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
                    // A full repaint lets every row redraw its play state from the adapter's data.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar is null after onStop and until something sets it, so position
                    // updates are dropped then.
                    if (Audio265404.this.seekBar != null) {
                        int seek = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                        Audio265404.this.seekBar.setProgress(seek);
                        setElapsedText(Audio265404.this, TimeFormatter.format(seek));
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Nothing to do
                } else if (!"com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // showStatusText also stores the message, so it survives recreation
                        // through KEY_STATUS_TEXT.
                        showStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation between the cache service's records and the actual files and
     * player state, returning whether any record changed so that onPostExecute can repaint the
     * list. doInBackground reads the activity's fields, so activity must be assigned before
     * execute; onStop cancels and drops the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio265404 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean repaintRequired = false;
            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            } else {
                // Read once per run: whether cached files can be used at all, and whether queued
                // downloads should restart.
                boolean fileCacheEnabled = CachePolicy.isStorageAvailable();
                boolean resumeDownloads = CachePolicy.shouldResumeQueued();

                // With no audio service only the playable flags are checked; download states are
                // left alone.
                if (activity.audioService == null) {
                    // Nothing to do besides checking and removing playable flags
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Example: an entry marked playable whose file is missing has its flag
                            // cleared and triggers a repaint. When storage is unavailable,
                            // fileCacheEnabled is false, so every playable flag is cleared even if
                            // the file exists.
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).playable
                                    && !(fileCacheEnabled && isCachedFile(activity, uri))) {
                                activity.cacheService.setPlayable(uri, false);
                                repaintRequired = true;
                            }
                        }
                    }
                } else {
                    // Whether the service plays this same playlist decides which item counts as
                    // current; for any other playlist the comparison uses AudioItem.empty().
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Items are compared with isSameAs rather than by index, so a reordered
                        // list still finds the item being played.
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Remove playable flag, if required
                            if (cacheItem.playable && !(fileCacheEnabled && isCachedFile(activity, uri))) {
                                activity.cacheService.setPlayable(uri, false);
                                repaintRequired = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Resume downloading, if required
                            if (resumeDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                repaintRequired = true;
                            }
                        }

                        // Runs even when the cache has no record for the uri: the item being
                        // played gets STREAMING or PLAYING from the service's state, or PAUSED;
                        // any other state leaves the record unchanged.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    repaintRequired = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    repaintRequired = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                repaintRequired = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task is untyped; onPostExecute unboxes the same Boolean.
            return new Boolean(repaintRequired);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean repaintRequired = ((Boolean) result).booleanValue();
            // A cancelled task does not repaint, and a null recycler view or adapter also skips
            // the notify.
            if (!isCancelled() && repaintRequired && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the bind to the audio service: it takes the service from ServiceBinder's reference
     * and reconciles playlists, then plays row 0 if autoplay was requested before the service
     * existed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service takes the local list. A service already playing this same
                // playlist keeps its own object, and the activity and adapter switch to it so that
                // both share one current index. A service playing a different playlist is left
                // alone.
                if (serviceList == null || serviceList.size() == 0) {
                    // Set local playlist in service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Set service playlist locally
                    playlist = serviceList;
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Deferred autoplay needs both a playlist and the service, so it waits here when
                // refreshList ran first.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; bindPending and audioService keep their values, and onStop
            // still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service once connected and queues the file Audio265404_cache.dat with it; a
     * disconnect clears the bound flag and the load task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.queueFile("Audio265404_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    // True if the cache file for the uri exists
    private static boolean isCachedFile(Audio265404 activity, String uri) {
        // Returns false when there is no cache service or the uri is null or empty; otherwise it
        // checks the path that the cache service maps the uri to.
        boolean result = false;

        if (activity.cacheService != null) {
            if (uri != null && uri.length() > 0) {
                File f = new File(activity.cacheService.getPath(uri));
                if (f.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Each tick shows the elapsed-time view when blinkVisible is true and hides it when false,
     * then flips the flag, so consecutive ticks alternate; nothing happens before the view has
     * been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // Needs both the service and the seek bar; the bar is null after onStop, so the loop
            // ends there.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position yet: the label shows 0:00 while
                    // the bar gets the same -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setElapsedText(Audio265404.this, TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setElapsedText(Audio265404.this, "0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so once playback stops the loop ends and must be posted again to
                    // resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio265404.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Builds the list, restores saved dialog and refresh state, and then picks one of three
        // playlist paths: load the saved file, build from resources at once, or wait for an
        // expansion already running in the manager.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265404_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The -1 sentinel keeps the theme lookup to once per instance.
        if (appNameRes == -1) {
            appNameRes = SiteUtils.getThemeColor(this);
        }

        boolean trackInfoPending;
        // A fetch in progress (pendingItem saved) or an open dialog marks track info as pending,
        // and that later lifts the age limit on the saved playlist.
        if (savedInstanceState != null) {
            // Restoring saved instance
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_CURRENT_INFO);
            trackInfoPending = pendingItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // A restored status text is shown at once so that the title view keeps its message
                // after rotation.
                showStatusText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        pendingAutoPlay = false;
        // The manager may still be expanding from an earlier instance; starting another load then
        // would race it.
        if (!Audio265404_PlaylistManager.isExpanding(Audio265404.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265404_track_types, R.array.Audio265404_track_files);
            if (playlistExpandable) {
                // The refresh action is offered for every expandable playlist; a maxAge of 0 is
                // sent while track info is pending, PLAYLIST_MAX_AGE otherwise.
                needRefreshAction = true;
                // While track info is pending, load the saved playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same id and settings as expandPlaylist builds with, so both paths describe one
                // playlist.
                builder.id = "Audio265404/playlist_747826_417767_265404";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio265404_track_files, R.array.Audio265404_track_titles,
                        R.array.Audio265404_track_descriptions, R.array.Audio265404_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is expanding; only restore the type data
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags; after recreation they already came from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio265404_track_types, R.array.Audio265404_track_files);
            }
            // If the manager is still saving, the spinner starts; when the menu is not built yet,
            // startRefreshAnimation records the request in refreshPending instead.
            if (Audio265404_PlaylistManager.isSaving(Audio265404.this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded for onPause, which stops playback only when the rotation still matches.
            startRotation = display.getRotation();
        }
    }

    /**
     * Builds the localized listening_to text for sharing. A null item, or an item with neither
     * title nor uri, passes an empty string to the format. With no title the uri alone is used.
     * Otherwise it is the title, then the artist, album and year that are present in parentheses,
     * then the uri when shouldShareUri is true.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result;
        if (item == null) {
            result = "";
        } else {
            String s = item.title;
            if (s == null || s.length() <= 0) {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean gotArtist = false;
                boolean gotAlbum = false;
                boolean gotYear = false;

                if (artist != null && artist.length() > 0) {
                    gotArtist = true;
                }
                if (album != null && album.length() > 0) {
                    gotAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    gotYear = true;
                }
                // Example: title Bell, artist A, no album, year 1999 gives Bell (A, 1999); with
                // only an album X it gives Bell (X); with none of the three there are no
                // parentheses.
                if (gotArtist || gotAlbum || gotYear) {
                    s = s + " (";
                }
                if (gotArtist) {
                    s = s + artist;
                    if (gotAlbum) {
                        s = s + ", " + album;
                    }
                    if (gotYear) {
                        s = s + ", " + year;
                    }
                } else if (gotAlbum) {
                    s = s + album;
                    if (gotYear) {
                        s = s + ", " + year;
                    }
                } else if (gotYear) {
                    s = s + year;
                }
                if (gotArtist || gotAlbum || gotYear) {
                    s = s + ")";
                }

                // The uri follows after one space; the check on length only matters for an empty
                // title, which cannot reach here.
                if (item.shouldShareUri()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + item.uri;
                }
                result = s;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request, then asks for external storage write permission if it is missing,
     * showing the rationale dialog first when the platform asks for one. When permission is
     * already granted it maps the menu group to a RingtoneManager type, calls setAsSound and
     * clears the stored request.
     */
    private void handleStoragePermission(int soundService, final int index) {
        pendingType = soundService;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored menu group doubles as the request code, so
                                // onRequestPermissionsResult knows which sound type to set and
                                // reads the row from pendingIndex.
                                ActivityCompat.requestPermissions(Audio265404.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: // Fallthrough
                            default:
                                // A declined or dismissed rationale drops the stored request so
                                // that a later result cannot act on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundService);
            }
        } else {
            switch (soundService) {
                case MENU_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file if it is younger than maxAge;
     * the answer comes back as the LOADED or NOT_LOADED broadcast that PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.action.LOAD", null,
                this, Audio265404_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265404_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live item. Non-empty info adds the song title under the item
     * title, separated by two line separators, and builds the status text from the online or
     * offline string plus listener and bitrate lines. Artist, album and year are always cleared,
     * and the description comes from the item.
     */
    private static void fillTrackInfo(Audio265404 activity, AudioItem item, TrackInfo trackInfo) {
        // TrackInfo.empty() is compared by reference, so only that exact object counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                activity.trackTitle = item.title + nl + nl + trackInfo.getSongTitle();
            } else {
                activity.trackTitle = item.title;
            }
            // A nonzero status selects the online string and 0 selects offline; the five parts are
            // joined with the platform line separator.
            activity.trackShoutcast = (trackInfo.status != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline)) + nl +
                    activity.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
                    activity.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                    activity.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                    activity.getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            activity.trackTitle = item.title;
            activity.trackShoutcast = "";
        }

        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackDescription = item.description;
    }

    /**
     * Called from the live-info listener: it clears the task and pending item at once, then on the
     * main handler replaces the progress dialog with the filled track info dialog, its scroll
     * reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next request
                    // recreates it and onPrepareDialog starts a new fetch.
                    Audio265404.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(Audio265404.this, item, trackInfo);

                    scrollY = 0;
                    showingTrackInfo = true;
                    Audio265404.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its name synchronously
     * with commit so getRepeatMode reads it back at once, and shows toastText only when it is
     * non-empty; the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toastText != null) {
                    if (toastText.length() > 0) {
                        if (toast == null) {
                            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                        }
                        if (toast != null) {
                            toast.setText(toastText);
                            toast.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Hands newPlaylist to the service while keeping it on the track it was playing. It returns
     * without changing the service when the service's list is a different playlist, and does
     * nothing when there is no service or newPlaylist is null. Callers set activity.playlist to
     * newPlaylist before calling, so the equals check compares the service's list with the new
     * one.
     */
    private static void syncPlaylist(Audio265404 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = activity.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!oldPlaylist.equals(activity.playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's current index 3 still holds the item being
                    // played, so index 3 is set on the new list. If that index is -1 or holds
                    // another item, the new list is searched by item and then by uri, and no index
                    // is set when neither is found.
                    int newPlayingIndex = oldPlaylist.getCurrentIndex();
                    if (newPlayingIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPlayingIndex), activity.audioService.getCurrentItem())) {
                        AudioItem oldItem = activity.audioService.getCurrentItem();
                        if (oldItem != null) {
                            newPlayingIndex = newPlaylist.indexOf(oldItem);
                            if (newPlayingIndex == -1) {
                                newPlayingIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            newPlayingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPlayingIndex)) {
                        newPlaylist.setCurrentIndex(newPlayingIndex);
                    }
                }
                // The service's resume state is carried over whenever the service had a list, even
                // when the index is unchanged.
                newPlaylist.resumeState = activity.audioService.getResumeState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 1;
        }
    }

    /**
     * Sets the local current index, then, if the adapter has that row and the service is present,
     * hands over the playlist and starts the service's play action with TRACK_INDEX. Without a
     * service only the index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached view makes showStatusText look it up again before the next
            // update.
            trackTitleView = null;

            // The play intent also serves to bind when no connection exists; bindPending records
            // that onStop must unbind.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * telephony when the type is ringtone. The first failure shows its own toast; otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsSound(final int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.trackType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps only the three RingtoneManager types; any other value throws IllegalArgumentException,
     * and this class only ever passes those three.
     */
    private String getSoundTypeName(int soundService) {
        String result;
        switch (soundService) {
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
                throw new IllegalArgumentException("Invalid type: " + soundService);
        }
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265404_activity_title);
    }

    /**
     * Returns soundboard_event.
     */
    private static String getEventKey() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager. A new playlist with the shared id,
     * MANUAL mode and the current modes goes to the manager's static slot, then the EXPAND intent
     * names the four resource arrays and the JSON file and asks for a save afterwards. The refresh
     * animation runs until EXPANDED, an ERROR_EXPANDING error or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265404_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio265404/playlist_747826_417767_265404";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio265404_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265404_track_files);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265404_track_titles);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265404_track_descriptions);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265404_track_types);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265404_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * stored by saveListPosition (default 0) and runs any deferred autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio265404));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as isStopped() || (isPaused() && !isSamePlaylist): a stopped service always
                // starts row 0, a service paused on another playlist does too, and one paused on
                // this playlist keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. Enum valueOf throws for a stored name
     * the enum lacks, and the fallbacks to the playlist, service or OFF apply only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    /**
     * The result starts as SEQUENTIAL, never null, so as the code stands it returns SEQUENTIAL in
     * every case.
     */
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
     * From API 23 (M) changing system sounds needs the separate write-settings grant that
     * Settings.System.canWrite reports; older versions return true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE returns false, and
     * that hides the ringtone option and blocks setting one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play hands over the playlist and starts at its current index, or
     * 0 without a playlist. Prev and next go to the service only while it plays this playlist,
     * otherwise they move the local index and repaint. The repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a toast for each.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String newModeText = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    newModeText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    newModeText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id holds the row position, so
     * onContextItemSelected gets both back from the MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches by group id and uses the item id as the playlist index; -1 and unknown groups go
     * to the superclass. The sound groups first make sure settings can be written, through
     * requestWriteSettings, and then go through handleStoragePermission.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = false;

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_RINGTONE, index);
                        } else {
                            requestWriteSettings(MENU_RINGTONE, index);
                        }
                    }
                    result = true;
                    break;

                case MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(MENU_NOTIFICATION, index);
                        }
                    }
                    result = true;
                    break;

                case MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(MENU_ALARM, index);
                        } else {
                            requestWriteSettings(MENU_ALARM, index);
                        }
                    }
                    result = true;
                    break;

                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String sharedText = buildNowPlayingText(audioItem);
                                // Falls back to a listening_to text built from the site name when
                                // the item text comes out empty.
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, SiteUtils.getSiteName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;

                case MENU_PLAY:
                case MENU_SELECT:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause and stop apply only when the row is the current index of the playlist the
                // service is playing; any other row is ignored but still counts as handled.
                case MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                case MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    result = true;
                    break;

                // For the service's current track this resets the player and zeroes the cached
                // position; for any other row only the cached position is zeroed, and only with a
                // cache service. The list repaints whenever something changed.
                case MENU_RESET:
                    if (audioService != null && playlist != null) {
                        boolean repaintRequired;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetState();
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                            }
                            repaintRequired = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            repaintRequired = true;
                        } else {
                            repaintRequired = false;
                        }
                        if (repaintRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // Live and non-downloadable items are ignored. Without a bound cache service the
                // request goes as a DOWNLOAD intent to AudioCacheService, with AUTOPLAY true here
                // and false in the plain download case.
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;

                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;

                // The item is only recorded here; the fetch starts in onPrepareDialog when the
                // progress dialog is prepared.
                case MENU_FILE_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                case MENU_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;

                default:
                    break;
            }
        }

        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Builds the managed dialogs: the track info dialog, whose OK and cancel clear
     * showingTrackInfo, and an indeterminate progress dialog. Cancelling the progress dialog
     * cancels any running task and removes the dialog, so it is rebuilt next time; without a task
     * the cancel changes nothing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Audio265404.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Shows share as an action only when enabled, keeps the refresh item only for expandable
     * playlists, and starts a refresh animation that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops playback unless a configuration change is in progress, then cancels any info fetch and
     * drops the service reference, which onServiceConnected sets again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before rebuilding the playlist.
     * Repeat choices apply only when a playlist exists. Share builds its text from the active
     * service's now-playing text, skipping the no_track placeholder, or else from the playlist's
     * current item, and falls back to the site name. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;

            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The uri is appended after one space when the current item allows sharing it,
                    // even when the title part is empty.
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, SiteUtils.getSiteName(this, appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                result = true;
                break;
            }

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Rotation is used to tell a configuration change from leaving, because configChanging is only
     * set later, between onStop and onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (audioService != null && audioService.isPlaying()) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // If the display rotation differs from the one recorded in onCreate, playback
                // continues; the same rotation means the user is leaving, so the service is
                // stopped.
                int currentRotation = display.getRotation();
                // Stop only when leaving without a rotation
                if (startRotation == currentRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
        }

        saveListPosition();
        // Cleared here so that a flag left from an earlier change cannot suppress a later stop.
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), with a synchronous
     * commit; refreshList scrolls back to it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);
                    editor.commit();
                }
            }
        }
    }

    /**
     * For the track info dialog it fills each section from the fields and hides a section's
     * heading, line and text when its value is null or empty, with the title falling back to
     * track_has_no_title. For the progress dialog it starts the fetch that suits the item: live
     * info, asset file metadata or remote file metadata.
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleView.setText(trackTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the scroll view has laid out its new text, so
                            // scrollTo reaches the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // Each preparation starts a fresh fetch; an empty pendingItem closes the dialog and
            // shows a toast.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A live uri equal to lastBadHtml skips the network and shows empty info; any
                    // other non-null uri starts a new live request.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask2.RemoteTrackInfoListener tracker = new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(final String html, int reason) {
                                switch (reason) {
                                    // Only the reason codes -3 and -1 record the returned html;
                                    // other codes leave lastBadHtml unchanged.
                                    case -3:
                                    case -1:
                                        lastBadHtml = html;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(tracker);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    RemoteTrackInfoListener tracker = new RemoteTrackInfoListener() {
                        @Override
                        public final void onRemoteTrackInfo(final RemoteTrackInfo metadata) {
                            // The metadata listener closes the progress dialog, clears the pending
                            // state and shows the dialog with artist, album and year from the
                            // metadata, or empty when it is null.
                            Audio265404.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingItem = null;

                            trackTitle = item.title;

                            if (metadata != null) {
                                trackArtist = metadata.artist;
                                trackAlbum = metadata.album;
                                trackYear = metadata.year;
                            } else {
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                            }

                            trackShoutcast = "";
                            trackDescription = item.description;

                            scrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            Audio265404.this.showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(tracker);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder sounds and uri a.mp3 open sounds/a.mp3; a null or
                            // empty folder opens a.mp3 directly.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio265404.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingItem = null;
                                        trackInfoTask = null;

                                        trackTitle = item.title;
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;

                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        Audio265404.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(tracker);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio265404.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio265404.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the stored mode; OFF and any other value select
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int selectedId = R.id.repeat_mode_off;
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedRepeatItem = repeatMenu.findItem(selectedId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty
        switch (requestCode) {
            // The request code is the menu group stored in pendingType, and the row comes from
            // pendingIndex; an empty or denied result sets nothing.
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every code, including those passed to the superclass, so a stale request
        // can never run later.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists it reads the manager's stored status on return: after EXPANDED it
     * expands again, after SAVED it reloads the file with the normal age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio265404_PlaylistManager.readStatus(Audio265404.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs only during a configuration change, before onDestroy, so the stop in onDestroy is
     * skipped.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the refresh and expandable flags and the status text. The
     * scroll offset is read from the live scroll view only while the dialog shows, and pendingItem
     * only when a fetch is running.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_CURRENT_INFO, pendingItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, refreshPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds to SoundboardService with its START action unless already bound
     * or pending, and registers the three receivers once each; onStop unregisters them, so each
     * start pairs with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is still loading it, cancels the cache task,
     * unbinds, unregisters every receiver and drops cached views, so a later onStart rebuilds them
     * all.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio265404_PlaylistManager.isLoading(Audio265404.this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // The service is unbound after a completed connection and also while a bind is still
        // pending, so no binding outlives the screen.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A white swatch is ignored and the previous toolbarColor is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
        }
    }

    /**
     * Stops playback when the user leaves by their own action, such as Home, unless the leave is
     * part of a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !configChanging && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Stores the text first so that onSaveInstanceState keeps it even when the title view cannot
     * be found.
     */
    void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static setter, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265404.PlaylistManager.action.SAVE", null,
                this, Audio265404_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265404_playlist.json");
        Audio265404_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True for any non-null value that differs from lastBadHtml; with lastBadHtml null every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * On return from the write-settings screen, if writing is now allowed the stored request goes
     * on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    handleStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The time view is looked up once and then reused, and text is dropped while the layout lacks
     * it.
     */
    private static void setElapsedText(Audio265404 activity, String text) {
        if (activity.currentTimeView == null) {
            activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
        }
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setText(text);
        }
    }

    /**
     * With the refresh item present the animation starts now; otherwise refreshPending records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears refreshPending even without a menu item, so a cancelled request is not replayed when
     * the menu is built.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True only when the service's list is the same playlist as the local one; several handlers
     * use it to decide whether an action goes to the service.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the request and asks the user to allow system setting changes; OK opens the
     * write-settings screen for this package, and the answer arrives in onActivityResult under
     * PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int soundService, final int index) {
        pendingType = soundService;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                        Audio265404.this.startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: // Fallthrough
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }
}
