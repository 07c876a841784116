/*
 * Activity that lists audio tracks, controls playback through a bound playback service, and offers
 * per-track actions: set as ringtone, notification or alarm sound, share, cache downloads and a
 * track-info dialog. The playlist is built straight from resource arrays, or, when expandable,
 * requested from Audio265403_PlaylistManager. The manager answers with broadcasts, and
 * PlaylistManagerReceiver turns those into the shared playlist field and hands it to the service.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters. Setting a sound runs a permission chain that carries the action and the
 * playlist position in two fields across dialogs and callbacks. Track info shows progress dialog 3
 * while a task fetches metadata, then dialog 2 with the result.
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Main activity for the audio player in Soundboard. The audio player displays
 * buttons to play, pause, rewind, and forward one track, and it displays a list of
 * all the tracks available to play.
 *
 * If an {@link AudioService} is active, this activity displays the
 * {@link AudioService}'s playlist instead of its own.
 */
public class Audio265403
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean debugFlag = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Created in onCreate; playItem, onClick, the receivers and several context-menu cases call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * refreshList scrolls it to the saved row and saveScrollPosition reads the first fully visible
     * row from it, so both need it to be set in onCreate.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily in setStatusText and set back to null in playItem and onStop, so the next
     * status update finds the view again in the current layout.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * Vertical scroll of the track-info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog is open and onPrepareDialog reapplies it; it is reset to 0 whenever fresh
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 shows. showTrackInfo or a track-info listener fills
     * them, and they survive recreation through the saved instance state; a null or empty value
     * hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Track whose details were asked for from the context menu. It is non-null while progress
     * dialog 3 is pending, is read when dialog 3 is prepared, and is cleared when a result, a
     * failure or a cancel arrives.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by CacheTrackInfoListener.onError for statuses -1 and -3 and compared by isNewBadHtml. A
     * live item whose uri equals it is shown with empty info instead of being fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is open. Its OK button and its cancel both clear it, and
     * onSaveInstanceState uses it to decide whether to capture the scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources need the playlist manager. It gates loading in onCreate,
     * reloading in onRestart and saving in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts item 0, and both clear it after
     * use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is recreated, so that
     * onDestroy and onUserLeaveHint leave playback running; onPause resets it.
     */
    private boolean configurationChanging;

    /**
     * The list the adapter shows. Manager broadcasts replace it, and onServiceConnected swaps in
     * the service's own object when both hold the same tracks.
     */
    private Playlist playlist;
    private Audio265403.CacheStateTask cacheTask;
    private CacheLoader cacheObserver;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays showRefreshAction when it is set.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu. When false, onCreateOptionsMenu removes the item
     * and nulls refreshMenuItem, so showRefreshAction and hideRefreshAction leave the menu alone.
     */
    private boolean refreshPending;
    private String statusText;

    /**
     * -1 means not yet filled. onCreate fills it once, and both share paths pass it to
     * SiteUtils.getSiteName for the fallback text.
     */
    int defaultStationIndex = -1;
    /**
     * With pendingRequestType, this holds the sound action (1 ringtone, 2 notification, 3 alarm)
     * and the playlist position. They carry across the rationale dialog, the write-settings screen
     * and onRequestPermissionsResult, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int noSelectionFlag = 0xdfffffff;
    private int noSelectionFlagAlt = 0xdfffffff;
    /**
     * True from onServiceConnected until a disconnect or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Together with serviceBound it stops
     * onStart and playItem from binding twice, and it lets onStop unbind a connection that is
     * still being made.
     */
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean timeVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted here run on the main thread,
     * where the dialog and view calls they make belong.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate. onPause compares the current rotation with it to tell
     * a rotation restart from a real pause.
     */
    private int lastRotation = -1;

    /**
     * Connection for the playback service, bound from onStart or playItem.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so calls on audioService are
            // direct method calls rather than intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty playlist with the same tracks, the
                // activity adopts the service's object so the current index and state match what
                // is playing. A non-empty playlist with other tracks is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoPlay(updateCacheState());
                        updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it takes this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoPlay(updateCacheState());
                }

                updateCacheState();

                // Autoplay waits for the connection because playItem does nothing to the service
                // while audioService is null.
                if (pendingAutoPlay) {
                    playItem(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service. Once it is connected, isCachedFile, CacheStateTask
     * and the download, cancel and delete menu cases call cacheService directly instead of sending
     * intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Queues the activity's cache data file with the service as soon as the connection is
            // up.
            cacheService.queueFile("Audio265403_cache.dat");
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The observer is dropped together with the binding, and the cache state hook runs
            // again.
            cacheObserver = null;
            updateCacheState();
        }
    };

    /** Toggles the visibility of the current time text each time it runs. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                // The flag flips after every run, so the label alternates between VISIBLE and
                // INVISIBLE on successive ticks. The first run hides it, because timeVisible
                // starts false; while the view is null nothing flips.
                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the seek bar once a second while the service is playing. */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, and the label then reads 0:00.
                    // Any other value goes to the seek bar and is formatted by TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }

                    // Reschedules itself one second later only while the service reports playing,
                    // so the loop ends on its own once playback pauses or stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    updateSeekBarState();
                }
            }
        }
    };


    /**
     * Builds share text for one track: the title, then any of artist, album and year in
     * parentheses, then the uri when the item allows it to be shared. With no title it uses the
     * uri alone. For example, title "Rain", artist "Ana", no album and year "2001" give "Rain
     * (Ana, 2001)", which is then wrapped by listening_to.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;

            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDate = date != null && date.length() > 0;

                // The parentheses appear only if at least one part exists, and commas go only
                // between present parts, so album and year without an artist give "(Album, 2001)".
                if (haveArtist || haveAlbum || haveDate) {
                    listeningText = listeningText + " (";

                    if (haveArtist) {
                        listeningText = listeningText + artist;

                        if (haveAlbum) {
                            listeningText = listeningText + ", " + album;
                        }

                        if (haveDate) {
                            listeningText = listeningText + ", " + date;
                        }

                    } else if (haveAlbum) {
                        listeningText = listeningText + album;

                        if (haveDate) {
                            listeningText = listeningText + ", " + date;
                        }

                    } else if (haveDate) {
                        listeningText = listeningText + date;
                    }

                    listeningText = listeningText + ")";
                }

                // On this branch the title is non-empty, so the uri always follows after a single
                // space when shouldShareUri allows it.
                if (item.shouldShareUri()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }

                    listeningText = listeningText + item.uri;
                }
            } else {
                // With no title, the bare uri is used, or an empty string when the uri is missing
                // too.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }

        // Every path, including a null item that skipped all of the above with an empty string,
        // goes through the listening_to format.
        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    /**
     * Request permission to write by alerting the user and either approving or
     * denying the request.
     */

    private void requestStoragePermission(final int requestCode, final int requestType) {
        // Stored first because the permission result arrives later in onRequestPermissionsResult,
        // which reads pendingRequestType as the playlist position.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        // There are three outcomes: a rationale dialog, a direct system request, or an immediate
        // setAsSound when the permission is already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // check if we need to give rationale before requesting permission

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this one listener, so which is the
                        // only way to tell OK from Cancel; any other value is treated as Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read back from the field, which still holds the
                                // requestCode stored at the start unless something cleared it in
                                // between.
                                ActivityCompat.requestPermissions(Audio265403.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);

            } else {
                // don't need rationale, request permission

                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // we already have permission, set requested sound now

            switch (requestCode) {
                // requestType is the playlist position chosen in the context menu, and the request
                // code picks the RingtoneManager type; an unknown code does nothing.
                case 1: // ringtone
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // notification sound
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // alarm sound
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared here because no asynchronous result will follow on this path.
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Ask the user to allow writing system settings, then open the system
     * screen that grants it.
     */
    private void requestWriteSettings(int requestCode, int requestType) {
        // Saved before the dialog so that onActivityResult can resume the storage step with the
        // same action and position after the system screen returns.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;

                    // Opens the system screen for writing settings for this package. Request code
                    // 50 is what onActivityResult matches to continue the chain.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };

        // Back or a touch outside drops the pending request, the same as Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Asks the playlist manager to load the saved playlist, accepting it only
     * if it is not older than the given age.
     */
    private void loadPlaylist(long cacheDurationMillisecs) {
        // Load request for the saved JSON file. The reply comes back as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the playlist from
        // resources instead.
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.LOAD", null,
                this, Audio265403_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265403_playlist.json");
        // Maximum accepted age in milliseconds. Callers pass 86,400,000 (1000 × 60 × 60 × 24, one
        // day), or 0 from onCreate while track info is shown or pending.
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheDurationMillisecs);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields for a live item from stream metadata; showTrackInfoAsync calls it
     * just before showing the dialog.
     */
    private void showTrackInfo(AudioItem item, TrackInfo info) {
        // The result is compared by identity with TrackInfo.empty(), so only null or that exact
        // instance takes the title-only branch.
        if (info != null && info != TrackInfo.empty()) {
            String lineFeed = System.getProperty("line.separator");

            // When a current song is known, the title becomes the item title, two line separators,
            // then the song title, so the song appears below a blank line.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream block is one line each for status (online when status is non-zero),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                    ((info.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + lineFeed
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineFeed
                            + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineFeed
                            + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineFeed
                            + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Live items carry no artist, album or year here, and the empty strings make
        // onPrepareDialog hide those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from CacheTrackInfoListener. It clears the task and the pending item at once and
     * leaves the dialog work to a posted runnable.
     */
    void showTrackInfoAsync(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and the fields are filled before dialog 2 is
                    // shown, so onPrepareDialog sees the new values.
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the action of the repeat button and show message when action occurs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, this playlist and the preferences, so all three agree
        // after a change and getRepeatMode returns it next time.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save the new repeat mode so we can restore it when app is resumed
        SharedPreferences preferences =
                getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity",
                        MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored by enum name; getRepeatMode reads it back with valueOf, so renaming a
                // RepeatMode constant would make stored values fail to parse.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so repeated taps replace its text
                // instead of queueing a toast for each tap.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share one listener. Callers switch on
     * which, and back or a touch outside calls cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    // Hooks that do nothing in this activity; each always reports false.
    private static boolean updateSeekBarState() {
        return false;
    }

    private static boolean updateNowPlayingText() {
        return false;
    }

    private static boolean updateCacheState() {
        return false;
    }

    private static boolean restoreListPosition() {
        return false;
    }

    /** Returns true if the cache service holds a downloaded file for the uri. */
    private boolean isCachedFile(String uri) {
        // True only when the cache service is bound, the uri is non-empty, and a file exists at
        // the path the service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    boolean isNewBadHtml(String html) {
        // True for any non-null value that differs from lastBadHtml, so while lastBadHtml is null
        // every non-null value counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands the given playlist to the service, carrying over the service's
     * current track when both playlists hold the same items.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a new playlist is given.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no playlist skips the carry-over and simply takes the new one at the
            // end.
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();

                // The carry-over runs only when the service's playlist is not equal to
                // this.playlist. If it also holds other tracks than the new list, the method
                // returns and the service keeps its own playlist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only if it points at the service's
                    // current item. Otherwise that item is searched in the new list, first with
                    // indexOf, then by uri. For example, a track at old index 3 that sits at index
                    // 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The resume state is copied whenever the service had a playlist, including when
                // it already equals this.playlist.
                newPlaylist.resumeState = audioService.getResumeState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /** Sets the status text that appears above the seek bar. */
    private void setStatusText(String statusText) {
        // Kept in the field so onSaveInstanceState can restore the text after recreation.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Start playback of the track specified by the itemNumber parameter. Note
     * that this is the adapter index.
     */
    private void playItem(int itemNumber) {
        // itemNumber is an adapter index that also becomes the playlist's current index, so
        // adapter order and playlist order must match.
        if (playlist != null) {
            playlist.setCurrentIndex(itemNumber);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(itemNumber);
        }

        // Without a bound service nothing starts, although the playlist's index has already moved.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            // Autoplay is turned off so that only the explicit play intent below decides what
            // starts.
            audioService.setAutoPlay(false);

            // The play intent targets the service's own class and carries the track index in the
            // TRACK_INDEX extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", itemNumber);
            startService(intent);

            // Forces a fresh lookup of the status view on the next status update.
            trackTitleView = null;

            // Binds with the same intent if no connection exists yet; serviceStarting keeps
            // onStart from binding a second time.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsSound(int requestType, int ringtoneType) {
        // The sound file is written to external storage, so it must be mounted; otherwise a toast
        // names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                // requestType is a playlist position. An out-of-range value leaves item null and
                // gives the could-not-get-item toast.
                if (playlist.isValidIndex(requestType)) {
                    item = playlist.getItem(requestType);
                }

                if (item != null) {
                    // Live streams cannot be set, and a ringtone needs telephony; notification and
                    // alarm sounds skip the telephony check.
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // if we have no telephony we can't set the ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the copy and assignment, and its outcome arrives
                        // as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // show error that we can't set ringtone because there is no
            // mounted external storage to write the ringtone to
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Every caller in this class passes one of
     * the three types handled here.
     */
    private String soundTypeName(int ringtoneType) {
        String soundTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            // Any other type throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    private static String getLogEventName() {
        String logEventName = "Soundboard".toLowerCase() + "_event";
        return logEventName;
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio265403_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio265403/playlist_747826_417767_265403";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Built without resources, so it carries only the id, modes and owner class. It is set as
        // the manager's current playlist before the service starts, and the manager reads the
        // tracks from the resource ids in the extras.
        Playlist playlist = expander.build();
        Audio265403_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265403_track_files);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265403_track_titles);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265403_track_descriptions);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265403_track_types);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265403_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner; it stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // is received.
        showRefreshAction();
    }

    /**
     * Update the view to show changes in the playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context-menu
            // listener, and later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio265403));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the row stored by saveScrollPosition, or to 0 when none was stored.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                // autoplay
                boolean weAreCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts item 0 only when the service is stopped, or paused on another
                // playlist; a service paused on this playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !weAreCurrent)) {
                    playItem(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The saved preference wins, defaulting to OFF. The fallbacks to the playlist, the service and
     * finally OFF apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity",
                MODE_PRIVATE);

        if (sharedPreferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = sharedPreferences.getString("REPEAT_MODE", defaultValue);
            // valueOf throws for a name that is not a RepeatMode constant; setRepeatMode is the
            // only writer of this key here, and it uses name().
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Save the list position of the first completely visible view as a shared
     * preference so we can restore the position when returning to Soundboard.
     */
    private void saveScrollPosition() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
        // example with an empty list, and that is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Activity-private preferences, separate from the shared file holding REPEAT_MODE;
            // refreshList reads listIndex back from here.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    editor.commit();
                }
            }
        }
    }

    private void setTimeCurrentText(String text) {
        // Lazy lookup, as in setStatusText.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private boolean isOurPlaylistPlaying() {
        // Compares playlists only; it does not check whether the service is actually playing.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Return true if we can write system settings, always true before 6.0,
     * return permission status on 6.0+.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); below that, writing system settings
        // needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows refresh menu item in app bar or flags refresh pending so it will
     * be visible when menu is created.
     */
    private void showRefreshAction() {
        // Before onCreateOptionsMenu has created the item, the request is recorded in
        // progressWhenReady and replayed there.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;

        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // The flag is cleared even without a menu item, so a later menu creation does not restart
        // the spinner.
        progressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.SAVE", null,
                this, Audio265403_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265403_playlist.json");
        // The manager reads the playlist from this static slot, so it is set before the save
        // request is started.
        Audio265403_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's no-position value -1, are ignored.
        if (position >= 0) {
            playItem(position);
            getLogEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share)
        // and its item id is the playlist position; onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio265403_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the list of parent activity class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetailActivity = false;

        return isDetailActivity;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen opened by requestWriteSettings. If access is now
        // granted, the chain moves on to the storage permission with the saved action and
        // position; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Callback function that handles clicks to control buttons, defined in
     * the XML layout file.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the current playlist to the service and starts its play action at the
            // playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    getLogEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                // Pause and stop go to the service as intents; without a bound service the button
                // does nothing.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service rewinds. Otherwise only the
                // local cursor moves back and the list redraws, without starting playback.
                if (isOurPlaylistPlaying()) {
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
                // Next mirrors prev: the service skips, or the local cursor advances with reason
                // MANUAL.
                if (isOurPlaylistPlaying()) {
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
                String toastMessage;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    toastMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    toastMessage = getString(R.string.audio_shuffle_is_off);
                }

            } else if (id == R.id.indicator_repeat) {
                String toastMessage;

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode; an
                // unknown mode returns without a change.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastMessage = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastMessage = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastMessage = getString(R.string.repeat_is_off);
                        break;

                    default:
                        return;
                }

                setRepeatMode(repeatMode, toastMessage);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist position set in onCreateItemContextMenu, and an id of -1
        // goes straight to the base class.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();
            AudioItem selectedItem = null;

            switch (groupId) {
                // Sound groups 1 to 3 check write-settings access first. With it they go to the
                // storage step; without it requestWriteSettings opens the system screen, and
                // onActivityResult resumes the chain.
                case 1:
                    // set as ringtone

                    if (ringtoneEnabled) {
                        // permission check: need to create files for ringtone so we
                        // need permission to write, but also need a separate check to
                        // set ringtone using system settings API since this is separate
                        // from file writing

                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }

                    handled = true;
                    break;

                case 2:
                    // set as notification sound

                    if (notificationEnabled) {
                        // permission check, see case 1: for notification
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }

                    handled = true;
                    break;

                case 3:
                    // set as alarm sound

                    if (alarmEnabled) {
                        // permission check, see case 1: for alarm
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }

                    handled = true;
                    break;

                // Share builds the text with buildListeningText and starts a plain-text
                // ACTION_SEND; a missing playlist or item only toasts.
                case 4:
                    // share

                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String listeningText = buildListeningText(selectedItem);

                                if (listeningText.length() == 0) {
                                    String stationName = SiteUtils.getSiteName(this, defaultStationIndex);
                                    listeningText = getString(R.string.listening_to, stationName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        handled = true;
                    }
                    break;

                // Details stores the item and shows progress dialog 3, and onPrepareDialog then
                // starts the fetch.
                case 6:
                    // details

                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.trackType.isLive();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Download then play. With a bound cache service the call is direct with the last
                // argument true; otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                // service. Live or non-downloadable items are skipped, and group 12 is the same
                // with false.
                case 11:
                    // download
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getLogEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case 12:
                    // download only
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Cancel needs a bound cache service, because it has no intent path as download
                // and delete do.
                case 13:
                    // cancel download
                    if (playlist != null && cacheService != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }

                    handled = true;
                    break;

                // Play and download-and-play both go through playItem.
                case 14:
                    // play

                    playItem(position);
                    getLogEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:
                    // download and play

                    playItem(position);
                    getLogEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Pause and stop act only when the position is the current index of the playlist
                // the service is playing.
                case 16:
                    // pause playback
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;

                case 17:
                    // stop playback
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }

                    handled = true;
                    break;

                // Rewind resets the service and the cached position to 0 for the service's current
                // item. For any other item it only resets the cached position, and only with a
                // bound cache service. The list redraws when something changed.
                case 18:
                    // rewind
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            audioService.resetState();

                            if (cacheService != null) {
                                String uri = playlist.getUri(position);
                                cacheService.setPosition(uri, 0);
                            }

                            handled = true;

                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getUri(position);
                                cacheService.setPosition(uri, 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;

                // Delete from cache uses a direct call when the service is bound, and a DELETE
                // intent otherwise.
                case 19:
                    // delete from cache

                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                // Unknown groups return the base class's answer directly, without reaching the
                // flag below.
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above reports the event as consumed, even when its action did
            // nothing.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int titleId = R.string.Audio265403_activity_title;
        setToolbarTitle(titleId);

        // Requires the layout from setContentView to contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // improves performance if we know changes in content do not
        // change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once from SiteUtils.getThemeColor and kept for the share fallbacks.
        if (defaultStationIndex == -1) {
            defaultStationIndex = SiteUtils.getThemeColor(this);
        }

        // Restores the track-info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState. The keys must match that method exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off at creation, so refreshList and onServiceConnected will not start a
        // track on their own.
        pendingAutoPlay = false;

        // if the playlist manager is busy with this playlist, leave it alone,
        // otherwise load or build the playlist now
        if (!Audio265403_PlaylistManager.isExpanding(this)) {
            // Decided from the track types and files arrays; an expandable playlist goes through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265403_track_types, R.array.Audio265403_track_files);

            if (playlistExpandable) {
                // load the saved playlist, accept it if less than a day old
                // unless track info is being shown
                refreshPending = true;
                // The max age is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, or 0 while track
                // info is shown or pending. refreshPending keeps the refresh item in the menu.
                loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : 1000 * 60 * 60 * 24 * 1);

            } else {
                // static list, build it directly from the resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio265403/playlist_747826_417767_265403";
                // A static playlist is built synchronously from all four resource arrays and shown
                // at once, with no round trip to the manager.
                expander = expander.withResources(
                        this,
                        R.array.Audio265403_track_files,
                        R.array.Audio265403_track_titles,
                        R.array.Audio265403_track_descriptions,
                        R.array.Audio265403_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        } else {
            // The manager is already expanding, so no new request is made. A fresh start
            // recomputes the flags that saved state would otherwise supply, and the spinner shows
            // for the running expansion.
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio265403_track_types, R.array.Audio265403_track_files);
            }

            if (Audio265403_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.show(this, layout);

        // remember the screen rotation so onPause() can tell whether the
        // configuration is changing
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // If no display is returned, lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 is the track info. The inflated view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing the dialog clear showingTrackInfo, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            // Dialog 3 is an indeterminate progress dialog shown while metadata loads.
            case 3:
                // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling has no effect unless a task is running. Then it stops the
                        // task, drops the pending item and removes the dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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
     * Called by system to prepare a dialog before showing it. Some information may have
     * changed since the dialog creation request so we need to update the view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every show, so dialog 2 is refilled from the fields each time.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // fill in track info

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its string is
                // non-empty, and otherwise all three are GONE. The album, year, stream and
                // description sections below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }

                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descrptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descrptionTextView != null) {
                        descrptionTextView.setText(trackInfoDescription);
                        descrptionTextView.setVisibility(View.VISIBLE);

                        // scroll to previous position, has to be post()'d
                        // after text view fills in its text

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descrptionTextView != null) {
                        descrptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so each showDialog(3) launches a new
            // task for pendingTrackInfoItem.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.trackType.isLive()) {
                    // live stream may have dynamic title/artist metadata

                    if (isNewBadHtml(item.uri)) {
                        // For a live item, a uri that equals lastBadHtml skips the fetch and shows
                        // empty info straight away.
                        pendingTrackInfoItem = item;

                        // Results come back through CacheTrackInfoListener, which either calls
                        // showTrackInfoAsync or records the error value in lastBadHtml.
                        RemoteTrackInfoTask2.RemoteTrackInfoListener listener = new CacheTrackInfoListener(this, item);

                        RemoteTrackInfoTask2 liveTask = new RemoteTrackInfoTask2(listener);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfoAsync(item, TrackInfo.empty());
                    }
                } else {
                    // static file, may have fixed title/artist metadata

                    pendingTrackInfoItem = item;
                    // For fixed files, TrackInfoDisplayListener fills in artist, album and year
                    // and opens dialog 2.
                    final RemoteTrackInfoListener listener = new TrackInfoDisplayListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = item.uri;
                            // The asset path gets the playlist folder as a prefix when one is set,
                            // so folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the task is dropped and
                            // TrackInfoFailureRunnable still shows dialog 2 with the title and
                            // description.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoFailureRunnable(this, item));
                            }
                        }
                    } else {
                        // Files that are not assets are fetched by uri with RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no item to fetch, TrackInfoMissingRunnable closes the spinner and shows a
                // toast.
                if (uiHandler != null) {
                    uiHandler.post(new TrackInfoMissingRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is pinned to the app bar with its icon, or removed when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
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

        // The refresh item is kept only while refreshPending is set. Storing it lets
        // showRefreshAction expand it, and progressWhenReady replays a spinner that was requested
        // earlier.
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Nulling the reference makes showRefreshAction and hideRefreshAction leave the menu
            // alone.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // stop playback when the activity goes away, unless it is only being
        // recreated for a configuration change

        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            // Stops playback when the activity is destroyed for good;
            // onRetainCustomNonConfigurationInstance sets configurationChanging before a
            // recreation, which skips this stop.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }

        // Cancels any metadata fetch that is still running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it after the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getLogEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String listeningText = "";

                // With an active service, the share text is the now-playing text, ignored when it
                // is empty or equals no_track, plus the current item's uri when it may be shared.
                // Otherwise the playlist's current item goes through buildListeningText.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    boolean haveStationName = title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track));

                    if (haveStationName) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            listeningText = buildListeningText(currentItem);
                        }
                    }
                }

                // Text that is still empty falls back to the site name from SiteUtils.
                if (listeningText.length() == 0) {
                    String stationName = SiteUtils.getSiteName(this, defaultStationIndex);
                    listeningText = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            // The repeat options need a playlist; without one they stay unhandled and fall to the
            // base class.
            case R.id.repeat_mode_off:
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

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }


    @Override
    protected void onPause() {
        super.onPause();

        // stop playback when the activity is paused, unless the rotation has
        // changed, which means the configuration is changing

        if (audioService != null && audioService.isPlaying()) {
            // Playback stops on pause only when the rotation is unchanged since onCreate. A
            // different rotation is taken as a rotation restart, so playback continues.
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            if (display != null) {
                int rotation = display.getRotation();

                if (lastRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The scroll position is saved on every pause so refreshList can restore it.
        saveScrollPosition();
        configurationChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // highlight the current repeat mode option in the submenu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int submenuId = R.id.repeat_mode_off;

                // Checks the submenu entry for the current repeat mode; any other mode leaves
                // repeat_mode_off as the checked choice.
                switch (repeatMode) {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = submenu.findItem(submenuId);

                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // check the result of each case for user approving or denying permission

        switch (requestCode) {
            case 1:
                // Codes 1 to 3 are the ones requestStoragePermission passes to the system.
                // grantResults can be empty when a request is interrupted, so its length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Other codes belong to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after any result, whether granted or denied.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload. An EXPANDED status re-expands, SAVED reloads with a
        // one-day max age (86,400,000 ms), and any other status does nothing.
        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio265403_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24 * 1);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is recreated for a configuration change. The flag keeps onDestroy
        // and onUserLeaveHint from sending a stop to the service.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // The pending item is written only when set, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is open; otherwise the key is absent
        // and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh and expandability flags are saved because onCreate skips recomputing them
        // when the manager is busy and saved state exists.
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", refreshPending);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Bind to an existing {@link AudioService} or start a new one if none
     * exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to SoundboardService with a START action and player type 1, unless a binding
        // exists or is in progress; onServiceConnected then reconciles the playlists.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field to null, so a receiver is not registered twice across
        // start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Save an expandable playlist, unbind this activity from the
     * {@link AudioService} and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Audio265403_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also while a bind is still pending, since bindService has already been called.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The view references are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        // -1 is treated as no color, which keeps the previous toolbarColor.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }

    }

    @Override
    protected void onUserLeaveHint() {
        // stop playback when the user leaves, unless the activity is only
        // being recreated for a configuration change

        if (audioService != null && !configurationChanging && audioService.isPlaying()) {
            // Playback stops when the user leaves, unless the activity is only being recreated.
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    @Override
    protected void setContentView() {
        // onCreate's findViewById calls rely on this layout.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field
     * and goes to the service, not-loaded triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // preauthorized is computed against the old playlist, before it is replaced below.
            if ("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service may take the loaded playlist if it has none or
                // already plays ours

                boolean preauthorized = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored repeat and shuffle modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio265403_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first, keeping its current track when the tracks
                    // match, then the list redraws and the playlist is written back to the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // When preauthorized, the service gets the playlist even if
                    // syncServicePlaylist returned early.
                    if (preauthorized) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    restoreListPosition();
                    updateSeekBarState();
                    updateCacheState();
                }
            } else if ("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist to replace the missing or obsolete version

                expandPlaylist();
            } else if ("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update the activity with the new playlist

                boolean preauthorized = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Same as the loaded case, but with no save, since the expand request already
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio265403_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (preauthorized) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }

                    updateCacheState();
                }

                // The spinner started by expandPlaylist stops once the expansion is handled.
                hideRefreshAction();
            } else if ("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if the extra is not a PlaylistStatus name, and only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle broadcasts issued by the {@link AudioService}.
     */

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist.
            if (isOurPlaylistPlaying()) {
                if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                    int playerType = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
                    // A state change redraws every row so the per-row status follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position comes from the SEEK_POSITION extra, with 0 when it is
                        // absent.
                        int seekPosition = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrentText(TimeFormatter.format(seekPosition));
                    } else {
                        updateSeekBarState();
                    }
                } else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    updateNowPlayingText();
                } else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                    // A service error replaces the status text above the seek bar.
                    String message = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * Any broadcast it receives calls updateCacheState.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheState();
        }
    }

    /**
     * Check the cache state of the audio items we know about and update
     * the playlist display.
     */

    final class CacheStateTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity the task reads and updates; doInBackground dereferences it at once, so it
         * must be set before execute.
         */
        Audio265403 audio;

        /**
         * Walks the playlist on a background thread and brings each cached item's flags in line
         * with the service. It returns true if anything changed, so onPostExecute redraws.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedStatus;
            boolean weAreCurrent = false;
            AudioItem currentItem;

            // With no playlist or no bound cache service there is nothing to check.
            if (audio.playlist == null || audio.cacheService == null) {
                changedStatus = false;
            } else {
                // The two CachePolicy answers are read once per run.
                boolean shouldDeleteUnused = CachePolicy.isStorageAvailable();
                boolean shouldQueueNext = CachePolicy.shouldResumeQueued();

                if (audio.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise AudioItem.empty() is what each item is compared with.
                    weAreCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                    if (weAreCurrent) {
                        currentItem = audio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = audio.playlist.size();
                    changedStatus = false;

                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean equalsCurrent = item.isSameAs(currentItem);
                            CacheItem cacheItem;
                            CacheItem.CacheState status;

                            if (audio.cacheService.contains(uri)) {
                                cacheItem = audio.cacheService.getItem(uri);

                                // A playable item stays playable only while storage is available
                                // and its file exists; otherwise it is marked not playable.
                                if (cacheItem.playable && !(shouldDeleteUnused && audio.isCachedFile(uri))) {
                                    audio.cacheService.setPlayable(uri, false);
                                    changedStatus = true;
                                }

                                status = cacheItem.state;

                                // Queued downloads restart when the policy allows, skipping live
                                // and non-downloadable items.
                                if (shouldQueueNext && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        audio.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!weAreCurrent || !equalsCurrent) {
                                        // cache copy is playing or streaming but we should not be playing

                                        if (status == CacheItem.CacheState.PLAYING) {
                                            // A cache entry still marked playing or streaming that
                                            // is not the service's current item of this playlist
                                            // is set to STOPPED.
                                            audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedStatus = true;
                                        } else if (status == CacheItem.CacheState.STREAMING) {
                                            audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedStatus = true;
                                        }
                                    }
                                }
                            }

                            if (weAreCurrent && equalsCurrent) {
                                // this is the current playlist and item, show status

                                if (audio.audioService.isPlaying()) {
                                    // The current item gets STREAMING, PLAYING or PAUSED to match
                                    // the service; a stopped service leaves its status as it was.
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    changedStatus = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service bound, only the playable check runs.
                    int itemCount = audio.playlist.size();
                    changedStatus = false;

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audio.cacheService.contains(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);

                                if (cacheItem.playable && !(shouldDeleteUnused && audio.isCachedFile(uri))) {
                                    audio.cacheService.setPlayable(uri, false);
                                    changedStatus = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changedStatus);
        }

        @Override
        protected void onPostExecute(Boolean changedStatus) {
            // Redraws only for a run that was not cancelled and changed something.
            if (!isCancelled() && changedStatus) {
                if (audio.recyclerView != null) {
                    // inform recycler view adapter that status has changed

                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
