/*
 * Runs a soundboard screen that lists tracks in a RecyclerView and plays them through an audio
 * service it binds in onStart and unbinds in onStop. The playlist is either built straight from
 * resource arrays or, when expandable, loaded, expanded and saved by Audio265409_PlaylistManager.
 * That manager's broadcasts replace the playlist, reconcile it with the one the service holds and
 * redraw the list. Transport buttons and row taps send play, pause, stop, skip and rewind intents
 * to the service, while row context-menu entries set a track as a system sound after a
 * write-settings and storage permission chain, share it, manage cached downloads or open a
 * track-info dialog filled by background tasks. Shared fields such as audioService, playlist, the
 * pending permission pair and the track-info strings tie these paths together, and playback is
 * stopped when the user leaves the screen but kept across a configuration change.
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
 * The activity passes itself three times to the PlaylistAdapter it creates in refreshList, which
 * is how row taps reach onItemClick and long presses reach onCreateItemContextMenu before
 * onContextItemSelected handles the chosen entry.
 */
public class Audio265409 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the key material.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from SiteUtils.getThemeColor, and both share
     * paths pass it to SiteUtils.getSiteName for their fallback text.
     */
    int colorIndex = -1;
    private CacheStateTask cacheTask;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection. The download, reset and delete entries call it directly
     * when present and otherwise send intents to AudioCacheService; the cancel entry needs it and
     * does nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * The playback service taken from the binder in playbackConnection; null until that connection
     * arrives and again after onDestroy, so callers check it, directly or through
     * isCurrentPlaylistPlaying, before use.
     */
    private AudioService audioService;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
     * onPause; while true, onDestroy and onUserLeaveHint leave playback running.
     */
    private boolean isRetaining;
    /**
     * When true, refreshList or the playback connection, whichever first finds both a playlist and
     * a service, may start track 0 and then clears it; onCreate sets it false.
     */
    private boolean needsInitialLoad;
    /**
     * Display rotation captured in onCreate; onPause compares it with the current rotation before
     * deciding to stop playback.
     */
    private int lastRotation = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of the sound
     * assignment in progress; -1 in both means nothing is pending. The pair survives the trip
     * through the write-settings screen and the permission prompt, and the outcomes of those steps
     * reset it.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so STREAM only holds before the first
     * onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the track arrays describe an expandable playlist; it decides whether the manager
     * loads and saves the playlist and whether onRestart reloads it, and it survives recreation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Created once and reused for every repeat-mode message.
     */
    private Toast toast = null;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved with the instance state and reapplied when the
     * dialog is prepared; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are what the track-info dialog shows. The lookup callbacks fill them,
     * onPrepareDialog hides any section whose string is null or empty, and they are saved and
     * restored with the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3) so onPrepareDialog
     * knows what to look up, parcelled into the saved state, and cleared once a result or failure
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * Background lookup behind the progress dialog; cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Address of the last stream whose lookup failed with error type -1 or -3; isNewBadHtml
     * compares against it so that address gets empty info instead of a new request.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be on screen; the dialog's OK and cancel handlers
     * clear it, and onCreate reads the restored value when choosing the playlist load age.
     */
    boolean showingTrackInfo;
    private int savedPosition = -536870913;
    private int savedDuration = -536870913;
    private int toolbarColor;
    /**
     * serviceBound follows the connection callbacks, while serviceStarted is set as soon as a bind
     * is requested, so onStart and playTrack do not bind twice before the connection arrives;
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Switches for the row context-menu entries and the toolbar share action; all start true and
     * no code here changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * refreshNeeded keeps the refresh item in the options menu; progressPending remembers a
     * refresh animation requested before that item existed.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current playlist; replaced when the manager broadcasts a loaded or expanded playlist, and
     * swapped for the service's object when both describe the same playlist.
     */
    private Playlist playlist;
    private TextView titleView;
    /**
     * Last status text, kept so it survives recreation through the saved state and is shown again
     * in onCreate.
     */
    private String statusText;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread; task callbacks post through it before touching
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips currentTimeView between visible and invisible, making the elapsed time
     * blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio265409.this.currentTimeView != null) {
                if (Audio265409.this.titleBlinkOn) {
                    Audio265409.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio265409.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Inverts the flag so the next tick shows what this tick hid.
                Audio265409.this.titleBlinkOn = !Audio265409.this.titleBlinkOn ? true : false;
            }

        }
    });
    /**
     * Connection to the playback service, bound from onStart and playTrack.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to its service, so the activity can call the service
            // directly as well as through intents.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            Audio265409.this.audioService = (AudioService) serviceBinder.serviceRef.get();
            Audio265409.this.serviceBound = true;

            if (Audio265409.this.playlist != null) {
                if (Audio265409.this.audioService != null) {
                    Playlist servicePlaylist = Audio265409.this.audioService.getPlaylist();
                    // Three cases: the service holds the same playlist, so the activity adopts the
                    // service's object and its state; the service holds nothing, so it receives
                    // the activity's playlist; or it holds a different non-empty playlist, which
                    // is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio265409.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio265409.this.playlist = servicePlaylist;
                            Audio265409.this.audioService.playerType = 1;
                            Audio265409.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio265409.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio265409.this.audioService.setPlaylist(Audio265409.this.playlist);
                        Audio265409.this.audioService.playerType = 1;
                        Audio265409.this.audioService.setAutoPlay(false);
                    }

                    // Autostart happens here when the service connects after the playlist exists;
                    // refreshList covers the opposite order.
                    if (Audio265409.this.needsInitialLoad) {
                        Audio265409.this.playTrack(0);
                        Audio265409.this.needsInitialLoad = false;
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            Audio265409.this.serviceBound = false;
        }
    };
    /**
     * Connection to the download cache service; when bound, the context-menu cache actions call it
     * directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            AudioCacheService cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            Audio265409.this.cacheService = cacheService;
            Audio265409.this.cacheBound = true;

            cacheService.queueFile("Audio265409_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio265409.this.cacheBound = false;
            Audio265409.this.loadTask = null;
        }
    };
    private CacheLoader loadTask;
    /**
     * Moves the seek bar and elapsed-time text to the service's current position and, while the
     * service plays, reposts itself on the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio265409.this.audioService != null) {
                if (Audio265409.this.seekBar != null) {
                    int position = Audio265409.this.audioService.getCurrentPosition();
                    // -1 gets its own handling: the bar receives -1 and the text shows 0:00
                    // instead of a formatted time.
                    if (position != -1) {
                        Audio265409.this.seekBar.setProgress(position);

                        // The time view is looked up on first use and then cached in the field.
                        if (Audio265409.this.currentTimeView == null) {
                            Audio265409.this.currentTimeView = (TextView) Audio265409.this.findViewById(R.id.time_current);
                        }

                        if (Audio265409.this.currentTimeView != null) {
                            String time = TimeFormatter.format(position);
                            Audio265409.this.currentTimeView.setText(time);
                        }
                    } else {
                        Audio265409.this.seekBar.setProgress(position);

                        if (Audio265409.this.currentTimeView == null) {
                            Audio265409.this.currentTimeView = (TextView) Audio265409.this.findViewById(R.id.time_current);
                        }

                        if (Audio265409.this.currentTimeView != null) {
                            Audio265409.this.currentTimeView.setText("0:00");
                        }
                    }

                    // Keep refreshing the position once a second while playing
                    if (Audio265409.this.audioService.isPlaying()) {
                        Audio265409.this.seekBar.postDelayed(Audio265409.this.progressUpdater, 1000L);
                    }
                }

            }
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Builds the share text for one item: the title plus a parenthesised list of the non-empty
     * album, artist and item.year values in that order, then the address when the item asks for
     * it, all wrapped in the listening_to string. For title Song, album Live, empty artist and
     * year 1999 the inner text is Song (Live, 1999). A blank title falls back to the bare address,
     * and a null item wraps an empty string.
     */
    private String formatNowPlaying(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String genre = item.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Each value is added only when non-empty, with a comma before every value after
                // the first.
                if (hasAlbum || hasArtist || hasGenre) {
                    String metadataText = " (";
                    if (hasAlbum) {
                        metadataText = metadataText + albumName;
                        if (hasArtist) {
                            metadataText = metadataText + ", " + artistName;
                        }

                        if (hasGenre) {
                            metadataText = metadataText + ", " + genre;
                        }
                    } else if (hasArtist) {
                        metadataText = metadataText + artistName;
                        if (hasGenre) {
                            metadataText = metadataText + ", " + genre;
                        }
                    } else if (hasGenre) {
                        metadataText = metadataText + genre;
                    }

                    metadataText = metadataText + ")";
                    title = title + metadataText;
                }

                // The address follows the title after a single space.
                if (item.shouldShareUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackInfo = title;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, trackInfo);
    }

    /**
     * Last step of the sound-assignment chain. It records the request so the permission result can
     * find the position again, then either asks for storage write permission or, when already
     * granted, calls setAsSound with the RingtoneManager type for the request code and clears the
     * pending pair.
     */
    private void startPermissionFlow(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale a confirm dialog explains the request first;
            // otherwise the system prompt appears at once, and either way the answer arrives in
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Only the positive button goes on to request the permission.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio265409.this.pendingRequestCode = -1;
                                Audio265409.this.pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code so the result handler can map it back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio265409.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio265409.this.pendingRequestCode);
                                break;
                            default:
                                Audio265409.this.pendingRequestCode = -1;
                                Audio265409.this.pendingRequestIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio265409.this.pendingRequestCode = -1;
                        Audio265409.this.pendingRequestIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingRequestIndex = -1;
        }

    }

    /**
     * Asks Audio265409_PlaylistManager to load the saved JSON playlist with the given maximum age
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. The 86400000 passed elsewhere is 24 hours.
     */
    private void loadPlaylist(long MaxAgeMillisecs) {
        Intent loadIntent = new Intent("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.LOAD", null, this, Audio265409_PlaylistManager.class);
        loadIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265409_playlist.json");
        loadIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", MaxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * Final step of a live-stream lookup: turns the stream statistics into dialog text and swaps
     * the progress dialog for the track-info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.currentTask = null;
        this.pendingItem = null;
        final Handler mainThreadHandler = this.handler;
        if (mainThreadHandler != null) {
            // Posted to the main-thread handler because dialogs must be changed on the UI thread
            // and the caller is a task callback.
            mainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio265409.this.removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    // TrackInfo.empty() is compared with ==, by reference; without data the dialog
                    // shows only the item title and hides the statistics section.
                    if (info != null && info != TrackInfo.empty()) {
                        String metadataText = info.getSongTitle();
                        // A non-empty song title from the stream goes under the item title,
                        // separated by a blank line.
                        if (metadataText.length() > 0) {
                            Audio265409.this.trackTitle = item.title + lineSep + lineSep + metadataText;
                        } else {
                            Audio265409.this.trackTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online and zero as offline; the following
                        // lines list current and unique listeners, the peak, the listener limit
                        // and the bitrate, one per line.
                        String status = info.status != 0 ? Audio265409.this.getString(R.string.metadata_status_online) : Audio265409.this.getString(R.string.metadata_status_offline);
                        sb.append(status);
                        sb.append(lineSep);
                        sb.append(Audio265409.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(Audio265409.this.getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(lineSep);
                        sb.append(Audio265409.this.getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(lineSep);
                        sb.append(Audio265409.this.getString(R.string.metadata_bitrate, info.bitrate));
                        Audio265409.this.trackShoutcast = sb.toString();
                    } else {
                        Audio265409.this.trackTitle = item.title;
                        Audio265409.this.trackShoutcast = "";
                    }

                    // Stream lookups yield no artist, album or year, so those sections stay
                    // hidden.
                    Audio265409.this.trackArtist = "";
                    Audio265409.this.trackAlbum = "";
                    Audio265409.this.trackYear = "";
                    Audio265409.this.trackDescription = item.description;
                    Audio265409.this.trackInfoScrollY = 0;
                    Audio265409.this.showingTrackInfo = true;
                    Audio265409.this.showDialog(2);
                    Audio265409.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in the shared preferences file that getRepeatMode reads back. A null or empty message skips
     * the toast, which the options-menu entries use by passing null.
     */
    private void setRepeatMode(Playlist.RepeatMode RepeatMode, String DebugTag2) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(RepeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = RepeatMode;
        }

        SharedPreferences prefs = this.getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", RepeatMode.name());
                editor.commit();
            }
        }

        if (DebugTag2 != null && DebugTag2.length() > 0 && DebugTag2 != null && DebugTag2.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(DebugTag2);
                this.toast.show();
            }
        }

    }

    /**
     * Shows an OK/Cancel confirm whose two buttons share one listener, so each listener switches
     * on the button id; back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // A stream page that failed to parse before is not fetched again
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step on devices where changing system sounds needs write-settings access: records the
     * request, explains it, and on OK opens the system write-settings screen for this package with
     * request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio265409.this.pendingRequestCode = -1;
                        Audio265409.this.pendingRequestIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        settingsIntent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
                        Audio265409.this.startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        Audio265409.this.pendingRequestCode = -1;
                        Audio265409.this.pendingRequestIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio265409.this.pendingRequestCode = -1;
                Audio265409.this.pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place. When the
     * service holds a different object describing the same playlist, the current index is carried
     * over; when it holds another playlist altogether, nothing changes. The resume state then
     * moves from the service's playlist to the new one.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!currentPlaylist.equals(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Start from the service's index. For example, index 3 whose item matches the
                    // service's current track stays 3; if the service moved to another track, that
                    // track is searched in the new list by item and then by address.
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            newIndex = newPlaylist.indexOf(currentTrack);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }

                    // A track not found (-1) or an index out of range leaves the new playlist's
                    // own index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.resumeState = this.audioService.getResumeState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * Shows text in the track title view and keeps it for the saved state; the view is cached
     * after the first lookup, and playTrack and onStop drop the cache so it is looked up again.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Plays the track at index through the service: moves the playlist cursor, pushes the playlist
     * to the service and sends the play action with the index. Nothing is sent when the adapter
     * has no item there or the service is not connected, though the cursor has already moved.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.titleView = null;
            // Binding with the play intent connects the activity if it was not yet bound;
            // serviceStarted keeps onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(playIntent, this.playbackConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Starts SetRingtoneService to make a playlist item the given system sound, after checks that
     * each end in a toast: external storage must be mounted, a playlist must exist, the position
     * must be valid, the track must not be live, and a ringtone needs a device with telephony.
     */
    private void setAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.trackType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself, the playlist folder and the
                        // RingtoneManager type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Returns soundboard_event, the lowercased activity type with an event suffix.
     */
    private static String eventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through Audio265409_PlaylistManager. A
     * playlist template carrying the id, manual expand mode, current shuffle and repeat modes and
     * this class name is handed over through a static setter, then the service receives the
     * resource ids and saves the result once expanded. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio265409_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio265409/playlist_747826_417767_265409";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // Set before startService so the template is in place before the manager handles the
        // intent.
        Audio265409_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265409_track_files);
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265409_track_titles);
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265409_track_descriptions);
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265409_track_types);
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265409_playlist.json");
        expandIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the current playlist: creates the adapter the first time and afterwards swaps the
     * playlist into it, scrolls to the row saved by saveScrollPosition, and may start the first
     * track.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio265409));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences(0) is this activity's private preferences file, separate from the
            // shared file that holds the repeat mode; listIndex defaults to the top row.
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.needsInitialLoad && this.playlist != null && this.audioService != null) {
                boolean isServicePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays track 0 when the service is stopped, or when it is paused on another
                // playlist; && binds tighter than ||, so a stopped service qualifies whichever
                // playlist it holds.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
                    this.playTrack(0);
                }

                // Cleared even when nothing was played, so this autostart is tried once.
                this.needsInitialLoad = false;
            }
        }
    }

    /**
     * Reads the repeat mode name saved by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException if the stored text is not a mode name; the playlist, service and
     * OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Returns SEQUENTIAL; expandPlaylist, onCreate and the playlist receiver apply it to the
     * playlists they install.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex for refreshList to scroll back to; called
     * from onPause and before a refresh.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether or not it is playing; broadcasts
     * and the prev/next buttons use it to decide whether the service or the local playlist handles
     * the action.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 apps need no runtime grant to write system settings, so the check passes
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager is treated as having a phone. Phone type
        // PHONE_TYPE_NONE means a device without telephony.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh progress now, or once the menu item exists
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Collapses the refresh progress if the menu item exists and drops any pending start, so a
     * later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter and asks it to write
     * Audio265409_playlist.json.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.action.SAVE", null, this, Audio265409_PlaylistManager.class);
        saveIntent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265409_playlist.json");
        Audio265409_PlaylistManager.setPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Plays the tapped row; a negative index is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its group id as the action (1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id as the row position, which
     * onContextItemSelected reads back. An invalid position adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same check setAsSound makes before
            // starting the service.
            if (this.showRingtoneOption && this.hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio265409_activity_title);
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
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen (request code 50). If access is now
     * granted and a request is pending, the chain continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    this.startPermissionFlow(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play pushes the playlist into the service and starts at the playlist's current
                // index, or index 0 without a playlist, so it plays from wherever the cursor sits.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
                    this.startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it rewinds itself; otherwise only the local
                // cursor moves back and the list redraws to show the new current row.
                if (this.isCurrentPlaylistPlaying()) {
                    Intent rewindIntent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                    this.startService(rewindIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    Intent skipIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                    this.startService(skipIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                Playlist.ShuffleMode newMode;
                String message;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = this.getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = this.getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Runs the context-menu action chosen for a row: the group id selects the action and the item
     * id carries the row position. An item id of -1 and unknown groups go to the base class;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (this.showRingtoneOption) {
                        // Sound entries go straight to the storage permission step when
                        // write-settings access exists, otherwise through the write-settings
                        // screen first; the break inside the if skips that second call.
                        if (this.canWriteSettings()) {
                            this.startPermissionFlow(1, position);
                            break;
                        }

                        this.requestWriteSettings(1, position);
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.startPermissionFlow(2, position);
                            break;
                        }

                        this.requestWriteSettings(2, position);
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.startPermissionFlow(3, position);
                            break;
                        }

                        this.requestWriteSettings(3, position);
                    }
                    break;
                case 4:
                    if (this.showShareOption) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            // The share text comes from formatNowPlaying; an empty result falls
                            // back to listening_to with the site name.
                            AudioItem shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                String trackInfo = this.formatNowPlaying(shareItem);
                                String shareText = trackInfo.length() == 0
                                        ? this.getString(R.string.listening_to, SiteUtils.getSiteName(this, this.colorIndex))
                                        : trackInfo;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Opens the progress dialog for track info; onPrepareDialog for id 3 then starts
                // the lookup for pendingItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(position);
                        if (infoItem != null) {
                            infoItem.trackType.isLive();
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 asks for autoplay (true as the last download argument or in the
                // AUTOPLAY extra) and group 12 does not; both accept only downloadable, non-live
                // items and use the bound cache service when present, otherwise an intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, false);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this entry does nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    this.playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service holds, so a long press on another row cannot stop what is playing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.playerType = 1;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // Resets a row's saved playback position to 0 in the cache. For the current track
                // of the service's playlist the service state is reset too; for other rows the
                // cache service is required. The list redraws only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 1;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetState();
                            if (this.cacheService != null) {
                                this.cacheService.setPosition(this.playlist.getUri(position), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached copy through the bound cache service, or through a
                // DELETE intent when unbound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                                break;
                            }

                            Intent deleteIntent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", deleteItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores saved state, and picks how the playlist arrives: loaded and
     * expanded by the manager, built directly from resource arrays, or left to a load already
     * running.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.setToolbarTitle(R.string.Audio265409_activity_title);
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.colorIndex == -1) {
            this.colorIndex = SiteUtils.getThemeColor(this);
        }

        boolean restoringTrackInfo;
        if (savedState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A lookup still in progress also counts as restoring track info.
            restoringTrackInfo = this.pendingItem != null ? true : wasShowingTrackInfo;
            this.trackTitle = savedState.getString("TrackInfoTitle");
            this.trackAlbum = savedState.getString("TrackInfoAlbum");
            this.trackArtist = savedState.getString("TrackInfoArtist");
            this.trackYear = savedState.getString("TrackInfoYear");
            this.trackShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }

            this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        this.needsInitialLoad = false;
        // When the manager is not already loading, the resource arrays decide: an expandable
        // playlist is loaded from its JSON file, which can lead to an expansion, while a fixed one
        // is built here and shown at once.
        if (!Audio265409_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265409_track_types, R.array.Audio265409_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Reuse a cached playlist for up to a day unless track info is being restored
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio265409/playlist_747826_417767_265409";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio265409_track_files,
                        R.array.Audio265409_track_titles,
                        R.array.Audio265409_track_descriptions,
                        R.array.Audio265409_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            // A load is already running; a fresh start recomputes the flags, and a running
            // expansion resumes the refresh animation.
            if (savedState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio265409_track_types, R.array.Audio265409_track_files);
            }

            if (Audio265409_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdBanner.show(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The starting rotation is what onPause compares against.
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 is the cancellable progress
     * shown while the lookup runs. The activity keeps each dialog until removeDialog, and
     * onPrepareDialog fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio265409.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio265409.this.showingTrackInfo = false;
                    }
                }).create();
                return dlg;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running lookup and removes the dialog
                        // so the next request builds a fresh one.
                        if (Audio265409.this.currentTask != null) {
                            Audio265409.this.currentTask.cancel(true);
                            Audio265409.this.currentTask = null;
                            Audio265409.this.pendingItem = null;
                            Audio265409.this.removeDialog(3);
                        }

                    }
                });
                return pd;
            default:
                Dialog defaultDialog = super.onCreateDialog(id);
                return defaultDialog;
        }
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh item only
     * when refreshNeeded is set, starting its progress if a refresh was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar with
                // its icon.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set before startRefreshAnimation runs; otherwise the request would
        // only be stored as pending again.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Stops playback unless the activity is being recreated for a configuration change, and
     * cancels any track-info lookup so its result is not delivered to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.audioService != null && !this.isRetaining && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
        }

        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
    }

    /**
     * Handles the toolbar and overflow entries; anything left unhandled, including repeat entries
     * chosen without a playlist, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to the same row
                // after the expansion.
                this.saveScrollPosition();
                this.expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String trackInfo = "";
                // With no active service the text comes from the playlist's current item. With an
                // active service its now-playing text is used unless it equals the no_track
                // string, and the current track's address is appended when the item asks to share
                // it.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackInfo = this.formatNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        trackInfo = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.shouldShareUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + currentTrack.uri;
                    }
                }

                String shareTitle;
                // Empty text falls back to listening_to with the site name.
                if (trackInfo.length() == 0) {
                    shareTitle = this.getString(R.string.listening_to, SiteUtils.getSiteName(this, this.colorIndex));
                } else {
                    shareTitle = trackInfo;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareTitle);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // The repeat entries need a playlist and show no toast; onPrepareOptionsMenu checks
            // the matching entry the next time the menu opens.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String) null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String) null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops when the activity is left, but not on a rotation
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                // Compares with the rotation recorded when this instance was created.
                if (this.lastRotation == currentRotation) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }

        // Saves the list position for the next refreshList and clears isRetaining, which
        // onRetainCustomNonConfigurationInstance sets again only when a configuration change
        // follows.
        this.saveScrollPosition();
        this.isRetaining = false;
    }

    /**
     * For id 2 fills the track-info dialog from the track strings; for id 3 starts the lookup for
     * pendingItem, choosing the task by the item's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackTitle != null && this.trackTitle.length() > 0) {
                        titleText.setText(this.trackTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Artist, album, year, stream and description each have a heading, divider and
                // text; all three are shown with the text when it is non-empty and set GONE
                // otherwise, so an empty section takes no space.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist != null && this.trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear != null && this.trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after the
                        // new text is laid out; ScrollView clamps an earlier scroll to the old
                        // content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio265409.this.trackInfoScrollY);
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

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLive()) {
                    // Live streams are queried with RemoteTrackInfoTask2 unless this address
                    // already failed, in which case empty info is shown straight away.
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        final RemoteTrackInfoTask2 liveTask = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
                            @Override
                            public final void onTrackInfo(TrackInfo trackInfo) {
                                Audio265409.this.showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(String errorUrl, int errorType) {
                                switch (errorType) {
                                    case -3:
                                    case -1:
                                        // Error types -1 and -3 record the address in lastBadHtml
                                        // so the next request for it skips the network; after
                                        // other errors the next request fetches again.
                                        Audio265409.this.lastBadHtml = errorUrl;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        this.currentTask = liveTask;
                        liveTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    // Shared result handler for the asset and remote tasks: shows the title and
                    // description with whatever artist, album and year the task found, or empty
                    // sections for a null result.
                    RemoteTrackInfoListener listener = new RemoteTrackInfoListener() {
                        @Override
                        public final void onRemoteTrackInfo(RemoteTrackInfo info) {
                            Audio265409.this.removeDialog(3);
                            Audio265409.this.pendingItem = null;
                            Audio265409.this.trackTitle = item.title;
                            if (info != null) {
                                Audio265409.this.trackArtist = info.artist;
                                Audio265409.this.trackAlbum = info.album;
                                Audio265409.this.trackYear = info.year;
                            } else {
                                Audio265409.this.trackArtist = "";
                                Audio265409.this.trackAlbum = "";
                                Audio265409.this.trackYear = "";
                            }

                            Audio265409.this.trackShoutcast = "";
                            Audio265409.this.trackDescription = item.description;
                            Audio265409.this.trackInfoScrollY = 0;
                            Audio265409.this.showingTrackInfo = true;
                            Audio265409.this.currentTask = null;
                            Audio265409.this.showDialog(2);

                        }
                    };
                    // Bundled assets are opened relative to the playlist folder when it is set;
                    // for example folder sounds and uri a.mp3 open sounds/a.mp3.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.currentTask = assetTask;

                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.currentTask = null;
                            this.pendingItem = null;
                            Handler handler = this.handler;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio265409.this.removeDialog(3);
                                        Audio265409.this.pendingItem = null;
                                        Audio265409.this.currentTask = null;
                                        Audio265409.this.trackTitle = item.title;
                                        Audio265409.this.trackArtist = "";
                                        Audio265409.this.trackAlbum = "";
                                        Audio265409.this.trackYear = "";
                                        Audio265409.this.trackShoutcast = "";
                                        Audio265409.this.trackDescription = item.description;
                                        Audio265409.this.trackInfoScrollY = 0;
                                        Audio265409.this.showingTrackInfo = true;
                                        Audio265409.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are looked up by address with RemoteTrackInfoTask.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        this.currentTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and a toast reports that
                // no info is available.
                Handler handler = this.handler;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio265409.this.removeDialog(3);
                            Toast.makeText(Audio265409.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

    }

    /**
     * Checks the repeat submenu entry matching the saved mode; OFF and any other value leave
     * repeat_mode_off as the one checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuItemId = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission answer for the storage request. Codes 1 to 3 assign the sound to the position
     * stored in pendingRequestIndex when granted, and a denial assigns nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared whatever the answer, so a later request starts clean.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Coming back to a stopped screen refreshes the ad and, for an expandable playlist, follows
     * the manager's last status: EXPANDED expands again, SAVED reloads from the file with the
     * one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio265409_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called before onDestroy during a configuration change; the flag keeps onDestroy from
     * stopping playback.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info strings, the lookup item, the failed stream address, the refresh flags
     * and the status text under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service and registers the service, ringtone and playlist-manager
     * receivers; onStop undoes each, so broadcasts are handled only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted is set before binding so playTrack and a repeated onStart do not bind
        // again while the connection is pending.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent startIntent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
            this.bindService(startIntent, this.playbackConnection, BIND_AUTO_CREATE);
        }

        IntentFilter AudioServiceFilter;
        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so a receiver is not registered twice.
        if (this.audioServiceReceiver == null) {
            AudioServiceFilter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
            AudioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, AudioServiceFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            AudioServiceFilter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
            AudioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, AudioServiceFilter);
            }
        }

        if (this.playlistReceiver == null) {
            AudioServiceFilter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            AudioServiceFilter.addAction("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.ERROR");
            AudioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, AudioServiceFilter);
            }
        }

    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service, unregisters the receivers and drops cached view references.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio265409_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding when only serviceStarted is set also covers a bind whose connection has not
        // arrived yet.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        AudioServiceReceiver audioServiceReceiver = this.audioServiceReceiver;
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        SetRingtoneReceiver ringtoneReceiver = this.ringtoneReceiver;
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        PlaylistManagerReceiver playlistReceiver = this.playlistReceiver;
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no color was produced, and the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int newColor, int newHighlightColor) {
        if (newColor != -1) {
            this.toolbarColor = newColor;
        }

    }

    /**
     * Stops playback when the user leaves for another app, for example with the home button,
     * unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null && !this.isRetaining && this.audioService.isPlaying()) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives Audio265409_PlaylistManager results and installs the new playlist, keeping the
     * repeat and shuffle settings and the service's place in it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as matching when it
                // has no playlist or the same one the screen shows now, and only then does it
                // receive the new object directly.
                boolean serviceMatchesPlaylist = Audio265409.this.audioService != null && (Audio265409.this.audioService.getPlaylist() == null || Audio265409.this.audioService.getPlaylist().isSamePlaylist(Audio265409.this.playlist));
                Playlist.RepeatMode repeatMode = Audio265409.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio265409.this.getShuffleMode();
                // The manager's static playlist holds the result; null leaves the screen
                // unchanged.
                Playlist loadedPlaylist = Audio265409_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio265409.this.playlist = loadedPlaylist;
                    Audio265409.this.playlist.repeatMode = repeatMode;
                    Audio265409.this.playlist.shuffleMode = shuffleMode;
                    Audio265409.this.updateServicePlaylist(Audio265409.this.playlist);
                    Audio265409.this.refreshList();
                    Audio265409.this.savePlaylist();
                    if (serviceMatchesPlaylist) {
                        Audio265409.this.audioService.setPlaylist(Audio265409.this.playlist);
                        Audio265409.this.audioService.playerType = 1;
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the playlist is expanded from the resource
                // arrays.
                Audio265409.this.expandPlaylist();
            } else if ("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except no save is requested here and the refresh animation
                // stops whether or not a playlist came back.
                final boolean serviceMatchesPlaylist = Audio265409.this.audioService != null && (Audio265409.this.audioService.getPlaylist() == null || Audio265409.this.audioService.getPlaylist().isSamePlaylist(Audio265409.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio265409.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio265409.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio265409_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    Audio265409.this.playlist = loadedPlaylist;
                    Audio265409.this.playlist.repeatMode = repeatMode;
                    Audio265409.this.playlist.shuffleMode = shuffleMode;
                    Audio265409.this.updateServicePlaylist(Audio265409.this.playlist);
                    Audio265409.this.refreshList();
                    if (serviceMatchesPlaylist) {
                        Audio265409.this.audioService.setPlaylist(Audio265409.this.playlist);
                        Audio265409.this.audioService.playerType = 1;
                    }
                }

                Audio265409.this.stopRefreshAnimation();
            } else if ("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.Audio265409.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                    // refresh animation, and other failures leave the screen as it is.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio265409.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives playback broadcasts and applies them only while the service holds this screen's
     * playlist, so playback of another playlist does not move this list or seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio265409.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
                intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
                // A playback state change redraws every row so the current row follows the
                // service.
                RecyclerView.Adapter adapter = Audio265409.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and elapsed time to the broadcast position, which defaults to
                // 0.
                if (Audio265409.this.seekBar != null) {
                    int time = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
                    Audio265409.this.seekBar.setProgress(time);

                    if (Audio265409.this.currentTimeView == null) {
                        Audio265409.this.currentTimeView = (TextView) Audio265409.this.findViewById(R.id.time_current);
                    }

                    if (Audio265409.this.currentTimeView != null) {
                        String timeString = TimeFormatter.format(time);
                        Audio265409.this.currentTimeView.setText(timeString);
                    }
                }
            } else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title line and is kept for the saved
                // state.
                String errorMessage = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    Audio265409.this.setStatusText(errorMessage);
                }
            }

        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * playback state, returning true when anything changed so onPostExecute redraws the list.
     */
    final class CacheStateTask extends AsyncTask {
        Audio265409 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            int i = 0;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean removeUnsaved = CachePolicy.isStorageAvailable();
                boolean resumeAfterDownload = CachePolicy.shouldResumeQueued();
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Only when the service holds this playlist is its current item compared;
                    // otherwise each item is compared with AudioItem.empty().
                    if (currentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = this.activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel ends the loop
                    // early.
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(itemKey)) {
                                // When CachePolicy.isStorageAvailable returns false, every entry
                                // marked playable is marked not playable, whether or not its file
                                // exists.
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemKey);
                                // A downloaded entry whose file is gone is marked as not downloaded
                                if (cacheItem.playable && (!removeUnsaved || this.activity.cacheService == null || itemKey == null || itemKey.length() <= 0 || !(new File(this.activity.cacheService.getPath(itemKey))).exists())) {
                                    this.activity.cacheService.setPlayable(itemKey, false);
                                    result = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With CachePolicy.shouldResumeQueued, queued downloads restart
                                // for eligible items; otherwise an entry left PLAYING or STREAMING
                                // that is not the service's current item is set to STOPPED.
                                if (resumeAfterDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and unchanged when
                            // stopped.
                            if (currentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(itemKey, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        this.activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                } else {
                    // Without a service only the playable flags are checked.
                    int count = this.activity.playlist.size();
                    while (i < count && !this.isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (this.activity.cacheService.contains(itemKey)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(itemKey);
                                if (cacheItem.playable && (!removeUnsaved || this.activity.cacheService == null || itemKey == null || itemKey.length() <= 0 || !(new File(this.activity.cacheService.getPath(itemKey))).exists())) {
                                    this.activity.cacheService.setPlayable(itemKey, false);
                                    result = true;
                                }
                            }
                        }

                        ++i;
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
