/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound audio
 * service, so that the activity and the service share one Playlist object when possible. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by a
 * separate playlist manager service, which reports back through broadcasts handled by
 * PlaylistManagerReceiver. A long press on a row opens a context menu for setting the track as
 * ringtone, notification or alarm sound, for sharing it, and for fetching track details into
 * dialogs. Setting a sound runs a chain: the write-settings screen, then the storage permission,
 * then SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the request
 * between steps. The service binding and the three broadcast receivers are set up in onStart and
 * torn down in onStop, and the track-info fields travel through the saved-state bundle.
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
import android.support.v7.app.AlertDialog;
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

import com.ellavo.topnadaderingnokia.Playlist.RepeatMode;
import com.ellavo.topnadaderingnokia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the row-click and context-menu
 * callback target of PlaylistAdapter, so the adapter reports rows by their position in the
 * playlist.
 */
public class Audio265401 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /**
     * Keys for the saved-state bundle: onSaveInstanceState writes under these constants and
     * onCreate reads them back, so both sides must keep using the same constant for each value.
     */
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_LAST_ERROR_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    /**
     * The repeat mode is stored under this key as the enum's name(), and getRepeatMode parses it
     * with RepeatMode.valueOf, so any value written here must be an exact RepeatMode constant
     * name.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Read and written through getPreferences, the activity's own preference file, and not through
     * the SHARED_PREF_NAME file that holds the repeat mode.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String SHARED_PREF_NAME = "com.ellavo.topnadaderingnokia.SoundBoardActivity";
    /**
     * Passed as the FILENAME extra to the playlist manager for load, save and expand alike, so all
     * three work on the same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Audio265401_playlist.json";
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
     * preparation starts the fetch whose result later opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Context menu entries use these values as their group id and the row position as their item
     * id; onContextItemSelected reads both back. onCreateItemContextMenu adds the groups 1 to 4,
     * and onContextItemSelected also handles the others.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SET_START_POSITION = 18;
    private static final int CONTEXT_MENU_DOWNLOAD_DELETE = 19;
    private static boolean IS_ADS_ENABLED = true;
    /**
     * Static, so every instance of this activity uses one checker for isParentReachable.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Stays -1 until onCreate reads the display rotation; onPause compares the current rotation
     * with it to decide whether to stop playback.
     */
    private int initialRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true, onDestroy
     * and onUserLeaveHint leave playback running.
     */
    private boolean retainingConfig;
    /**
     * Remembers that a refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu starts the animation once the menu item has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    /**
     * When true, whichever of the service connection or refreshAdapter runs first with a playlist
     * and a service starts track 0 and clears the flag.
     */
    private boolean pendingRefresh;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private MenuItem refreshItem;
    int themeColor = -1;
    /**
     * Both hold -1 when no request is in progress. Otherwise they keep the sound type (1 ringtone,
     * 2 notification, 3 alarm) and the row position across the permission dialogs,
     * onRequestPermissionsResult and onActivityResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept for repeat-mode messages, so quick repeated taps replace its text instead of
     * queuing several toasts.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBindPending is set as soon as bindService is called, before the connection arrives;
     * onStart checks both flags so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; every use checks it
     * for null because playback controls can be pressed before the connection arrives.
     */
    private AudioService service;

    private CacheLoader cacheCallback;
    /**
     * A running CacheStatusTask is cancelled in onStop.
     */
    private CacheStatusTask cacheTask;
    /**
     * These flags decide both which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them, and whether the share action shows in the toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState also reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Texts shown by the track-info dialog. They are saved in the bundle so the dialog can be
     * filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose details are being fetched; it is non-null while the progress dialog is up and
     * is saved as a parcelable so a restart can resume the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile so a write made on one thread is seen by reads on another; hasNewErrorHtml compares
     * against it to avoid refetching a stream that has already failed.
     */
    volatile String lastErrorHtml;

    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; showTrackInfo and the asset failure path post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private String statusText;
    /**
     * Receives the audio service. On connect it either hands the service this activity's playlist
     * or adopts the service's own copy when both describe the same list.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast fails with ClassCastException if the binder is not a ServiceBinder or the
            // referenced service is not an AudioService.
            Audio265401.this.service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                // An empty or missing service playlist means nothing is loaded yet, so the local
                // playlist is handed over with auto-play switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    service.setPlaylist(playlist);
                    service.playerType = 1;
                    service.setAutoPlay(false);
                }
                else {
                    // If the service already plays an equivalent list, the activity switches to
                    // the service's instance so both sides see the same current index, and the
                    // adapter is pointed at it. A different list is left alone so the service
                    // keeps playing it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Runs only after the playlist handover above, so track 0 is started on the
                // playlist that the service now holds.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the service reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Connection for the cache service. On connect it stores the service and queues the cache data
     * file; on disconnect it drops the cache callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.queueFile("Audio265401_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The callback is dropped together with the binding, so nothing keeps reporting to a
            // cache service that has gone away.
            cacheCallback = null;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Each tick shows or hides the current-time view and then flips blinkOn, so successive ticks
     * alternate between visible and invisible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = (blinkOn) ? false : true;
            }
        }
    });
    /**
     * Polls the service for the playback position and updates the seek bar and time label. It
     * reposts itself every 1000 ms only while the service is playing, so it stops by itself when
     * playback stops and has to be posted again to restart.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentPosition = service.getCurrentPosition();
                    // A position of -1 from the service is passed on to the seek bar as is, and
                    // the label shows 0:00 instead of a formatted time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            // The view is looked up lazily and cached, because onStop clears the
                            // related view fields.
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(currentPosition));
                        }
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION, are ignored, so a click on a row that
     * is being removed does nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio265401_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker for the "material"
        // key.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Builds the share text for one item as the listening_to string wrapped around "title (artist,
     * album, year)", where only the non-empty parts are shown. Example: title "Bell", artist
     * "Ann", album empty, year "2001" gives "Bell (Ann, 2001)". A null item gives listening_to
     * wrapped around an empty string.
     */
    private String getListeningText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            result = audioItem.title;
            // With no title the uri is used alone, and the artist, album, year and shareable-uri
            // steps are skipped.
            if (result == null || result.length() <= 0) {
                result = audioItem.uri;
                if (result == null || result.length() <= 0) {
                    result = "";
                }
                else {
                    result = audioItem.uri;
                }
            }
            else {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String albumYear = audioItem.year;

                boolean showArtist =
                        (artistName != null && artistName.length() > 0) ? true : false;
                boolean showAlbum =
                        (albumName != null && albumName.length() > 0) ? true : false;
                boolean showYear =
                        (albumYear != null && albumYear.length() > 0) ? true : false;

                // The parentheses are added only when at least one of artist, album or year is
                // present; a title alone is kept bare.
                if (showArtist || showAlbum || showYear) {
                    String artistAlbumString = "";
                    artistAlbumString += result + " (";

                    // The first part present opens the list and each later part is added with a
                    // leading comma, so the text never starts with ", ".
                    if (showArtist) {
                        artistAlbumString += artistName;
                        if (showAlbum) {
                            artistAlbumString += ", " + albumName;
                        }

                        if (showYear) {
                            artistAlbumString += ", " + albumYear;
                        }
                    }
                    else if (showAlbum) {
                        artistAlbumString += albumName;
                        if (showYear) {
                            artistAlbumString += ", " + albumYear;
                        }
                    }
                    else if (showYear) {
                        artistAlbumString += albumYear;
                    }

                    artistAlbumString += ")";
                    result = artistAlbumString;
                }

                // For items that allow it, the uri is appended after a space, for example "Bell
                // (Ann) " followed by the item's uri.
                if (audioItem.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += audioItem.uri;
                }
            }
        }

        // The format resource wraps the result, so the returned text is built even when result is
        // empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Starts the storage-permission step for setting a sound. The type and position are stored
     * first because the permission answer comes back asynchronously in onRequestPermissionsResult.
     * If a rationale is due, a confirm dialog asks first; otherwise permission is requested with
     * the type as request code. If permission is already granted, setRingtone runs at once and the
     * pending values are cleared.
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The OK and Cancel buttons share this listener, so every button other
                        // than OK ends the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio265401.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Maps the type codes to RingtoneManager constants: 1 ringtone, 2 notification, 3
            // alarm; any other value does nothing but still clears the pending state.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed to requestPermissions. The grant array can
     * be empty when the request is interrupted, so its length is checked before the first result
     * is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    // The position comes from pendingTrackIndex, stored before the request,
                    // because the callback itself carries no position.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed on to the superclass, so a stale
        // request cannot be replayed.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the stored playlist file, passing maxAge in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.LOAD", null,
                this, Audio265401_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the track-info texts for a stream item and opens the info dialog. Task and pending
     * item are cleared at once, and the dialog work is posted to the handler so it runs on the
     * handler's thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Info that is null or is the value returned by TrackInfo.empty() (compared by
                    // reference) gets the plain title and no stream-status text.
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The current song title goes below the item title after two line
                        // separators, for example "Radio One", blank line, "Song A".
                        if (info.getSongTitle().length() > 0)
                            trackTitle = (item.title + newline + newline + info.getSongTitle());
                        else
                            trackTitle = item.title;

                        // A non-zero status shows the online text; the listener, peak, maximum and
                        // bitrate lines follow, each on its own line.
                        trackShoutcast = (
                                (info.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }

                    // Artist, album and year are cleared, so the dialog hides those sections for
                    // streams.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a message with OK and Cancel buttons that both go to clickListener, which tells them
     * apart by the which argument; Back or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    /**
     * True when html is non-null and differs from the last recorded error. onPrepareDialog passes
     * an item uri here, so a uri equal to lastErrorHtml skips the network fetch and shows empty
     * info.
     */
    private boolean hasNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and the file at the path
     * the cache service maps it to exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * First step of the sound-setting chain on systems that need write-settings access. After
     * confirmation it opens the system write-settings screen for this package with request code
     * 50, and onActivityResult continues with ensureStoragePermission if access was granted.
     */
    private void ensureSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen show this app's own toggle.
                        intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's current track when its playlist is replaced by a reloaded one.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // No service or no new playlist leaves everything unchanged. If the service holds no
        // playlist, the new one is simply installed. If it holds exactly the activity's current
        // object, only the resume state is copied. If it holds a different but equivalent list,
        // the playing track's index is found in the new list before it is installed; a list that
        // is not equivalent makes the method return with the service untouched.
        if (service != null && newPlaylist != null) {
            Playlist currentPlaylist = service.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old list's current index is trusted only while it still points at the
                    // item the service is playing; otherwise the playing item is searched for in
                    // the new list, first as an item and then by uri.
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                                    service.getCurrentItem())) {
                        AudioItem currentTrack = service.getCurrentItem();
                        if (currentTrack != null) {
                            // Example: the service plays an item that was at index 3 but now sits
                            // at index 5 after reloading; indexOf finds 5, or indexOfUri finds it
                            // if the item objects differ.
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's resume state is copied onto the new playlist, so replacing the
                // list keeps the saved playback state.
                newPlaylist.resumeState = service.getResumeState();
            }

            service.setPlaylist(newPlaylist);
            service.playerType = 1;
        }
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState can keep it
     * and onCreate can show it again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current, takes the item from the adapter, and only when both the item and
     * the service exist hands the playlist to the service and sends its play action with the
     * index. The title view is dropped so the next status update looks it up again, and an unbound
     * service is bound with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audio = null;
        // Throws NullPointerException if recyclerView has not been set; the adapter itself can be
        // null before refreshAdapter runs, in which case nothing plays.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audio = (AudioItem)playlistAdapter.getItem(index);
        }

        if (audio != null && service != null) {
            service.setPlaylist(playlist);
            service.playerType = 1;
            service.setAutoPlay(false);
            Intent intent =
                    new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and the device is a phone unless the type is not a ringtone. Passing all
     * checks starts SetRingtoneService with the item, folder and type; each failed check shows its
     * own toast instead.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (!audioItem.trackType.isLive()) {
                        // A ringtone needs phone hardware, while notification and alarm sounds are
                        // allowed on any device.
                        if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText
                                (this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException, so callers must pass only those constants.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Each entry uses the action as group id and the row position as item id, which is how
     * onContextItemSelected learns both. An invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on phones, matching the check that setRingtone
            // makes later.
            if (showRingtoneMenu && isPhoneDevice()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Yields "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by ensureSettingsPermission. The result
     * code is not read; access is checked again, and the chain moves on to the storage step only
     * when both pending values are still set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play, pause and stop need the service
     * to be connected; prev and next also work on the local playlist without it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.playerType = 1;

                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    // Defaults to 0 without a playlist; a playlist with no current track sends
                    // getCurrentIndex's value unchanged.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, rewind and skip go to the service;
                // otherwise only the local current index moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getRewindAction(), null, this, service.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(service.getSkipAction(), null, this, service.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode = getShuffleMode();
                String message;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the
                // new mode each time.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then saves its name. commit() writes
     * synchronously, so the preference is stored before the toast appears. A null or empty status,
     * as the menu paths pass, shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String status) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu; an id of -1 goes to the
     * superclass. Unknown groups return the superclass result straight away, and every handled
     * group reports true even if its checks stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Without write-settings access the settings step runs first and resumes the
                // storage step afterwards; with access the chain starts at the storage step. Type
                // codes are 1 ringtone, 2 notification, 3 alarm.
                case CONTEXT_MENU_SET_RINGTONE:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        }
                        else {
                            ensureSettingsPermission(1, position);
                        }
                    }

                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        }
                        else {
                            ensureSettingsPermission(2, position);
                        }
                    }

                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        }
                        else {
                            ensureSettingsPermission(3, position);
                        }
                    }

                    break;
                case CONTEXT_MENU_SHARE:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(position);
                            if (audio != null) {
                                String shareMessage = getListeningText(audio);
                                // An empty message falls back to listening_to wrapped around the
                                // site name.
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to,
                                            SiteUtils.getSiteName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog starts the actual
                // fetch when that dialog is prepared.
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }

                    break;
                // Starts a download of a non-live, downloadable item with auto-play set. A bound
                // cache service is called directly; otherwise the same request goes out as a
                // DOWNLOAD intent with the AUTOPLAY extra.
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                // Same as download-and-play but with auto-play off, both in the direct call and in
                // the intent extra.
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case CONTEXT_MENU_DOWNLOAD_CANCEL:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Play and play-next both start the chosen row immediately through playTrack.
                case CONTEXT_MENU_PLAY:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_NEXT:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track, so a long press on another row cannot pause what is
                    // playing.
                    if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    }

                    break;
                case CONTEXT_MENU_STOP:
                    if (service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        service.playerType = 1;
                        service.setAutoPlay(false);
                        startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    }

                    break;
                // For the current track the service state is reset and the cached position is set
                // to 0; for other rows only the cached position is reset, which needs the cache
                // service. The list is redrawn only when something changed.
                case CONTEXT_MENU_SET_START_POSITION:
                    if (service != null && playlist != null) {
                        boolean needNotify = false;
                        if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            service.playerType = 1;
                            service.setAutoPlay(false);
                            service.resetState();
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }

                            needNotify = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                                needNotify = true;
                            }
                        }

                        if (needNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // uri.
                case CONTEXT_MENU_DOWNLOAD_DELETE:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Restores the saved fields first, because they decide how the playlist is loaded. If the
     * manager is idle, an expandable playlist is loaded from file and a plain one is built from
     * resources at once. If the manager is busy, its later broadcast supplies the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio265401_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = SiteUtils.getThemeColor(this);
        }

        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            lastErrorHtml =
                    savedInstanceState.getString(BUNDLE_KEY_LAST_ERROR_HTML);
            pendingItem =
                    savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            // Track info counts as present when a fetch was in progress or the dialog was showing.
            hasTrackInfo = (pendingItem != null) ? true : showingTrackInfo;

            trackTitle =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackAlbum =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackArtist =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackYear =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackShoutcast =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackDescription =
                    savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y,0);
            statusText =
                    savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction =
                    savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable =
                    savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            hasTrackInfo = false;
        }

        // A restart never carries a pending auto-play over from an earlier instance.
        pendingRefresh = false;
        if (!Audio265401_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio265401_track_types,
                R.array.Audio265401_track_files);

            if (playlistExpandable) {
                needRefreshAction =
                    true;
                // 86400000 ms is 24 hours, used when no track info needs restoring; with track
                // info, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !hasTrackInfo) ?
                        86400000L : 0L);
            }
            else {
                // Builds the playlist directly from the file, title, description and type arrays,
                // with the saved repeat mode, and attaches it to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio265401/playlist_747826_417767_265401";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio265401_track_files,
                        R.array.Audio265401_track_titles,
                        R.array.Audio265401_track_descriptions,
                        R.array.Audio265401_track_types);

                tracksExpander.expandMode = Playlist.ExpandMode.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start derives the flags here; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio265401_track_types,
                        R.array.Audio265401_track_files);
            }

            // The refresh spinner is started when the manager is expanding; the PLAYLIST_EXPANDED
            // or ERROR broadcast stops it.
            if (Audio265401_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.show(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation at creation is what onPause compares against to tell a rotation from
        // leaving the screen.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * From API 23 write-settings access must be checked at runtime; on older systems it is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * DIALOG_TRACK_INFO inflates the view that onPrepareDialog fills; both OK and cancel clear
     * showingTrackInfo so the dialog is not restored later. DIALOG_TRACK_INFO_PROGRESS is an
     * indeterminate spinner whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;
        switch (id) {
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task set, cancelling only closes the dialog and pendingItem
                        // keeps its value.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Makes share a toolbar action, keeps refresh only when needRefreshAction is set, and, if an
     * animation was asked for before the menu existed, starts it now that refreshItem has been
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base activity's three-argument overload, with handled false.
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    /**
     * Playback stops on a real destroy but not during a configuration change, and any running info
     * fetch is cancelled.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (service != null && !retainingConfig) {
            if (service.isPlaying()) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
        }

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        service = null;
    }

    /**
     * Refresh saves the scroll position and starts an expand. Share uses the service's now-playing
     * text when the service is active, otherwise the local current item. Unhandled items,
     * including both shuffle items, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        switch (itemId) {
            case R.id.refresh:
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String shareMessage = "";
                if (service != null && service.isActive()) {
                    String trackTitle = service.getNowPlayingText();
                    // Now-playing text equal to the no_track string is treated as no track.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = service.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += audioItem.uri;
                    }
                }
                else {
                    // Without an active service the local current item is used, but only when one
                    // is set.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareMessage = getListeningText(playlist.getCurrentItem());
                    }
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            SiteUtils.getSiteName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }

                handled = true;
                break;
            // The repeat items are handled only when a playlist exists; without one they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }

                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        if (handled) {
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Stops playback when the service is playing and the display rotation equals the one recorded
     * in onCreate. Example: created at rotation 0 and paused at 0 stops playback, while a pause at
     * rotation 1 leaves it playing. The list position is then saved and retainingConfig cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (service != null && service.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (initialRotation == currentRotation) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
        }

        saveListIndex();
        retainingConfig = false;
    }

    /**
     * For DIALOG_TRACK_INFO each section (title, artist, album, year, stream status, description)
     * is filled or, when empty, its heading, line and text are hidden. For
     * DIALOG_TRACK_INFO_PROGRESS the fetch for pendingItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of leaving the
                    // field blank.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View lineView =
                        trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView    = trackInfoView.findViewById(R.id.album_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView    = trackInfoView.findViewById(R.id.year_line);
                textView    = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView =
                        trackInfoView.findViewById(R.id.description_heading);
                lineView =
                        trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied in a posted runnable, after the
                        // dialog has been laid out; scrolling earlier would have no content to
                        // scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else {
            if (id == DIALOG_TRACK_INFO_PROGRESS) {
                // Live items are fetched with RemoteTrackInfoTask2 unless their uri matches the
                // last error, which shows empty info at once. Other items use AssetTrackInfoTask
                // for bundled assets or RemoteTrackInfoTask otherwise.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        if (hasNewErrorHtml(item.uri)) {
                            pendingItem = item;
                            RemoteTrackInfoTask2.RemoteTrackInfoListener listener =
                                    new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                                @Override
                                public final void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String html, int reason) {
                                    // Only reasons -3 and -1 record the error html; other reasons
                                    // leave lastErrorHtml unchanged.
                                    switch (reason) {
                                        case -3:
                                        case -1:
                                            lastErrorHtml = html;
                                            break;
                                    }
                                }
                            };

                            RemoteTrackInfoTask2 task = new
                                RemoteTrackInfoTask2(listener);
                            infoTask =
                                task;
                            task.execute(item.uri);
                        }
                        else {
                            TrackInfo info = TrackInfo.empty();
                            showTrackInfo(item, info);
                        }
                    }
                    else {
                        pendingItem = item;
                        RemoteTrackInfoListener listener =
                                new RemoteTrackInfoListener() {
                            // Fills artist, album and year from the result, or empties them when
                            // no result came, then closes the spinner and opens the info dialog.
                            @Override
                            public final void onRemoteTrackInfo(
                                    RemoteTrackInfo info) {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                pendingItem = null;
                                infoTask = null;
                                trackTitle = item.title;
                                if (info != null) {
                                    trackArtist = info.artist;
                                    trackAlbum = info.album;
                                    trackYear = info.year;
                                }
                                else {
                                    trackArtist = "";
                                    trackAlbum = "";
                                    trackYear = "";
                                }

                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "snd" and uri "a.mp3" open "snd/a.mp3".
                        if (item.isAsset()) {
                            AssetTrackInfoTask task =
                                    new AssetTrackInfoTask(listener);
                            infoTask = task;
                            try {
                                String soundPath = item.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    soundPath = folderPath + "/" + soundPath;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                task.execute(getAssets().openFd(soundPath));
                            }
                            catch (IOException exception) {
                                exception.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            pendingItem = null;
                                            infoTask = null;
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            Toast.makeText(Audio265401.this,
                                    R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the repeat submenu entry that matches the saved repeat mode; unknown modes fall back
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int selectedId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem selectedMenuItem = subMenu.findItem(selectedId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status runs the expansion again, and a SAVED
     * status reloads the file with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio265401_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that the activity is being recreated for a configuration change, so onDestroy leaves
     * playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the dialog is showing; otherwise the bundle
     * gets no scroll key and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(BUNDLE_KEY_LAST_ERROR_HTML, lastErrorHtml);
        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackDescription);
        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the soundboard service with player type 1 unless a binding exists or is pending, then
     * registers the audio, ringtone and playlist receivers. Each receiver is registered only when
     * its field is null, so repeated starts register it once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null,
                    this, SoundboardService.class);
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        IntentFilter intFilter;
        if (audioReceiver == null) {
            intFilter =
                    new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            intFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            intFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            intFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intFilter);
            }
        }

        if (ringtoneReceiver == null) {
            intFilter =
                    new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            intFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intFilter);
            }
        }

        if (playlistReceiver == null) {
            intFilter =
                new IntentFilter("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intFilter.addAction(
                "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intFilter.addAction(
                "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intFilter.addAction(
                "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intFilter.addAction(
                "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.ERROR");
            intFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the service, and unregisters the receivers. Clearing the view fields
     * makes the next use look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio265401_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a pending bind, since bindService was already called even if the
        // connection has not arrived yet.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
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
            playlistReceiver =
                    null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 keeps the previous toolbar colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchIndex) {
        if (swatch != -1) {
            toolbarColor = swatch;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (service != null && !retainingConfig && service.isPlaying()) {
            startService(new Intent(service.getStopAction(), null, this, service.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Hands the manager a fresh playlist shell with the saved modes, then asks it to fill it from
     * the resource arrays and save it to the playlist file afterwards. The result arrives as a
     * PLAYLIST_EXPANDED broadcast, which also stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265401_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio265401/playlist_747826_417767_265401";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The shell is passed through the manager's static setter rather than the intent, so it
        // must be set before startService.
        Audio265401_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio265401_track_files);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio265401_track_titles);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio265401_track_descriptions);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio265401_track_types);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping the list's
     * state. It then scrolls to the saved row and, if a pending refresh is set and the service is
     * stopped or paused on another list, starts track 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter playlistAdapter =
                        new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio265401);
                recyclerView.setAdapter(playlistAdapter);
            }
            else {
                PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences =
                    getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex =
                        preferences.getInt(PREF_KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh) {
                if (playlist != null) {
                    if (service != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(service.getPlaylist());
                        if (service.isStopped() || (service.isPaused() && isPlaylist == false)) {
                            playTrack(0);
                        }

                        // The flag stays set while the service is missing, so the service
                        // connection can still act on it.
                        pendingRefresh = false;
                    }
                }
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces the local one with the saved
     * repeat and shuffle modes, a missing file triggers an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Worked out before the playlist is replaced: true when the service holds no playlist
            // or one equivalent to the old local playlist.
            boolean isPlaying = (service != null &&
                    (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(playlist))) ?
                    true : false;
            if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)) {
                RepeatMode repeatModePref = getRepeatMode();
                ShuffleMode shuffleModePref = getShuffleMode();
                Playlist playlistFromLoader = Audio265401_PlaylistManager.getPlaylist();
                if (playlistFromLoader != null) {
                    playlist = playlistFromLoader;
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    // After loading, the playlist is written back to its file through the manager.
                    savePlaylist();
                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)) {
                // No stored file, so the playlist is built by expanding it instead.
                expandPlaylist();
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)) {
                RepeatMode repeatModePref = getRepeatMode();
                ShuffleMode shuffleModePref = getShuffleMode();
                Playlist playlistFromLoader = Audio265401_PlaylistManager.getPlaylist();
                if (playlistFromLoader != null) {
                    playlist = playlistFromLoader;
                    playlist.repeatMode = repeatModePref;
                    playlist.shuffleMode = shuffleModePref;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlaying) {
                        service.setPlaylist(playlist);
                        service.playerType = 1;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static setter, which must be called before
     * startService, together with the file name extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.SAVE", null,
                this, Audio265401_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio265401_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences =
                    getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor =
                        preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist equivalent to the local one;
     * transport buttons and service broadcasts use this to decide who handles them.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing =
                (service != null && playlist != null
                    && playlist.isSamePlaylist(service.getPlaylist())) ?
                true : false;
        return playing;
    }

    /**
     * Reads the saved name with OFF as default, so a fresh install yields OFF. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException; the playlist and
     * service are asked only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode repeatModePref = null;
        SharedPreferences preferences =
                getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName =
                    preferences.getString(PREF_KEY_REPEAT_MODE, RepeatMode.OFF.name());
            repeatModePref = RepeatMode.valueOf(repeatModeName);
        }

        if (repeatModePref == null) {
            if (playlist != null) {
                repeatModePref = playlist.repeatMode;
            }
            else if (service != null) {
                repeatModePref = service.getRepeatMode();
            }
            else {
                repeatModePref = RepeatMode.OFF;
            }
        }

        return repeatModePref;
    }

    /**
     * Yields SEQUENTIAL, the value it starts from; expand and build paths use it as the playlist's
     * shuffle mode.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleModePref =
                Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleModePref == null) {
            if (playlist != null) {
                shuffleModePref = playlist.shuffleMode;
            }
            else if (service != null) {
                shuffleModePref = service.getShuffleMode();
            }
            else {
                shuffleModePref = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleModePref;
    }

    /**
     * A missing telephony service is treated as a phone; otherwise any phone type except none
     * counts.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyMgr =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone =
                (telephonyMgr == null ||
                        telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ?
                true : false;
        return isPhone;
    }

    /**
     * Without a refresh item yet, only the request is remembered, and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a later menu creation does not start a stale
     * animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist. State changes redraw the list, position
     * changes move the seek bar and time label, and errors show their message as status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state =
                            intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                    int playerType =
                            intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position =
                                intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView =
                                    (TextView)findViewById(R.id.time_current);
                        }

                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.format(position));
                        }
                    }
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Audio265401 activity;

        /**
         * Walks the playlist and makes each item's cache entry agree with storage and with the
         * player. Entries marked playable whose file is gone, or for which storage is unavailable,
         * lose that mark; queued entries are downloaded when resuming is allowed; and the current
         * item's entry reflects the playing, streaming or paused state. It returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean autoDownload = CachePolicy.shouldResumeQueued();
                if (activity.service != null) {
                    boolean isCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.service.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Example: an entry marked playable whose cached file was deleted
                                // is set not playable, since isCachedFilePresent returns false.
                                if (cacheItem.playable && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setPlayable(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: streaming gives
                            // STREAMING, other playback gives PLAYING, and a pause gives PAUSED.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.service.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).playable
                                    && !(cacheEnabled && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setPlayable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }

                changed = false;
            }

            // The boolean is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when something changed and the task was not cancelled, so a
         * cancelled task never touches the views.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
