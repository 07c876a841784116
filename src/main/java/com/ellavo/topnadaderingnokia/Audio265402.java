/*
 * Runs a screen that lists audio tracks, plays them through a bound AudioService, and lets the
 * user set a track as ringtone, notification or alarm sound, share it or read its details in a
 * dialog. The playlist is either built straight from resource arrays or loaded and expanded by
 * Audio265402_PlaylistManager, which answers by broadcast; PlaylistManagerReceiver then adopts the
 * new list, syncs it to the service and redraws the adapter. onStart binds the service and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters them. Setting a
 * sound passes through the write-settings screen and the storage permission prompt, with
 * pendingRequestCode and pendingTrackIndex carrying the choice between steps.
 */
package com.ellavo.topnadaderingnokia;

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
 * Implements the adapter callbacks so PlaylistAdapter can report row taps through onItemClick and
 * build per-row menus through onCreateItemContextMenu; View.OnClickListener receives the transport
 * buttons, which onClick tells apart by view id.
 */
public class Audio265402 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 until onCreate fills it once from SiteUtils.getThemeColor; the share handlers later pass
     * it to SiteUtils.getSiteName to build fallback text when no track text is available.
     */
    int defaultStationIndex;

    // Seek bar
    private SeekBar seekBar;

    /**
     * Text and scroll offset for the track info dialog (id 2). showTrackInfo and the info
     * listeners fill these, onPrepareDialog reads them into the views, and onSaveInstanceState
     * writes them to the Bundle so onCreate can restore them and the dialog shows the same content
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog(3) and cleared when the
     * fetch finishes, fails or is cancelled; onSaveInstanceState keeps it under GettingTrackInfo,
     * and onCreate uses its presence to request a fresh playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so the progress dialog's cancel listener and onDestroy can
     * call cancel(true) on it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of a live stream whose info lookup reported error code -1 or -3. isNewHtml compares
     * against it, so opening that stream's info again skips the network lookup and shows an info
     * dialog without stream details.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; it routes
     * loading through the manager service, makes onStop save the playlist and makes onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Checked once the service connects and at the end of refreshList; when set, track 0 is played
     * and the flag cleared so playback starts at most once.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * reset in onPause; onDestroy and onUserLeaveHint stop playback only while it is false, so a
     * recreation for rotation keeps the track playing.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action exists only after the options menu is built, so this stays null until
     * onCreateOptionsMenu finds it while refreshNeeded is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the menu existed; onCreateOptionsMenu replays it
     * through startRefreshProgress, and it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is up; its OK button and cancel listener clear it,
     * onPrepareDialog fills the dialog only when it is set, and onCreate uses the restored value
     * to request a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The pending sound choice: 1 ringtone, 2 notification, 3 alarm, -1 none. It doubles as the
     * request code for the storage permission prompt, while pendingTrackIndex holds the playlist
     * row the choice applies to.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Last message shown in the track title view, saved as StatusText and written back to the view
     * by onCreate after recreation.
     */
    private String statusText;
    /**
     * Latest toolbar colour from onToolbarSwatchReady; a -1 swatch leaves the previous value.
     */
    private int toolbarColor;

    private static boolean sAutoStartEnabled;

    /**
     * Self-managed ReachabilityChecker object for this class.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType;

    /**
     * Assigned by audioConnection when the bind completes and nulled in onDestroy, so callers
     * check it for null before sending play, pause or stop requests.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list the adapter shows. It is replaced wholesale by onCreate, the manager broadcasts or
     * audioConnection adopting the service's equal list, and its current index selects the track
     * to play.
     */
    private Playlist playlist;

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and unregistered and nulled in onStop, so each is registered at most once per visible
     * period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created on first use and then reused, so quick repeat-mode taps replace the text of one
     * toast instead of queueing several.
     */
    private Toast statusToast;

    private int unsetMarkerA;
    private int unsetMarkerB;

    /**
     * serviceBound is true between connect and disconnect; bindRequested is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind still in progress is
     * released as well, and onStart and playTrackAt check them to avoid binding twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * All five options start true in the constructor; they gate the context menu entries, their
     * handlers in onContextItemSelected and the share action in the options menu.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;

    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private CacheLoader pendingCacheLoader;

    /**
     * Set when cacheConnection connects and cleared on disconnect, together with
     * pendingCacheLoader.
     */
    private boolean cacheServiceBound;
    /**
     * Flipped on every BlinkTimer tick so the current time view alternates between shown and
     * hidden.
     */
    private boolean blinkPhase;
    private BlinkTimer blinker;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread; showTrackInfo and onPrepareDialog post dialog and
     * toast work through it.
     */
    private final Handler handler;
    /**
     * Looked up lazily by setCurrentTimeText and then reused by the blinker.
     */
    private TextView currentTimeView;

    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to reach
     * the dialog's fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Looked up lazily by setStatusText; playTrackAt and onStop null it so the next use looks the
     * view up again.
     */
    private TextView trackTitleView;

    /**
     * Display rotation captured in onCreate, -1 until then; onPause stops playback only when the
     * rotation is unchanged, so a pause caused by turning the device does not stop the track.
     */
    private int initialRotation;

    /**
     * Both connections are anonymous classes built in the constructor so their callbacks can reach
     * this instance.
     */
    private ServiceConnection audioConnection;

    private ServiceConnection cacheConnection;

    /**
     * Repeats itself every second while the service is playing; see the constructor.
     */
    private Runnable progressUpdater;

    static {
        // The checker is static, so every instance of this activity shares one for
        // isParentReachable.
        reachabilityChecker = new AndromoActivity.ReachabilityChecker();
        sAutoStartEnabled = true;
    }

    /**
     * Sets the -1 "none" markers, makes every share and sound option visible, and builds the
     * connection callbacks, the blink timer task and the progress updater so they capture this
     * instance.
     */
    public Audio265402() {
        this.defaultStationIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.statusToast = null;
        this.unsetMarkerA = -536870913;
        this.unsetMarkerB = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.showRingtoneOption = true;
        this.showNotificationOption = true;
        this.showAlarmOption = true;
        this.showShareOption = true;
        this.showShareAction = true;
        this.blinkPhase = false;
        this.handler = new Handler();
        this.initialRotation = -1;

        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service instance; the cast assumes the
                // bound service returns a ServiceBinder.
                Audio265402.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio265402.this.serviceBound = true;
                // Nothing is reconciled until onCreate or a broadcast has produced a playlist; a
                // connection that arrives first only records the service and waits for
                // syncServicePlaylist or refreshList.
                if (Audio265402.this.playlist != null && Audio265402.this.audioService != null) {
                    final Playlist servicePlaylist = Audio265402.this.audioService.getPlaylist();
                    // A non-empty service list that isSamePlaylist matches is adopted as ours, so
                    // the activity and service share one instance and one current index, and the
                    // adapter is pointed at it. A non-empty service list for a different playlist
                    // is left playing untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio265402.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio265402.this.playlist = servicePlaylist;
                            Audio265402.this.audioService.playerType = 1;
                            Audio265402.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio265402.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // The service has no tracks yet, so it takes our list with autoplay off;
                        // playback starts only on an explicit request.
                        Audio265402.this.audioService.setPlaylist(Audio265402.this.playlist);
                        Audio265402.this.audioService.playerType = 1;
                        Audio265402.this.audioService.setAutoPlay(false);
                    }
                    // A start requested before the service was available happens now; the flag is
                    // cleared so later reconnects do not replay track 0.
                    if (Audio265402.this.autoStartPending) {
                        Audio265402.this.playTrackAt(0);
                        Audio265402.this.autoStartPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio265402.this.serviceBound = false;
            }
        };

        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // On connect the cache service queues the activity's cache file; on disconnect any
                // pending loader is dropped along with the bound flag.
                Audio265402.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio265402.this.cacheServiceBound = true;
                Audio265402.this.cacheService.queueFile("Audio265402_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio265402.this.cacheServiceBound = false;
                Audio265402.this.pendingCacheLoader = null;
            }
        };

        // Each tick shows the time view when blinkPhase is true and hides it otherwise, then flips
        // the phase, so two ticks make one blink cycle. Ticks before the view has been looked up
        // do nothing.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio265402.this.currentTimeView != null) {
                    if (Audio265402.this.blinkPhase) {
                        Audio265402.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio265402.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio265402.this.blinkPhase = (!Audio265402.this.blinkPhase);
                }
            }
        });

        // Reads the service position into the seek bar and time label, then reposts itself on the
        // seek bar after 1000 ms only while the service is playing, so pausing or stopping ends
        // the loop. A position of -1 gives label 0:00 and a progress of -1, which SeekBar clamps
        // to its minimum.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio265402.this.audioService != null) {
                    if (Audio265402.this.seekBar != null) {
                        final int position = Audio265402.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio265402.this.seekBar.setProgress(position);
                            Audio265402.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio265402.this.seekBar.setProgress(position);
                            Audio265402.this.setCurrentTimeText("0:00");
                        }
                        if (Audio265402.this.audioService.isPlaying()) {
                            Audio265402.this.seekBar.postDelayed(Audio265402.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text as title, then artist, album and year in parentheses, then the uri when
     * shouldShareUri allows. Example: title Song, artist A, no album, year 1999 gives "Song (A,
     * 1999)"; with only a year it gives "Song (1999)". Without a title the bare uri is used and
     * shouldShareUri is not consulted; a null item gives an empty description. The result is
     * always wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                itemDesc = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemDesc += " (";
                    if (hasArtist) {
                        itemDesc += artist;
                        if (hasAlbum) {
                            itemDesc = itemDesc + ", " + album;
                        }
                        if (hasYear) {
                            itemDesc = itemDesc + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemDesc += album;
                        if (hasYear) {
                            itemDesc = itemDesc + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemDesc += year;
                    }
                    itemDesc += ")";
                }
                if (item.shouldShareUri()) {
                    if (itemDesc.length() > 0) {
                        itemDesc += " ";
                    }
                    itemDesc += item.uri;
                }
            }
            else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDesc = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, itemDesc);
    }

    /**
     * Stores the pending pair first so onRequestPermissionsResult, which receives only the request
     * code, can read the track index back. With storage permission already granted the sound is
     * set at once; otherwise a rationale dialog comes first when the system asks for one, and the
     * system prompt follows.
     */
    private void requestStoragePermissionFor(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Only the positive answer goes on to the system request; every other outcome
                        // clears the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio265402.this.pendingRequestCode = -1;
                                Audio265402.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field rather than the parameter, which holds the same
                                // code unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio265402.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio265402.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio265402.this.pendingRequestCode = -1;
                                Audio265402.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio265402.this.pendingRequestCode = -1;
                        Audio265402.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing, and the pair is cleared in every case.
            switch (pendingRequestCode) {
                case 1: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age in
     * milliseconds. The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver; onCreate passes 0 while track info is showing or being fetched, and
     * 86400000 (24 hours) otherwise.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.action.LOAD", null, this, Audio265402_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265402_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the running task and pending item at once, then posts the dialog work through the
     * handler so it runs on the main thread whichever thread delivered the result. The progress
     * dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem pendingItem, final TrackInfo trackInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio265402.this.removeDialog(3);
                    // The identity check against TrackInfo.empty() catches the empty result
                    // onPrepareDialog passes for a stream that failed before; that path, like a
                    // null result, shows only the title and no stream details.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // With a current song the title reads item title, a blank line, then
                            // the song; for example "Radio X", blank line, "Artist - Song".
                            Audio265402.this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            Audio265402.this.trackInfoTitle = pendingItem.title;
                        }
                        // Five lines: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate, joined with the platform
                        // line separator.
                        Audio265402.this.trackInfoShoutcast = ((trackInfo.status != 0) ? Audio265402.this.getString(R.string.metadata_status_online) : Audio265402.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio265402.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Audio265402.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Audio265402.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Audio265402.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        Audio265402.this.trackInfoTitle = pendingItem.title;
                        Audio265402.this.trackInfoShoutcast = "";
                    }
                    // Live streams carry no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    Audio265402.this.trackInfoArtist = "";
                    Audio265402.this.trackInfoAlbum = "";
                    Audio265402.this.trackInfoYear = "";
                    Audio265402.this.trackInfoDescription = pendingItem.description;
                    Audio265402.this.trackInfoScrollY = 0;
                    Audio265402.this.showingTrackInfo = true;
                    Audio265402.this.showDialog(2);
                    Audio265402.this.isNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its name under
     * REPEAT_MODE in the shared preferences file that getRepeatMode reads, so the choice outlives
     * the activity. commit writes synchronously. A null or empty message skips the toast, which is
     * how the options-menu items call it.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(message);
                this.statusToast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * back key or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only for a non-null uri other than the last one whose lookup failed. Example: after a
     * failure on stream U, isNewHtml(U) is false and any other stream gives true.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service maps that uri to.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Like requestStoragePermissionFor, it records the pair first. A positive answer opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues from there; any other answer clears the pair.
     */
    private void requestWriteSettingsFor(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio265402.this.pendingRequestCode = -1;
                        Audio265402.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                        Audio265402.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio265402.this.pendingRequestCode = -1;
                        Audio265402.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio265402.this.pendingRequestCode = -1;
                Audio265402.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected when possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the content is identical, only the service's resume position is copied and the
                // list is handed over.
                if (!servicePlaylist.equals(this.playlist)) {
                    // A service playing a different playlist keeps its own list, and the new one
                    // is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index while it still points at the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by uri. Example: a playing track that moved from row 2 to row
                    // 5 after expansion is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service already had a playlist, resumeState takes the service's
                // resume position.
                newPlaylist.resumeState = this.audioService.getResumeState();
            }
            // Reached whenever the service is bound, including when it had no playlist, so the new
            // list always replaces the service's.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Remembers the text for onSaveInstanceState and writes it to the title view, looking the view
     * up again if it was cleared.
     */
    private void setStatusText(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Sets the playlist's current index first so the service starts from it. Playback needs both
     * an adapter item at that position and a bound service; otherwise the call only moves the
     * index. The play intent goes through startService so playback is not tied to the binding, and
     * a bind is also requested when the activity is not yet bound.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? ((AudioItem) playlistAdapter.getItem(index)) : null) != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
                this.startService(intent);
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setTrackAsSound(final int trackIndex, final int soundType) {
        // The string "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted external
        // storage the user is told the sound type cannot be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                AudioItem selected = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selected = this.playlist.getItem(trackIndex);
                }
                AudioItem audioItem = null;
                if (selected != null) {
                    audioItem = selected;
                }
                if (audioItem != null) {
                    // Live streams are refused for every sound type, and ringtones are refused on
                    // devices without telephony. Otherwise SetRingtoneService receives the item,
                    // the playlist folder and the RingtoneManager type, and replies with a
                    // RINGTONE_SET or ERROR broadcast.
                    if (audioItem.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Returns "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Builds an empty expander-based playlist with manual expand mode and the current repeat and
     * shuffle modes, and passes it to the manager through its static setter before starting the
     * service, so the service finds it when the intent arrives. The resource array ids tell it
     * what to expand, and SAVE_AFTER_EXPANDING has it write the result file. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio265402_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio265402/playlist_747826_417767_265402";
        playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio265402_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265402_track_files);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265402_track_titles);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265402_track_descriptions);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265402_track_types);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265402_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into the existing
     * one. It then scrolls to the row saveListPosition stored. A pending autostart plays track 0
     * only when the service is stopped, or paused on a different playlist, and the flag is cleared
     * either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio265402));
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.autoStartPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
                this.autoStartPending = false;
            }
        }
    }

    /**
     * Reads the name setRepeatMode stored, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException for a name that matches no RepeatMode constant, so anything writing
     * REPEAT_MODE must use name().
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Yields SEQUENTIAL on every call, so expanders and loaded playlists get sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row in the activity's own preferences under listIndex, which
     * refreshList reads back. When no row is fully visible, for example with an empty list, the
     * layout manager returns -1 and 0 is stored.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition;
            if ((findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks the time view up once and reuses it; before the layout has the view the text is
     * dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's list
     * isSamePlaylist matches ours; button handlers and AudioServiceReceiver use it to decide
     * whether the service is playing this screen's list.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 system settings can be written without a runtime grant, so the write-settings
     * step is skipped there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Phone type PHONE_TYPE_NONE hides
     * the ringtone option and refuses ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view as a spinner when the menu item exists; otherwise
     * progressPending records the request and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any pending request, so a later menu
     * build does not restart it.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks the service
     * to write it to the playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.action.SAVE", null, this, Audio265402_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265402_playlist.json");
        Audio265402_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the row position; onContextItemSelected reads both back. The ringtone
        // entry also needs telephony, matching the refusal in setTrackAsSound.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio265402_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return Audio265402.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Return from the write-settings screen opened by requestWriteSettingsFor. When writing is
        // now allowed and a choice is still pending, the storage permission step follows; a
        // refusal clears the pair. Every result also goes to super.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionFor(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Hands our playlist to the service and starts it at the playlist's current index, or
            // at 0 without a playlist, with player type 1.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays our list, rewind and skip requests go to it; otherwise
                // only the local current index moves and the list is redrawn to show the new
                // selection. Without a playlist the user gets an error toast.
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    this.getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    this.getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the new
                // mode and announcing it in a toast.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 has no row and goes straight to super. Handled groups return true even
        // when their action does nothing because a precondition failed.
        final int itemId = menuItem.getItemId();
        boolean contextItemSelected;
        if (itemId != -1) {
            contextItemSelected = true;
            switch (menuItem.getGroupId()) {
                default: {
                    contextItemSelected = super.onContextItemSelected(menuItem);
                    break;
                }
                // The sound groups run the same two steps: first write-settings permission when
                // required, then storage permission. The row index travels as pendingTrackIndex
                // through both.
                case 1: {
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(1, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(2, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionFor(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsFor(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.showShareOption) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                // Uses describeItem for the row and falls back to the listening_to
                                // text with the site name when the description is empty; the text
                                // goes out as a plain-text SEND intent.
                                String shareText = this.describeItem(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, SiteUtils.getSiteName(this, this.defaultStationIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (this.playlist != null) {
                        // Stores the row's item and opens the progress dialog; onPrepareDialog(3)
                        // starts the actual lookup.
                        final AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.trackType.isLive();
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                        break;
                    }
                    break;
                }
                case 11: {
                    if (this.playlist != null) {
                        // Downloadable, non-live items are downloaded through the bound cache
                        // service, or through a DOWNLOAD intent when it is not bound. This group
                        // asks for autoplay after downloading; group 12 does the same without
                        // autoplay.
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        // Cancelling needs the bound cache service; without it the selection is
                        // ignored.
                        final AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop apply only when the row is the current track of the service's
                    // list; rows of another playlist or other rows are ignored. Autoplay is turned
                    // off first so the service does not resume on its own.
                    boolean isCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent;
                        if (samePlaylist) {
                            isCurrentTrack = isCurrent;
                            if (this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 17: {
                    boolean isCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean isCurrentTrack = isCurrent;
                        if (samePlaylist) {
                            isCurrentTrack = isCurrent;
                            if (this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        // For the current track the service state is reset as well; for any row
                        // the cached position is set to 0 when the cache service is bound. The
                        // list is redrawn only when something was reset.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            updated = true;
                        }
                        if (updated) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetState();
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                            }
                        }
                        else {
                            updated = false;
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                                updated = true;
                            }
                        }
                        if (updated) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    if (this.playlist != null) {
                        // Deletes the row's cached file directly through the bound cache service,
                        // or through a DELETE intent otherwise.
                        final AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                                break;
                            }
                            final Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else {
            contextItemSelected = super.onContextItemSelected(menuItem);
        }
        return contextItemSelected;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio265402_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once; the value is -1 only on a fresh instance.
        if (this.defaultStationIndex == -1) {
            this.defaultStationIndex = SiteUtils.getThemeColor(this);
        }
        // This local becomes true when a track info fetch was in progress at save time; with the
        // restored field it makes the playlist load ask for age 0.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.autoStartPending = false;
        // When the manager is idle, an expandable playlist is loaded through the service and
        // arrives later by broadcast; otherwise the playlist is built synchronously from the
        // resource arrays and shown at once.
        if (!Audio265402_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265402_track_types, R.array.Audio265402_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(this.showingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio265402/playlist_747826_417767_265402";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio265402_track_files, R.array.Audio265402_track_titles, R.array.Audio265402_track_descriptions, R.array.Audio265402_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        }
        else {
            // The manager is already busy, so no new load starts; a fresh start only works out the
            // flags, and a running expansion gets its spinner back.
            if (bundle == null) {
                this.refreshNeeded = Playlist.isExpandable(this, R.array.Audio265402_track_types, R.array.Audio265402_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            if (Audio265402_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdBanner.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        // Managed dialogs are built once and reused until removeDialog; onPrepareDialog fills them
        // on every showDialog. Id 2 is the track info view, id 3 the indeterminate progress shown
        // during a lookup.
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio265402.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio265402.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running lookup and drops the
                        // dialog, so the next request builds a new one.
                        if (Audio265402.this.infoTask != null) {
                            Audio265402.this.infoTask.cancel(true);
                            Audio265402.this.infoTask = null;
                            Audio265402.this.pendingItem = null;
                            Audio265402.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // Action flag 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share on the toolbar; without
        // showShareAction the item is removed.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and any spinner
        // requested before the menu existed is started now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is stopped when the activity is really finishing; during a configuration change
        // retainingInstance keeps it running. The lookup task is cancelled and the service
        // reference dropped.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                break;
            }
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the scroll position before expanding so refreshList can restore it once the
            // expanded list arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a loaded playlist; without one the item falls through to
                // super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.stop: {
                handled = true;
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case R.id.share: {
                // While the service is active the text comes from its now-playing line, unless
                // that equals the no_track text, plus the current item's uri when shouldShareUri
                // allows. Otherwise the playlist's current item is described. Empty text falls
                // back to the site name.
                String listeningText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        listeningText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningText = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText = listeningText;
                if (listeningText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, SiteUtils.getSiteName(this, this.defaultStationIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        // Items not handled here go to super.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the screen pauses without a rotation change, so the audio does
        // not continue after leaving this screen. The list position is saved on every pause.
        if (this.audioService != null && this.audioService.isPlaying()) {
            final Display defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                final int rotation = defaultDisplay.getRotation();
                if (this.initialRotation == rotation) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, artist, album, year, stream details and description, is shown
        // with its heading and divider when its text is non-empty and hidden with GONE otherwise.
        // An empty title shows track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out; scrolling
                            // before layout would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio265402.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use RemoteTrackInfoTask2 unless the uri failed before, in which
                // case the dialog opens at once without stream details.
                if (item.trackType.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        final RemoteTrackInfoTask2 remoteTrackInfoTask = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                Audio265402.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(final String html, final int code) {
                                // Only codes -1 and -3 record the uri as failed; other codes leave
                                // it eligible for another lookup.
                                switch (code) {
                                    case -3:
                                    case -1: {
                                        Audio265402.this.lastBadHtml = html;
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            }
                        });
                        this.infoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { item.uri });
                    }
                    else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    // Files and assets read their own metadata; a null result shows empty artist,
                    // album and year.
                    this.pendingItem = item;
                    final RemoteTrackInfoListener trackInfoListener = new RemoteTrackInfoListener() {
                        @Override
                        public final void onRemoteTrackInfo(final RemoteTrackInfo remoteTrackInfo) {
                            Audio265402.this.removeDialog(3);
                            Audio265402.this.pendingItem = null;
                            Audio265402.this.trackInfoTitle = item.title;
                            if (remoteTrackInfo != null) {
                                Audio265402.this.trackInfoArtist = remoteTrackInfo.artist;
                                Audio265402.this.trackInfoAlbum = remoteTrackInfo.album;
                                Audio265402.this.trackInfoYear = remoteTrackInfo.year;
                            }
                            else {
                                Audio265402.this.trackInfoArtist = "";
                                Audio265402.this.trackInfoAlbum = "";
                                Audio265402.this.trackInfoYear = "";
                            }
                            Audio265402.this.trackInfoShoutcast = "";
                            Audio265402.this.trackInfoDescription = item.description;
                            Audio265402.this.trackInfoScrollY = 0;
                            Audio265402.this.showingTrackInfo = true;
                            Audio265402.this.infoTask = null;
                            Audio265402.this.showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.infoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder sounds and uri a.mp3 give sounds/a.mp3.
                            String path = item.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // When the asset cannot be opened, the info dialog still opens with
                            // just the title and description.
                            ex.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio265402.this.removeDialog(3);
                                        Audio265402.this.pendingItem = null;
                                        Audio265402.this.infoTask = null;
                                        Audio265402.this.trackInfoTitle = item.title;
                                        Audio265402.this.trackInfoArtist = "";
                                        Audio265402.this.trackInfoAlbum = "";
                                        Audio265402.this.trackInfoYear = "";
                                        Audio265402.this.trackInfoShoutcast = "";
                                        Audio265402.this.trackInfoDescription = item.description;
                                        Audio265402.this.trackInfoScrollY = 0;
                                        Audio265402.this.showingTrackInfo = true;
                                        Audio265402.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(trackInfoListener);
                        this.infoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio265402.this.removeDialog(3);
                        Toast.makeText(Audio265402.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the repeat submenu item that matches the stored mode; OFF and any other value
        // check the off item.
        int itemId = R.id.repeat_mode_off;
        final MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (this.getRepeatMode()) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionFor; only the first grant result is read,
        // and an empty array counts as denied. The pending pair is cleared for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes only expandable playlists: an EXPANDED status triggers a new expansion and
        // SAVED reloads the file with a 24-hour maximum age. Other statuses leave the list alone.
        if (this.playlistExpandable) {
            AdBanner.refresh();
            final PlaylistStatus status = Audio265402_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change so onDestroy and onUserLeaveHint leave playback running.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys must match those read in onCreate, including LastBad7Html. The scroll offset is
        // read from the dialog only while it is showing; otherwise the last stored value is saved.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to SoundboardService with a START action and player type 1 unless a bind is
        // already done or in progress; audioConnection finishes the setup once the bind completes.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // The service receiver listens for state, now-playing text, position, track and error
        // broadcasts; the ringtone and playlist receivers listen for their services' replies.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved unless the manager is already saving or expanding, so two
        // writes do not overlap.
        if (this.playlistExpandable && !Audio265402_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheRefreshTask != null) {
            this.cacheRefreshTask.cancel(true);
            this.cacheRefreshTask = null;
        }
        // Unbinds even when only a bind request is outstanding, and clears both flags so the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped so they are looked up again after restart, and the spinner
        // is stopped.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int otherColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through Home or a similar user action stops playback unless a configuration
        // change is under way.
        if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager service's replies: a loaded or expanded playlist replaces ours, a
     * missing file starts an expansion, and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean updateService = false;
            final String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided before this.playlist is replaced. isSamePlaylist has to
                // compare the service's list with the playlist shown until now; after the
                // assignment it would compare against the freshly loaded one.
                if (Audio265402.this.audioService != null && (Audio265402.this.audioService.getPlaylist() == null || Audio265402.this.audioService.getPlaylist().isSamePlaylist(Audio265402.this.playlist))) {
                    updateService = true;
                }
                // The saved repeat and shuffle modes are copied onto the incoming list so loading
                // or expanding does not reset them.
                final Playlist.RepeatMode repeatMode = Audio265402.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio265402.this.getShuffleMode();
                final Playlist loaded = Audio265402_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio265402.this.playlist = loaded;
                    Audio265402.this.playlist.repeatMode = repeatMode;
                    Audio265402.this.playlist.shuffleMode = shuffleMode;
                    Audio265402.this.syncServicePlaylist(Audio265402.this.playlist);
                    Audio265402.this.refreshList();
                    // The loaded list is saved again right away; the expanded branch does not need
                    // this because expandPlaylist asked the service to save after expanding.
                    Audio265402.this.savePlaylist();
                    if (updateService) {
                        Audio265402.this.audioService.setPlaylist(Audio265402.this.playlist);
                        Audio265402.this.audioService.playerType = 1;
                    }
                }
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                Audio265402.this.expandPlaylist();
            }
            else if ("com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio265402.this.audioService != null && (Audio265402.this.audioService.getPlaylist() == null || Audio265402.this.audioService.getPlaylist().isSamePlaylist(Audio265402.this.playlist))) {
                    updateService = true;
                }
                final Playlist.RepeatMode repeatMode = Audio265402.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio265402.this.getShuffleMode();
                final Playlist expanded = Audio265402_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio265402.this.playlist = expanded;
                    Audio265402.this.playlist.repeatMode = repeatMode;
                    Audio265402.this.playlist.shuffleMode = shuffleMode;
                    Audio265402.this.syncServicePlaylist(Audio265402.this.playlist);
                    Audio265402.this.refreshList();
                    if (updateService) {
                        Audio265402.this.audioService.setPlaylist(Audio265402.this.playlist);
                        Audio265402.this.audioService.playerType = 1;
                    }
                }
                Audio265402.this.stopRefreshProgress();
            }
            else if (!"com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ellavo.topnadaderingnokia.Audio265402.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a status name that matches no constant;
                    // only ERROR_EXPANDING changes anything here.
                    final PlaylistStatus valueOf = PlaylistStatus.valueOf(status);
                    switch (valueOf) {
                        case ERROR_EXPANDING: {
                            Audio265402.this.stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Acts only on broadcasts that arrive while the service plays this screen's list; state
     * changes redraw the rows, position changes move the seek bar and time label, and errors show
     * their message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio265402.this.isServicePlayingPlaylist()) {
                if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                    intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
                    final RecyclerView.Adapter adapter = Audio265402.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio265402.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                        Audio265402.this.seekBar.setProgress(position);
                        Audio265402.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                }
                else if (!"com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action) && "com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio265402.this.setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-uri records with the playlist and the service's playback
     * state on a background thread, and returns whether anything changed. The activity field must
     * be set before execute, since doInBackground reads it without a check. The loop checks
     * isCancelled on every row, so onStop's cancel(true) ends it early.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio265402 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Without available storage no cached file counts as present, so every row marked
                // playable loses that flag.
                final boolean cachingEnabled = CachePolicy.isStorageAvailable();
                final boolean downloadingAllowed = CachePolicy.shouldResumeQueued();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Outside this playlist the comparison item is AudioItem.empty(), and every
                    // row is treated as not current.
                    final AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A row stays playable only while caching is available and its
                                // file exists on disk.
                                if (cacheItem.playable && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setPlayable(uri, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only when CachePolicy allows; otherwise
                                // rows still marked PLAYING or STREAMING that are not the current
                                // track are set to STOPPED.
                                if (downloadingAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is handled after the stale states are cleared, so it
                            // ends with the service's live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).playable && !(cachingEnabled && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setPlayable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // Wraps the result in a Boolean for the untyped AsyncTask.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // Redraws only when something changed and the task was not cancelled.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
