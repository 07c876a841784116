/*
 * Drives a soundboard screen that lists a playlist of audio tracks and lets the user play, pause,
 * stop and step through them through a bound audio service. Each track also offers actions such as
 * setting it as ringtone, notification or alarm sound, sharing it and showing its track info. The
 * playlist is either built straight from resource arrays or, when those arrays mark it expandable,
 * loaded, expanded and saved by a separate playlist manager service whose results come back as
 * broadcasts. onStart binds the audio service and registers three receivers, and onStop undoes
 * both; onPause and onDestroy stop playback unless the activity is only being recreated.
 * Permission requests, track-info lookups and dialogs finish later, so pending state sits in
 * fields and much of it is carried through the saved-instance bundle.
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
 * Serves as the click listener for the player buttons and as the playlist adapter's item-click and
 * context-menu callback, so row taps land in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio265413 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the given theme name.
     */
    private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();

    /**
     * Menu group ids for the row context menu. Each added entry uses the row position as its item
     * id, so onContextItemSelected reads the action from the group and the track from the item id.
     */
    private static final int CONTEXT_GROUP_RINGTONE              = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION          = 2;
    private static final int CONTEXT_GROUP_ALARM                 = 3;
    private static final int CONTEXT_GROUP_SHARE                 = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO            = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY     = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD              = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD       = 13;
    private static final int CONTEXT_GROUP_PLAY                  = 14;
    private static final int CONTEXT_GROUP_STREAM                = 15;
    private static final int CONTEXT_GROUP_PAUSE                 = 16;
    private static final int CONTEXT_GROUP_STOP                  = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION        = 18;
    private static final int CONTEXT_GROUP_DELETE                = 19;

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each id and onPrepareDialog
     * fills it before it is shown.
     */
    private static final int dialogTrackInfo = 2;
    private static final int dialogProgress = 3;

    /**
     * Hooks queried by the base activity: the toolbar is on, no custom window color is handled,
     * this is not a detail screen, and parent class names come from a string array resource.
     */
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }

    @Override protected String getActivityTypeForAnalytics() { return "Soundboard"; }
    private static String getAnalyticsEventName() { return "Soundboard".toLowerCase() + "_event"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio265413_activity_title); }

    /**
     * -1 means not yet resolved; onCreate fetches it once, and it is later passed to
     * SiteUtils.getSiteName when share text falls back to the site name.
     */
    int themeColor = -1;
    /**
     * Request code (1, 2 or 3) and row index held while a permission dialog or the system settings
     * page is open. -1 in either means nothing is pending, and onActivityResult only resumes the
     * flow when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionResult = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int menuFlagsMask = -536870913;
    private int menuFlagsMaskCopy = -536870913;
    /**
     * serviceStarted marks that bindService has been called, serviceBound that the connection
     * callback has arrived; onStart checks both so the audio service is bound once per start, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the row context menu; onCreateItemContextMenu checks them when adding entries
     * and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private boolean titleBlinkOn = false;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy; every use checks it for
     * null because clicks and broadcasts can arrive before the connection callback.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection; the download and delete actions fall back to start commands for
     * the cache service when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated track info layout; onSaveInstanceState reads its scroll position and
     * onPrepareDialog fills its text views.
     */
    private View trackInfoView;
    /**
     * Track info shown in the dialog, kept in fields and saved in the instance bundle so the
     * dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup; the
     * progress dialog's cancel listener and onDestroy cancel the task and clear both.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's uri by isNewBadHtml before a lookup starts; written by the
     * lookup's error callback, saved across recreation, and volatile so that write is seen across
     * threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshList or service connection starts track 0; onCreate clears it.
     */
    private boolean needsReconnect;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, so onDestroy and
     * onUserLeaveHint leave playback running across a configuration change.
     */
    private boolean retainedInstance;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run where views may be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private static boolean firstRunFlag = true;
    /**
     * refreshMenuItem stays null until onCreateOptionsMenu finds it; refreshSpinning records a
     * spinner start that came before that, and needRefreshAction decides whether the refresh item
     * is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; it is saved so onCreate can tell a restoration that
     * must refill the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playlistTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * Display rotation seen in onCreate; onPause compares it with the current rotation to tell a
     * rotation from leaving the screen.
     */
    private int lastRotation = -1;

    /* Toggles the visibility of the current time view on each tick. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    public Audio265413()
    {
    }

    /**
     * The layout must contain the recycler, the track title, the time view and the ad container
     * that are looked up by id later.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Restores saved state, then sets up the playlist one of three ways: while the manager is
     * already loading or expanding, only flags and the spinner are restored and its broadcast is
     * awaited; an expandable playlist is requested from the manager; otherwise the playlist is
     * built at once from the resource arrays and shown.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio265413_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor keeps -1 as its unset value, so it is fetched only once per instance.
        if (themeColor == -1) {
            themeColor = SiteUtils.getThemeColor(this);
        }

        // Becomes true when a track info dialog or lookup was active before recreation; it makes
        // the playlist load below use a max age of 0 instead of one day.
        boolean restorePending = false;
        if (savedInstanceState != null) {
            // The key names read here must match those written in onSaveInstanceState exactly,
            // including the LastBad7Html spelling, or the values come back null or false.
            restorePending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restorePending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last error text from the audio service so it survives recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // A spinner start that was saved before the menu existed; onCreateOptionsMenu acts on
            // it.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every creation, so no automatic play of track 0 is requested unless set
        // later.
        needsReconnect = false;

        // While the manager service is mid-load or mid-expand its broadcast will deliver the
        // playlist, so no second request is sent.
        if (!Audio265413_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio265413_track_types, R.array.Audio265413_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day, passed as the manager's maximum age for the saved
                // playlist; during a restoration 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !restorePending) ? 86400000L : 0L);
            } else {
                // Non-expandable path: the playlist is built now from the four resource arrays
                // with manual expansion, the current shuffle and repeat modes, and this class name
                // as owner, then shown through refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio265413/playlist_747826_417767_265413";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio265413_track_files,
                        R.array.Audio265413_track_titles,
                        R.array.Audio265413_track_descriptions,
                        R.array.Audio265413_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are derived from the arrays;
            // after recreation the saved flags read above stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio265413_track_types, R.array.Audio265413_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion in progress, not for a plain load.
            if (Audio265413_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBanner.show(this, adContentLayout);

        // Records the rotation for onPause; if the display is null lastRotation stays -1, which no
        // rotation value equals, so onPause never stops playback on that instance.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Runs when the user leaves the screen through Home or a similar action; a playing service is
     * sent its stop action as a start command, unless a configuration change is retaining the
     * instance.
     */
    @Override protected void onUserLeaveHint() {
        if (this.audioService != null && !retainedInstance) {
            boolean isPlaying = this.audioService.isPlaying();
            if (isPlaying) {
                Intent indent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(indent);
            }
        }
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    /**
     * On returning to a stopped screen, the manager's saved status picks the refresh path:
     * EXPANDED starts a new expansion, SAVED reloads the file with the one-day age limit, and
     * other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio265413_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called during a configuration change before onDestroy; the flag tells onDestroy not to stop
     * playback.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state read back in onCreate; the scroll offset of an open track info dialog is
     * captured from its scroll view at this moment.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup is in progress, so onCreate can treat its presence as a pending
        // restoration.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type on each start, then binds the audio service and registers three
     * receivers; each step is guarded so a second onStart without an onStop does not bind or
     * register twice.
     */
    @Override protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START action and player type extra travel with the bind intent; playTrack later
            // reuses its play intent for binding as well.
            Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, this, SoundboardService.class);
            intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receives playback state, position, track, now-playing and error broadcasts from the
        // audio service; the default category is added so intents carrying it still match.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Receives the playlist manager's load, not-loaded, save, expand and error results, which
        // PlaylistManagerReceiver turns into playlist swaps and spinner changes.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles the player buttons by view id; service actions go out as start commands built from
     * the service's own action names, so they are skipped while the service is not yet connected.
     */
    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (this.audioService != null) {
                Intent intent;

                // The service is handed this playlist first, so play applies to it even if the
                // service held another one; the track index defaults to 0 without a playlist.
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 1;

                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (buttonId == R.id.pause) {
            // Pause and stop are sent whatever playlist the service currently holds.
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else
        if (buttonId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else
        if (buttonId == R.id.prev) {
            // When the service is already playing this playlist, the service moves its own cursor;
            // otherwise only the local cursor moves and the rows are redrawn, with no playback
            // started.
            if (this.isPlayingPlaylist()) {
                Intent intent;

                intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (buttonId == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent intent;

                intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else
        if (buttonId == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast for the new setting.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the stored preference, so
     * getRepeatMode, which reads the preference first, returns the new mode afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getRepeatMode turns it back with valueOf, so renaming a
                // constant would make valueOf throw for a value stored earlier.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Null or empty messages, as passed from the options menu, change the mode without a
        // toast.
        if (message != null && message.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queuing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Stops playback when the screen pauses with the same rotation seen in onCreate, so a rotation
     * keeps the sound going for the new instance. Example: created at rotation 0, the device turns
     * to rotation 1, onPause sees 1 differ from 0 and sends no stop.
     */
    @Override protected void onPause()
    {
        super.onPause();

        if (this.audioService != null && this.audioService.isPlaying()) {
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (lastRotation == rotation) {
                    Intent indent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(indent);
                }
            }
        }

        // Saves the list scroll row for refreshList to restore later.
        savePosition();

        // Resets the retain flag; onRetainCustomNonConfigurationInstance sets it again if a
        // configuration change follows.
        retainedInstance = false;
    }

    /**
     * Undoes onStart: an expandable playlist is saved unless the manager is already saving or
     * expanding it, cache syncing is cancelled, the service is unbound, receivers are unregistered
     * and cached views are dropped.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio265413_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceStarted alone is enough to unbind, because bindService was already called even if
        // onServiceConnected has not yet run.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped views are looked up by id again on next use.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Keeps the last valid toolbar swatch color; -1 is ignored.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int index) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    /**
     * Stops playback unless this destruction is part of a configuration change, then cancels any
     * running track info lookup and drops the service reference.
     */
    @Override protected void onDestroy() {
        super.onDestroy();

        if (audioService != null && !retainedInstance) {
            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                Intent indent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(indent);
            }
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * The share item is forced onto the toolbar with its icon; the refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem mnuShare = menu.findItem(R.id.share);
            if (mnuShare != null) {
                mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mnuShare != null) {
                    mnuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mnuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the repeat submenu item that matches the stored mode; the
     * off item is the default choice.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem subMenuItem = submenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar and overflow items; repeat choices only apply while a playlist exists, and
     * unhandled items fall through to the base class.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        // Refresh saves the scroll row first, then asks the manager to rebuild the playlist from
        // the resource arrays.
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            return true;
        // Share text comes from the service when it is active, from the playlist's current item
        // otherwise, and from the site name when both give nothing.
        case R.id.share: {
            String fullMessage = "";
            if (this.audioService != null && this.audioService.isActive()) {
                String title = this.audioService.getNowPlayingText();
                // The service's no-track placeholder is never shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    fullMessage = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                // Example: now playing 'Song' with a shareable item at uri U gives the
                // listening_to text for 'Song', a space, then U.
                if (currentItem != null && currentItem.shouldShareUri()) {
                    if (fullMessage.length() > 0) {
                        fullMessage += " ";
                    }
                    fullMessage += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                fullMessage = getNowPlayingText(currentItem);
            }

            if (fullMessage.length() == 0) {
                fullMessage = getString(R.string.listening_to, SiteUtils.getSiteName(this, themeColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, fullMessage);
            startActivity(intent);
        }
            return true;
        case R.id.stop:
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            return true;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a row's long-press menu; invalid rows get no menu, the ringtone entry also needs
     * telephony, and every entry carries the row position as its item id.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;

        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        item = this.playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony()) {
            menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative indexes are ignored; any other index plays that row.
     */
    @Override public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches a context action by group, using the item id as the row index; an id of -1 or an
     * unknown group goes to the base class.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int whichListItem = item.getItemId();
        int groupId = item.getGroupId();

        if (whichListItem != -1) {
            String text = "";

            switch (groupId) {
            // Setting a sound needs the write-settings grant first, then storage permission;
            // request codes 1, 2 and 3 map to ringtone, notification and alarm throughout the
            // permission flow.
            case CONTEXT_GROUP_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, whichListItem);
                    } else {
                        requestWriteSettingsPermission(1, whichListItem);
                    }
                }
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, whichListItem);
                    } else {
                        requestWriteSettingsPermission(2, whichListItem);
                    }
                }
                break;
            case CONTEXT_GROUP_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, whichListItem);
                    } else {
                        requestWriteSettingsPermission(3, whichListItem);
                    }
                }
                break;
            case CONTEXT_GROUP_SHARE:
                if (showShareOption) {
                    Intent intent;
                    if (this.playlist != null) {
                        AudioItem thisItem = this.playlist.getItem(whichListItem);

                        if (thisItem != null) {
                            text = getNowPlayingText(thisItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, SiteUtils.getSiteName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the row as pendingItem and opens the progress dialog; onPrepareDialog starts
            // the lookup for it.
            case CONTEXT_GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem thisItem = this.playlist.getItem(whichListItem);
                    if (thisItem != null) {
                        thisItem.trackType.isLive();
                        this.pendingItem = thisItem;
                        showDialog(dialogProgress);
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY:
                playTrack(whichListItem);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_GROUP_STREAM:
                playTrack(whichListItem);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act on the service only when it holds this playlist and the
            // row is its current track.
            case CONTEXT_GROUP_PAUSE:
                if (this.audioService != null && this.playlist != null) {
                    boolean matchesService = playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (matchesService && playlist.isCurrentIndex(whichListItem)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent indent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(indent);
                    }
                }
                break;
            case CONTEXT_GROUP_STOP:
                if (this.audioService != null && this.playlist != null) {
                    boolean matchesService = playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (matchesService && playlist.isCurrentIndex(whichListItem)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        Intent indent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(indent);
                    }
                }
                break;
            // Resetting the current track also resets the service state; any other row only has
            // its stored cache position set to 0, which needs the bound cache service.
            case CONTEXT_GROUP_RESET_POSITION:
                if (this.audioService != null && this.playlist != null) {
                    boolean handled = false;

                    boolean matchesService = playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (matchesService && playlist.isCurrentIndex(whichListItem)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetState();

                        if (this.audioCacheService != null) {
                            String address = playlist.getUri(whichListItem);
                            this.audioCacheService.setPosition(address, 0);
                        }
                        handled = true;
                    } else {
                        if (this.audioCacheService != null) {
                            String address = playlist.getUri(whichListItem);
                            this.audioCacheService.setPosition(address, 0);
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
                break;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE start command carrying the uri.
            case CONTEXT_GROUP_DELETE:
                if (this.playlist == null) {
                    break;
                }
                AudioItem thisItem = this.playlist.getItem(whichListItem);
                if (thisItem == null) {
                    break;
                }
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteItem(thisItem.uri);
                } else {
                    Intent indent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    indent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", thisItem.uri);
                    this.startService(indent);
                }
                break;
            // Only downloadable, non-live tracks are fetched; the third download argument and the
            // AUTOPLAY extra are true here and false for a plain download.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist == null) {
                    break;
                }
                AudioItem downloadItem = this.playlist.getItem(whichListItem);
                if (downloadItem == null) {
                    break;
                }
                if (downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(downloadItem.uri, false, true);
                    } else {
                        Intent indent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        indent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", downloadItem.uri);
                        indent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                        startService(indent);
                    }
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD:
                if (this.playlist == null) {
                    break;
                }
                AudioItem cacheItem = this.playlist.getItem(whichListItem);
                if (cacheItem == null) {
                    break;
                }
                if (cacheItem.isDownloadable() && !cacheItem.trackType.isLive()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(cacheItem.uri, false, false);
                    } else {
                        Intent indent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        indent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", cacheItem.uri);
                        indent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                        startService(indent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (this.playlist == null || this.audioCacheService == null) {
                    break;
                }
                AudioItem dlItem = this.playlist.getItem(whichListItem);
                if (dlItem == null) {
                    break;
                }
                this.audioCacheService.cancelDownload(dlItem.uri);
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Any recognised group reports the event as consumed, even when its guards skipped the
            // action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text for one track: the title, then whichever of artist, album and year exist
     * in parentheses, then the uri when the item allows it; without a title, the uri alone.
     * Example: title 'Rain', artist 'A', no album, year '2001', no uri sharing gives 'Rain (A,
     * 2001)' wrapped by the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String itemTitle = "";
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                if (item.artist != null && item.artist.length() > 0) {
                    hasArtist = true;
                }
                if (item.album != null && item.album.length() > 0) {
                    hasAlbum = true;
                }
                if (item.year != null && item.year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += item.artist;
                        if (hasAlbum) {
                            itemTitle += ", " + item.album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + item.year;
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += item.album;
                        if (hasYear) {
                            itemTitle += ", " + item.year;
                        }
                    }
                    else if (hasYear) {
                        itemTitle += item.year;
                    }
                    itemTitle += ")";
                }
                if (item.shouldShareUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle += item.uri;
                }
            } else {
                // Without a title the uri stands in, and it is not appended again.
                if (item.uri != null && item.uri.length() > 0) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            }
        }

        // The result is always wrapped in listening_to, even for a null item, where the inserted
        // title is empty.
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Records the request and row, then either acts at once when storage permission is held, or
     * asks for it, showing the rationale dialog first when the system says one is due; a grant
     * comes back in onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int whichListItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = whichListItem;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationale = getString(R.string.file_save_permission_request);

                showPermissionDialog(permissionRationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener, so the button id
                                // decides: only OK requests the permission, and anything else
                                // clears the pending request.
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingPermissionRequest, so the code
                                    // reaching onRequestPermissionsResult is the one recorded for
                                    // this flow.
                                    ActivityCompat.requestPermissions(Audio265413.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionResult = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionResult = -1;
                            }
                        }
                );
            } else {
                // With no rationale due, the system prompt is shown directly with the given code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the pending fields are cleared right after acting, since no
            // callback will follow.
            switch (requestCode) {
            case 1:
                setAsSound(whichListItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(whichListItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(whichListItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionResult = -1;
        }
    }

    /**
     * Maps request codes 1 to 3 back to sound types and uses the stored row index; the pending
     * fields are cleared for every code, granted or not.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPermissionResult, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionResult = -1;
    }

    /**
     * The same click listener serves both buttons, while back presses or outside taps go to the
     * cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Gives the display name for a RingtoneManager type; any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int soundType) {
        String typeName;

        switch (soundType) {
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
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    /**
     * Checks a row before handing it to SetRingtoneService: external storage must be mounted, a
     * playlist must exist, the index must be valid, the track must not be live, and a ringtone
     * needs telephony; each failure shows a toast instead.
     */
    private void setAsSound(int whichListItem, int soundType) {
        AudioItem item = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An invalid index leaves item null, which ends in the could-not-get-item toast.
        if (playlist.isValidIndex(whichListItem)) {
            item = playlist.getItem(whichListItem);
        }

        if (item != null) {
            if (item.trackType.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                setAsSound(item, soundType, this.playlist.folder);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the item, its folder and the sound type to SetRingtoneService, whose result comes back
     * as a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(AudioItem item, int soundType, String audioFolder) {
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", audioFolder);
        intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs a grant checked at runtime; below that it is
     * treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the request, then offers to open the system page that grants settings access to this
     * package; returning from that page arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int whichListItem) {
        pendingPermissionRequest = requestCode;
        pendingPermissionResult = whichListItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                            Audio265413.this.startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionResult = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionResult = -1;
                    }
                }
        );
    }

    /**
     * resultCode is not used; the grant is checked directly, and if it is held and a request is
     * pending the flow continues to the storage permission step, otherwise the pending request is
     * dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionResult != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionResult);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionResult = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Moves the playlist cursor to the row, then, if the adapter has an item there and the service
     * is connected, gives the service this playlist and a play command for that index with
     * autoplay switched off.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null) {
            if (this.audioService != null) {
                Intent intent;

                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 1;
                this.audioService.setAutoPlay(false);

                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes setStatusText look it up again.
                Audio265413.this.trackTitleView = null;

                // If the connection callback has not yet arrived, the play intent is reused to
                // bind.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Called from a lookup listener; the dialog work is posted to the main-thread handler, and the
     * pending fields are cleared first so a later cancel has no task to touch.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio265413.this.removeDialog(dialogProgress);
                    // info is compared by identity with TrackInfo.empty(), so the empty marker
                    // passed from onPrepareDialog gives the title-only form.
                    if (info != null && info != TrackInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title 'Radio' and song title 'Tune' give 'Radio', two
                            // line separators, then 'Tune'.
                            Audio265413.this.trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            Audio265413.this.trackInfoTitle = item.title;
                        }
                        // The status line reads online when info.status is non-zero, followed by
                        // lines for current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        Audio265413.this.trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)         + lineSep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners)                                         + lineSep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners)                                           + lineSep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio265413.this.trackInfoTitle = item.title;
                        Audio265413.this.trackInfoShoutcast = "";
                    }

                    Audio265413.this.trackInfoArtist = "";
                    Audio265413.this.trackInfoAlbum = "";
                    Audio265413.this.trackInfoYear = "";
                    Audio265413.this.trackInfoDescription = item.description;
                    Audio265413.this.trackInfoScrollY = 0;
                    Audio265413.this.showingTrackInfo = true;
                    Audio265413.this.showDialog(dialogTrackInfo);
                    Audio265413.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are built once per id and kept; onPrepareDialog runs before each showing,
     * which is where content is filled.
     */
    @Override protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;
        Dialog dialog = null;

        switch (id) {
        case dialogProgress:
            progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(this.getString(R.string.getting_track_info));

            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog cancels the lookup; removeDialog discards the kept
            // dialog so the next showDialog builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (Audio265413.this.pendingTask != null) {
                        Audio265413.this.pendingTask.cancel(true);
                        Audio265413.this.pendingTask = null;
                        Audio265413.this.pendingItem = null;
                        Audio265413.this.removeDialog(dialogProgress);
                    }
                }
            });

            dialog = progressDialog;
            break;
        case dialogTrackInfo:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState read it after this
            // method returns.
            this.trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            // Both closing paths clear showingTrackInfo so a later save does not
                            // report the dialog as open.
                            Audio265413.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio265413.this.showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        }

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the track info dialog, fills each section and hides the heading, line and text of any
     * empty section; for the progress dialog, starts the lookup whose result replaces it.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView txtTitle, txtAlbum, txtArtist, txtYear;
        View lineTitle, lineAlbum;

        if (id == dialogTrackInfo) {
            // Runs only while showingTrackInfo is set and the layout has been inflated.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                txtTitle = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (txtTitle != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        txtTitle.setText(this.trackInfoTitle);
                    } else {
                        txtTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                // lineTitle and lineAlbum are reused for each section's heading and divider views,
                // whatever section is being filled.
                lineTitle = this.trackInfoView.findViewById(R.id.artist_heading);
                lineAlbum = this.trackInfoView.findViewById(R.id.artist_line);
                txtArtist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (lineTitle != null) lineTitle.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (txtArtist != null) {
                        txtArtist.setText(this.trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineTitle != null) lineTitle.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (txtArtist != null) txtArtist.setVisibility(View.GONE);
                }

                lineTitle = this.trackInfoView.findViewById(R.id.album_heading);
                lineAlbum = this.trackInfoView.findViewById(R.id.album_line);
                txtAlbum = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (lineTitle != null) lineTitle.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (txtAlbum != null) {
                        txtAlbum.setText(this.trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineTitle != null) lineTitle.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (txtAlbum != null) txtAlbum.setVisibility(View.GONE);
                }

                lineTitle = this.trackInfoView.findViewById(R.id.year_heading);
                lineAlbum = this.trackInfoView.findViewById(R.id.year_line);
                txtYear = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (lineTitle != null) lineTitle.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (txtYear != null) {
                        txtYear.setText(this.trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineTitle != null) lineTitle.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (txtYear != null) txtYear.setVisibility(View.GONE);
                }

                lineTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineAlbum = this.trackInfoView.findViewById(R.id.shoutcast_line);
                txtArtist = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (lineTitle != null) lineTitle.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (txtArtist != null) {
                        txtArtist.setText(this.trackInfoShoutcast);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (lineTitle != null) lineTitle.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (txtArtist != null) txtArtist.setVisibility(View.GONE);
                }

                lineTitle = this.trackInfoView.findViewById(R.id.description_heading);
                lineAlbum = this.trackInfoView.findViewById(R.id.description_line);
                txtArtist = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (lineTitle != null) lineTitle.setVisibility(View.VISIBLE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.VISIBLE);
                    if (txtArtist != null) {
                        txtArtist.setText(this.trackInfoDescription);
                        txtArtist.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text;
                        // trackInfoScrollY is the offset saved in onSaveInstanceState, or 0 after
                        // a new lookup.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio265413.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (lineTitle != null) lineTitle.setVisibility(View.GONE);
                    if (lineAlbum != null) lineAlbum.setVisibility(View.GONE);
                    if (txtArtist != null) txtArtist.setVisibility(View.GONE);
                }
            }
        } else if (id == dialogProgress) {
            // The lookup is chosen by track kind: live streams use RemoteTrackInfoTask2, assets
            // are read through an asset file descriptor, and other tracks use RemoteTrackInfoTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // A live uri equal to lastBadHtml makes no new request; an empty info shows
                    // just the title and description.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        RemoteTrackInfoTask2.RemoteTrackInfoListener listener = new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String message, int status) {
                                // Statuses -3 and -1 store the error message in lastBadHtml; other
                                // statuses store nothing.
                                switch (status) {
                                case -3:
                                case -1:
                                    lastBadHtml = message;
                                    break;
                                default:
                                    break;
                                }
                            }
                        };
                        // The task is stored before execute so cancelling the progress dialog can
                        // stop it.
                        RemoteTrackInfoTask2 streamTask = new RemoteTrackInfoTask2(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Shared by the asset and remote tasks: it fills artist, album and year from
                    // info, blanks them when info is null, and opens the track info dialog.
                    RemoteTrackInfoListener listener = new RemoteTrackInfoListener() {
                        @Override
                        public void onRemoteTrackInfo(RemoteTrackInfo info) {
                            Audio265413.this.removeDialog(dialogProgress);
                            Audio265413.this.pendingItem = null;
                            Audio265413.this.trackInfoTitle = item.title;
                            if (info != null) {
                                Audio265413.this.trackInfoArtist = info.artist;
                                Audio265413.this.trackInfoAlbum = info.album;
                                Audio265413.this.trackInfoYear = info.year;
                            } else {
                                Audio265413.this.trackInfoArtist = "";
                                Audio265413.this.trackInfoAlbum = "";
                                Audio265413.this.trackInfoYear = "";
                            }
                            Audio265413.this.trackInfoShoutcast  = "";
                            Audio265413.this.trackInfoDescription = item.description;
                            Audio265413.this.trackInfoScrollY = 0;
                            Audio265413.this.showingTrackInfo = true;
                            Audio265413.this.pendingTask = null;
                            Audio265413.this.showDialog(dialogTrackInfo);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String address = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder 'sounds' and uri 'a.mp3' open 'sounds/a.mp3'.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                address = audioFolder + "/" + address;
                            }
                            AssetFileDescriptor assetFD = this.getAssets().openFd(address);
                            assetTask.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio265413.this.removeDialog(dialogProgress);
                                        Audio265413.this.pendingItem = null;
                                        Audio265413.this.pendingTask = null;
                                        Audio265413.this.trackInfoTitle = item.title;
                                        Audio265413.this.trackInfoArtist = "";
                                        Audio265413.this.trackInfoAlbum = "";
                                        Audio265413.this.trackInfoYear = "";
                                        Audio265413.this.trackInfoShoutcast = "";
                                        Audio265413.this.trackInfoDescription = item.description;
                                        Audio265413.this.trackInfoScrollY = 0;
                                        Audio265413.this.showingTrackInfo = true;
                                        Audio265413.this.showDialog(dialogTrackInfo);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item the progress dialog is closed and a toast reports that no
                // info could be fetched.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio265413.this.removeDialog(dialogProgress);
                            Toast.makeText(Audio265413.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(this.lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and a file exists at the
     * cache path for that uri; the disk check runs on the calling thread.
     */
    private boolean hasCachedFile(String fromUri) {
        return audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(audioCacheService.getPath(fromUri)).exists();
    }

    /**
     * Asks the manager service to load the saved JSON playlist with maxAgeMillis as its age limit;
     * the outcome arrives as one of the broadcasts PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent indent = new Intent("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.LOAD", null, this, Audio265413_PlaylistManager.class);
        indent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265413_playlist.json");
        indent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(indent);
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards, restores the saved
     * scroll row, and handles a pending reconnect.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio265413);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // getPreferences(0) is this activity's private preference file, the same one
            // savePosition writes.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A reconnect plays track 0 only when the service is stopped, or paused on another
            // playlist; the flag is cleared once checked.
            if (needsReconnect && playlist != null && audioService != null) {
                boolean matchesPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesPlaylist)) {
                    playTrack(0);
                }
                needsReconnect = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored preference wins, defaulting to OFF; valueOf throws if the stored name is not a
     * RepeatMode constant. The playlist and service fallbacks are reached only when the preference
     * file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", 0);
        if (prefs != null) {
            String strMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(strMode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list, saves 0.
     */
    private void savePosition() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the connected service holds a playlist that isSamePlaylist judges equal to this
     * one; prev, next and every audio broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * hides ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Updates the seek bar and time text from the service, then reschedules itself after 1000 ms
     * while playing; it stops once playback stops or onStop drops the seek bar.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is set to -1 and the time
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String strPosition = TimeFormatter.format(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(strPosition);
                        }
                    } else {
                        int duration = position;
                        seekBar.setProgress(duration);

                        String strPosition = "0:00";
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(strPosition);
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* Hands the given playlist to the audio service, carrying over its current track where possible. */
    private void attachPlaylistToService(Playlist other) {
        if (audioService != null && other != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds this exact playlist object, only the resume state
                // is copied below.
                if (!currentPlaylist.equals(playlist)) {
                    // A different playlist on the service is left untouched and nothing is
                    // attached.
                    if (!currentPlaylist.isSamePlaylist(other)) {
                        return;
                    }
                    // The service index is trusted only if the item there is the service's current
                    // item; otherwise the current item is looked up in the new playlist as an
                    // item, then by uri. Example: the item at index 4 is not the playing item X, X
                    // sits at index 2 of the new list, so index 2 is used.
                    int serviceIndex = currentPlaylist.getCurrentIndex();

                    if (serviceIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            serviceIndex = other.indexOf(item);

                            /* Try it with data source. */
                            if (serviceIndex == -1) {
                                serviceIndex = other.indexOfUri(item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index that is invalid in the new playlist, including -1, leaves its
                    // cursor unchanged.
                    if (other.isValidIndex(serviceIndex)) {
                        other.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's resume position is copied into other whatever the lookup above
                // found.
                other.resumeState = audioService.getResumeState();
            }
            // The playlist is handed to the service even when the service had none.
            audioService.setPlaylist(other);
            audioService.playerType = 1;
        }
    }

    /**
     * Applies the playlist manager's results: loaded and expanded playlists replace the current
     * one and are attached to the service, a failed load falls back to expanding from resources,
     * and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchesService;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the old one; a service without a playlist counts as matching.
                matchesService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager hands the playlist over through a static current-playlist slot
                // rather than through the intent.
                Playlist other = Audio265413_PlaylistManager.getCurrentPlaylist();
                if (other != null) {
                    /* Reconnect to new playlist. */
                    playlist = other;

                    // The modes are read before the swap, so the user's current settings override
                    // those stored in the loaded playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    // The loaded playlist is saved back through the manager at once.
                    savePlaylist();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: rebuild it from the resource arrays.
                expandPlaylist();
            } else if ("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matchesService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                Playlist other = Audio265413_PlaylistManager.getCurrentPlaylist();
                if (other != null) {
                    /* Reconnect to new playlist. */
                    playlist = other;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // The spinner stops after an expand even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String strStatus = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(strStatus);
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
     * Seeds the manager's current-playlist slot with a manual playlist carrying id, modes and
     * owner, then asks the manager to expand it from the four resource arrays and save it to the
     * JSON file; the spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio265413_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio265413/playlist_747826_417767_265413";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio265413_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265413_track_files);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265413_track_titles);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265413_track_descriptions);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265413_track_types);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265413_playlist.json");
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * If the refresh item is not yet in the menu, the request is remembered in refreshSpinning and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The playlist travels through the manager's static slot, which must be set before the SAVE
     * command starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265413.PlaylistManager.action.SAVE",
                null, Audio265413.this, Audio265413_PlaylistManager.class);
        intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265413_playlist.json");
        Audio265413_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Captures the service from the binder and reconciles playlists: a service already holding a
     * non-empty copy of this playlist supplies its instance so both share one cursor, and a
     * service with none or an empty one receives this playlist. A pending reconnect then plays
     * track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio265413.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio265413.this.serviceBound = true;

            // Before the playlist exists, as while the manager is still loading, only the
            // reference is kept; PlaylistManagerReceiver attaches the playlist later.
            if (Audio265413.this.playlist == null || Audio265413.this.audioService == null) {
                return;
            }

            Playlist other = Audio265413.this.audioService.getPlaylist();
            if (other != null && other.size() != 0) {
                // A different non-empty playlist stays on the service, and this screen keeps its
                // own.
                if (Audio265413.this.playlist.isSamePlaylist(other)) {
                    /* Reconnect to existing playlist. */
                    Audio265413.this.playlist = other;
                    Audio265413.this.audioService.playerType = 1;
                    Audio265413.this.audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(other);
                    }
                }
            } else {
                Audio265413.this.audioService.setPlaylist(playlist);
                Audio265413.this.audioService.playerType = 1;
                Audio265413.this.audioService.setAutoPlay(false);
            }

            if (Audio265413.this.needsReconnect) {
                playTrack(0);
                Audio265413.this.needsReconnect = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            Audio265413.this.serviceBound = false;
        }
    };

    /**
     * Stores the cache service from the binder and passes the cache data file name to queueFile; a
     * disconnect clears the bound flag and the playlist task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio265413.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio265413.this.cacheBound = true;

            Audio265413.this.audioCacheService.queueFile("Audio265413_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio265413.this.cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Reacts to audio service broadcasts only while the service is playing this playlist: state
     * changes redraw the rows, position changes move the seek bar and time text, and errors become
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matched = isPlayingPlaylist();

            if (!matched) {
                return;
            }

            if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                int playerType = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String value = TimeFormatter.format(position);
                    if (Audio265413.this.timeCurrentView == null) {
                        Audio265413.this.timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (Audio265413.this.timeCurrentView != null) {
                        Audio265413.this.timeCurrentView.setText(value);
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio265413.this.setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the list and the player in the background: entries whose file
     * is gone lose their playable flag, queued downloads may resume, stale PLAYING or STREAMING
     * states become STOPPED, and the current track gets its live state. It returns whether
     * anything changed so the main thread redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute, since
         * doInBackground reads it first.
         */
        Audio265413 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean modified = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable keepCached is false, so every playable entry is
                // cleared whatever its file.
                boolean keepCached = CachePolicy.isStorageAvailable();
                boolean resumeQueued = CachePolicy.shouldResumeQueued();

                if (activity.audioService != null) {
                    boolean matchesService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without a match AudioItem.empty() stands in, so no row counts as the current
                    // track.
                    AudioItem currentItem = matchesService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listCount = activity.playlist.size();
                    // isCancelled is checked for each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        String fileName;
                        AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fileName = item.uri;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                            // Example: a playable entry whose cached file was deleted is marked
                            // not playable, while one whose file exists with storage available
                            // keeps its flag.
                            if (cacheItem.playable && !(keepCached && activity.hasCachedFile(fileName))) {
                                activity.audioCacheService.setPlayable(fileName, false);
                                modified = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries restart downloading only when policy allows and the
                            // track is downloadable and not live.
                            if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.trackType.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!matchesService || !currentTrack) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The current track becomes STREAMING or PLAYING while playing and PAUSED
                        // while paused; a stopped player leaves its state as found.
                        if (matchesService && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the playable flags are reconciled.
                    int listCount = activity.playlist.size();
                    for (int i = 0; i < listCount && !isCancelled(); i++) {
                        String fileName;
                        AudioItem item;
                        item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        fileName = item.uri;
                        if (activity.audioCacheService.contains(fileName)
                                && activity.audioCacheService.getItem(fileName).playable
                                && !(keepCached && activity.hasCachedFile(fileName))) {
                            activity.audioCacheService.setPlayable(fileName, false);
                            modified = true;
                        }
                    }
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view, looking the
     * view up again after onStop or playTrack dropped it.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
}
