/*
 * Shows a fixed soundboard playlist in a RecyclerView, plays its tracks through a bound audio
 * service, and lets the user set a track as ringtone, notification or alarm sound, share it,
 * manage its download, or view its track info. The playlist is either built directly from resource
 * arrays in onCreate or, when the arrays mark it as expandable, loaded or expanded by a playlist
 * manager service that answers through PlaylistManagerReceiver broadcasts. Each list that arrives
 * is matched to the service's current track and then handed to the adapter. Playback commands go
 * out as startService intents whose actions come from the bound AudioService, and playback state
 * comes back through AudioServiceReceiver. Setting a sound passes two permission steps in order,
 * system-settings write access and then external storage, with pendingPermissionRequest and
 * pendingTrackIndex carrying the request across dialogs and results; receivers and the service
 * binding are set up in onStart and released in onStop.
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
import android.content.SharedPreferences.Editor;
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

import com.ellavo.topnadaderingnokia.CacheItem.CacheState;
import com.ellavo.topnadaderingnokia.Playlist.AdvanceReason;
import com.ellavo.topnadaderingnokia.Playlist.ExpandMode;
import com.ellavo.topnadaderingnokia.Playlist.RepeatMode;
import com.ellavo.topnadaderingnokia.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio265412 extends AndromoActivity
						 implements View.OnClickListener,
						 			PlaylistAdapter.ItemClickListener,
						 			PlaylistAdapter.ContextMenuListener 
						 			{
	/**
	 * Filled in onCreate from SiteUtils.getThemeColor while still -1, and later passed to
	 * SiteUtils.getSiteName to build the share text used when no track text is available.
	 */
	int siteId = -1;

	/**
	 * Sound key of the request in progress: 1 ringtone, 2 notification, 3 alarm, -1 none. It also
	 * serves as the request code for requestPermissions, so onRequestPermissionsResult can map the
	 * answer back to a sound type.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist index of the track waiting to be set as a sound; cleared to -1 together with
	 * pendingPermissionRequest whenever a request finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * The list this screen shows; replaced when the manager broadcasts a loaded or expanded list,
	 * or by the service's own instance when the service already holds the same playlist on
	 * connect.
	 */
	private Playlist playlist;
	/**
	 * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only holds
	 * before the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast created on first use by setRepeatMode and reused afterwards, so each
	 * repeat-mode change updates the text of the same toast.
	 */
	private Toast toast = null;
	private int titleColor = -536870913;
	private int subtitleColor = -536870913;
	private CacheLoader cacheLoader;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheCheckTask cacheCheckTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog; read from the live scroll view in
	 * onSaveInstanceState and reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * This and the following track-info strings are the texts the track-info dialog (id 2) shows;
	 * they are filled before showDialog(2) and written to the saved state so the dialog can be
	 * refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
	 * reads it to start the fetch, and it is saved as "GettingTrackInfo" while non-null.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Fetch in progress for the track-info dialog; cancelled when the progress dialog is cancelled
	 * or the activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live track's uri by isNewErrorHtml; when they are equal the remote metadata
	 * fetch is skipped and empty info is shown. Set from the onError callback for error types -1
	 * and -3 and kept across recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the list is expandable; decides between loading through
	 * the manager and building from resources in onCreate, and drives saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	/**
	 * When set, refreshList or the service connection starts track 0 once and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance so onDestroy and onUserLeaveHint leave
	 * playback running across a configuration change; cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, null until onCreateOptionsMenu runs with needRefreshAction set; while
	 * null, startRefreshAnimation only records startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should show content; onPrepareDialog fills the views only
	 * when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	private int toolbarSwatch;
	/**
	 * Last error text shown in the title view, kept so onCreate can put it back after recreation.
	 */
	private String statusText;	
	/**
	 * The next two flags together guard the binding: serviceBindRequested marks that bindService
	 * was called, audioServiceBound that the connection arrived. onStart binds only when both are
	 * false and onStop unbinds when either is true.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheServiceBound;
	private boolean serviceBindRequested = false;
	/**
	 * The next four flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinkTimer tick to alternate the time view between visible and invisible.
	 */
	private boolean titleVisible = false;
	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread's looper; showTrackInfo and the error paths of onPrepareDialog use it to run
	 * dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; onPause compares it with the current rotation to tell
	 * a rotation from leaving the screen.
	 */
	private int lastRotation = -1;
	private static boolean isFirstRun = true;
	/**
	 * Id given both to the manual expander in expandPlaylist and to the resource-backed expander
	 * in onCreate.
	 */
	private final static String EXPANSION_SOURCE_PATH = "Audio265412/playlist_747826_417767_265412";

	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static ReachabilityChecker reachabilityChecker;
	
	static {
		reachabilityChecker = new ReachabilityChecker();
	}
	
	/**
	 * Builds the text shared for a track, wrapped in R.string.listening_to. With title "Song",
	 * artist "Band", no album and year "1999" the inner text is "Song (Band, 1999)"; when
	 * shouldShareUri is true, a space and the uri are appended. A track without a title uses its
	 * uri, and a null item or empty uri gives an empty inner text.
	 */
	private String getListeningToText(AudioItem trackItem) {
		String trackTitle;
		
		if (trackItem != null) {
			trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = trackItem.artist;
				String trackAlbum = trackItem.album;
				String trackYear = trackItem.year;
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				
				// The parenthesised part is added only when at least one of artist, album or year
				// is non-empty, and its parts are joined with ", " in that order.
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder buff = new StringBuilder();
					
					buff.append(trackTitle);
					buff.append(" (");
					if (haveArtist) {
						buff.append(trackArtist);
						if (haveAlbum) {
							buff.append(", ").append(trackAlbum);
						}
						if (haveYear) {
							buff.append(", ").append(trackYear);
						}
					} else if (haveAlbum) {
						buff.append(trackAlbum);
						if (haveYear) {
							buff.append(", ").append(trackYear);
						}
					} else if (haveYear) {
						buff.append(trackYear);
					}
					buff.append(')');
					trackTitle = buff.toString();
					buff = null;
				}
				// Title is non-empty at this point unless shouldShareUri is reached with no title
				// path, so the separating space is added only before a non-empty title.
				if (trackItem.shouldShareUri()) {
					StringBuilder buff = new StringBuilder();

					if (trackTitle.length() > 0) {
						buff.append(trackTitle).append(' ');
					}
					buff.append(trackItem.uri);
					trackTitle = buff.toString();
				}
			} else {
				String trackUrl = trackItem.uri;
				
				if (trackUrl != null && trackUrl.length() > 0) {
					trackTitle = trackItem.uri;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Second permission step for setting a sound. When storage write access is missing it shows a
	 * rationale dialog or requests the permission directly, with key as the request code, and the
	 * answer arrives in onRequestPermissionsResult. When access is already granted it sets the
	 * sound at once and clears the pending request.
	 */
	private void checkStoragePermission(final int key, final int index) {
		pendingPermissionRequest = key;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
											 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Rationale path: OK requests the permission using the stored
				// pendingPermissionRequest as request code, while Cancel or dismissing the dialog
				// clears both pending fields so no stale request survives.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
															int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio265412.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// The key doubles as request code so the 1, 2 and 3 cases in
				// onRequestPermissionsResult pick the matching sound type.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						key);
			}
		} else {
			// Keys map 1 to ringtone, 2 to notification and 3 to alarm; any other key sets nothing
			// but still clears the pending fields.
			switch (key) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved list from Audio265412_playlist.json,
	 * passing maxAgeMillis as the MAX_AGE_MILLISECS extra. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.action.LOAD", null, this,
				Audio265412_PlaylistManager.class);
		
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265412_playlist.json");
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
		intent = null;
	}
	
	/**
	 * Called from the live-stream metadata task with its result. The task and pending item are
	 * cleared first so a later onSaveInstanceState no longer stores a finished request, and the
	 * dialog work is posted to the handler so it runs on the main thread.
	 */
	private void showTrackInfo(final AudioItem trackItem, final TrackInfo trackInfo) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Real info: for item title "Radio" and song "News" the title becomes "Radio",
					// two line separators, then "News"; the status block lists online state,
					// current and unique listeners, peak, maximum and bitrate, one per line.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						StringBuilder buff = new StringBuilder();
						String trackTitle;
						String lineSeparator = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							trackTitle = trackItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							trackTitle = trackItem.title;
						}
						// A non-zero status shows the online text, zero the offline text.
						buff.append(((trackInfo.status != 0) ?
										getString(R.string.metadata_status_online) :
										getString(R.string.metadata_status_offline)))
							.append(lineSeparator)
							.append(getString(R.string.metadata_current_listeners,
											trackInfo.currentListeners,
											trackInfo.uniqueListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
							.append(lineSeparator)
							.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoTitle = trackTitle;
						trackInfoShoutcast = buff.toString();
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}
					// Live streams have no artist, album or year here, so those sections are
					// emptied and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					
					// showingTrackInfo must be true before showDialog(2), because onPrepareDialog
					// fills the views only when it is set.
					showingTrackInfo = true;
					showDialog(2);
					isNewErrorHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores its name under REPEAT_MODE in
	 * the shared preferences file that getRepeatMode reads first, so the choice outlives the
	 * activity. commit writes synchronously. The toast appears only for a non-empty message; the
	 * options-menu items pass null and show none.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null) {
			Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
				editor = null;
			}
			prefs = null;
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * dismissing with back or outside the dialog goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String confirmText, DialogInterface.OnClickListener buttonHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(confirmText)
			   .setPositiveButton(android.R.string.ok, buttonHandler)
			   .setNegativeButton(android.R.string.cancel, buttonHandler)
			   .setOnCancelListener(cancelHandler);
		builder.create().show();
	}

	// True when the URL differs from the one whose response was last rejected.
	private boolean isNewErrorHtml(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastBadHtml);
	}
	
	/**
	 * False when the cache service is not connected or the url is null or empty; otherwise tests
	 * whether the file at the service's path for that url exists.
	 */
	private boolean cachedFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getPath(url)).exists();
	}

	/**
	 * First permission step: explains why settings access is needed, and on OK opens the system
	 * write-settings screen for this package with request code 50. onActivityResult picks the
	 * request up from there using the stored key and index; Cancel or dismissal clears them.
	 */
	private void requestWriteSettingsPermission(final int key, final int index) {
		String confirmText;
		
		pendingPermissionRequest = key;
		pendingTrackIndex = index;
		confirmText = getString(R.string.write_settings_permission_request);
		showConfirmDialog(confirmText, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

	                    intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
	                	startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Matches the service's current track against the new playlist and hands it to the service.
	private void syncCurrentTrack(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service already holds this activity's current playlist object the index
				// matching is skipped, but resume state and the new list are still handed over
				// below.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing a different list keeps it: return without replacing the
					// service's playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's index is trusted only if its item matches the service's
					// current item; otherwise the current item is searched in the new list by item
					// and then by uri, and -1 results when nothing is playing or no match exists.
					int index = servicePlaylist.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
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
					// An invalid index such as -1 leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's resume state into the new list before it replaces the old
				// one.
				newPlaylist.resumeState = audioService.getResumeState();
			}
			// Reached also when the service has no playlist, which hands it the new list directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Stores the text for state saving and shows it in the track title view. The view is looked up
	 * lazily because playTrackAt and onStop clear the cached reference.
	 */
	private void setStatusText(String errorMessage) {
		statusText = errorMessage;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(errorMessage);
		}
	}

	/**
	 * Same lazy lookup as setStatusText, for the current-time label.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Makes index the playlist's current track and, when the adapter has an item there and the
	 * service is connected, hands the playlist to the service and starts its play action with
	 * TRACK_INDEX. Without a service only the playlist's current index moves. The play intent also
	 * binds the service when not yet bound.
	 */
	private void playTrackAt(int index) {
		AudioItem item;
		PlaylistAdapter adapter;
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		adapter = null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			
			intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;
			if (!audioServiceBound) {
				serviceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			intent = null;
			item = null;
		}
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and not a ringtone on a device without telephony. Only then SetRingtoneService is
	 * started with the item, the playlist folder and the sound type; each failed check shows its
	 * own toast instead.
	 */
	private void setTrackAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (item != null) {
					if (item.trackType.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										  getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
						intent = null;
					}
					item = null;
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are accepted, and any other value throws
	 * IllegalArgumentException; every caller shown passes one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Lower-cases the fixed name and appends "_event", giving "soundboard_event".
	 */
	private static String getEventName() {
		String name = "Soundboard";
		
		name = name.toLowerCase();
		return name + "_event";
	}

	/**
	 * Builds a manual expander without resource arrays, registers the result as the manager's
	 * current playlist, and starts the EXPAND action with the resource array ids, the save file
	 * name and SAVE_AFTER_EXPANDING. The refresh animation started here stops on PLAYLIST_EXPANDED
	 * or on an ERROR broadcast with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.action.EXPAND",
							null, getApplicationContext(), Audio265412_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		
		expander.id = EXPANSION_SOURCE_PATH;
		expander.expandMode = ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist newList = expander.build();

		Audio265412_PlaylistManager.setCurrentPlaylist(newList);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio265412_track_files);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265412_track_titles);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265412_track_descriptions);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265412_track_types);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265412_playlist.json");
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		intent = null;
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * to the position saveScrollPosition stored under "listIndex", with 0 as default. Both use
	 * getPreferences, a file private to this activity, not the one holding the repeat mode.
	 */
	private void refreshList() {
		SharedPreferences prefs;
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio265412));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isEqual = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts track 0 when the service is stopped, or when it is paused on a
				// different list.
				if (audioService.isStopped() || (audioService.isPaused() && !isEqual)) {
					playTrackAt(0);
				}
				// Cleared whether or not playback began, so auto-play is tried at most once per
				// request.
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The stored name wins and defaults to OFF. valueOf never returns null and throws on an
	 * unknown name, so the fallbacks to the playlist, the service and OFF are reached only if
	 * getSharedPreferences returned null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs;

		prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
										RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The result is SEQUENTIAL, since mode is assigned before the null check.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row; -1, returned when no row is fully visible or the list is
	 * empty, is saved as 0 so refreshList always gets a valid scroll target.
	 */
	private void saveScrollPosition() {
		SharedPreferences prefs;
		
		if (layoutManager != null) {
			int firstVisiblePos;
			
			firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == -1) {
				firstVisiblePos = 0;
			}
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor;
				
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is connected and holds the same playlist as this screen; it
	 * decides whether service broadcasts are handled and whether prev and next go to the service.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a runtime grant checked with
	 * Settings.System.canWrite; earlier versions grant it at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio; the ringtone menu entry is hidden and a
	 * ringtone request is refused in that case. A missing TelephonyManager is treated as having
	 * telephony.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager tel = (TelephonyManager)
				(getSystemService(Context.TELEPHONY_SERVICE));

		if (tel != null) {
			hasTelephony = tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasTelephony = true;
		}
		tel = null;
		return hasTelephony;
	}

	/**
	 * Expands the refresh item's action view; if the menu is not built yet, it only records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, so a stop before the menu exists cancels a pending
	 * start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The list is registered with the manager before the SAVE service starts, and the file name
	 * matches the one loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.action.SAVE", null, this,
				Audio265412_PlaylistManager.class);
		
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", "Audio265412_playlist.json");
		Audio265412_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		intent = null;
	}

	
    /**
     * Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * id carries the track index; onContextItemSelected reads both back. An invalid index leaves
	 * the menu empty, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
	
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio265412_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * Request code 50 returns from the write-settings screen. The grant is rechecked directly
	 * rather than read from resultCode, and when granted the stored request continues to the
	 * storage step; otherwise it is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
        }
		super.onActivityResult(requestCode, resultCode, resultData);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist, with PLAYER_TYPE 1. Pause
	 * and stop need a connected service. Prev and next ask the service to rewind or skip only
	 * while it plays this list; otherwise they move this list's own current index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View v) {
		int id;
		
		if (v != null) {
			id = v.getId();
			if (id == R.id.play) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(), null,
												this, audioService.getClass());
					intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					intent = null;
	    		}
			} else if (id == R.id.pause) {
	    		if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass()));
	    		}
			} else if (id == R.id.stop) {
	    		if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
											this, audioService.getClass()));
	    		}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null,
												this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						adapter = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null,
												this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						adapter = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode oldMode = getShuffleMode();
				ShuffleMode newMode;
				String message;
				
				if (oldMode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode currentMode = getRepeatMode();
				RepeatMode newMode;
				String message;
				
				switch (currentMode) {
					case OFF:
						newMode = RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
						setRepeatMode(newMode, message);
						break;
					case ONE_TRACK:
                        newMode = RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
						break;
					case ALL_TRACKS:
                        newMode = RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
						break;
					default:
						break;
				}
	    	}
		}
	}

	/**
	 * Item id -1 and unknown groups go to the base class. Sound groups skip straight to the
	 * storage step when settings can be written, otherwise they start with the write-settings
	 * dialog. Download entries use the connected cache service directly or send an intent to
	 * AudioCacheService with FROM_URI and AUTOPLAY, and ignore live or non-downloadable tracks.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int id;

		id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}	
					}
					handled = true;
					break;
				case 2: // notification sound
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}
					}
					handled = true;
					break;
				case 3: // alarm sound
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}
					}
					handled = true;
					break;
				case 4: // share
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						
						// Share uses getListeningToText for the chosen track and falls back to the
						// site name when that text is empty.
						if (playlist != null) {
							AudioItem trackItem = playlist.getItem(id);
							
							if (trackItem != null) {
								String trackTitle = getListeningToText(trackItem);
								
								if (trackTitle.length() == 0) {
									trackTitle = getString(R.string.listening_to, SiteUtils.getSiteName(this, siteId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
								trackTitle = null;
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							shareIntent = null;
						}
					}
					handled = true;
					break;
				case 14: // play
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
	
						if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
								startService(intent);
								intent = null;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						trackItem = null;
					}
					handled = true;
					break;
				case 12: // download only
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);

						if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
															AudioCacheService.class);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", trackItem.uri);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
								startService(intent);
								intent = null;
							}
						}
						trackItem = null;
					}
					handled = true;
					break;
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem trackItem = playlist.getItem(id);

						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					handled = true;
					break;
				case 15: // play downloaded
					playTrackAt(id);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only when the service plays this list and the chosen row is
				// its current track, so other rows do nothing.
				case 16: // pause track
					if (audioService != null && playlist != null) {
						boolean doPause;

						doPause = playlist.isSamePlaylist(audioService.getPlaylist());
						if (doPause) {
							if (playlist.isCurrentIndex(id)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getPauseAction(), null,
											this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				case 17: // stop track
					if (audioService != null && playlist != null) {
						boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist());
						
						if (doStop) {
							if (playlist.isCurrentIndex(id)) {
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								startService(new Intent(audioService.getStopAction(), null,
														this, audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				// Resetting to the start sets the cached position to 0; if the row is the
				// service's current track, the service state is reset as well. The rows are
				// redrawn only when something changed.
				case 18: // resume from beginning
					if (audioService != null && playlist != null) {
						boolean doPlay = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(id);
						boolean changed;
						
						if (doPlay) {
							audioService.playerType = 1;
							audioService.setAutoPlay(false);
							audioService.resetState();
							if (audioCacheService != null) {
								audioCacheService.setPosition(playlist.getUri(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(id), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								adapter = null;
							}
						}
					}
					handled = true;
					break;
				case 19: // delete download
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
	
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.uri);
							} else {
								Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", trackItem.uri);
								startService(intent);
								intent = null;
							}
						}
						trackItem = null;
					}
					handled = true;
					break;
				// The progress dialog is shown first; onPrepareDialog starts the fetch for
				// pendingTrackItem.
				case 6: // track info
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(id);
	
						if (trackItem != null) {
							boolean isLive = trackItem.trackType.isLive();
							
							pendingTrackItem = trackItem;
							showDialog(3);
						}
						trackItem = null;
					}
					handled = true;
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
	 * Sets up the list, restores dialog and refresh state, then obtains the playlist. If the
	 * manager is not already loading, an expandable list is loaded through it while a plain one is
	 * built from the resource arrays and shown at once. If the manager is busy, for example after
	 * recreation, no second request is sent and only the flags and refresh animation are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean trackInfoPending;

		super.onCreate(savedInstanceState);
	    setToolbarTitle(R.string.Audio265412_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (siteId == -1) {
			siteId = SiteUtils.getThemeColor(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// Counts as pending when a fetch was in flight or the info dialog was showing.
			trackInfoPending = pendingTrackItem != null ? true : showingTrackInfo;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		pendingAutoPlay = false;
		if (!Audio265412_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio265412_track_types,
					R.array.Audio265412_track_files);
			if (playlistIsExpandable){
				needRefreshAction = true;
				long maxCacheTime;
				
				if (!showingTrackInfo && !trackInfoPending) {
					// 86,400,000 ms, that is 24 hours, is the usual maximum age; 0 is passed
					// instead while the track-info dialog is showing or pending.
					maxCacheTime = 86400000L;
				} else {
					maxCacheTime = 0L;
				}
				loadPlaylist(maxCacheTime);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				
				expander.id = EXPANSION_SOURCE_PATH;
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio265412_track_files, 
						R.array.Audio265412_track_titles,
						R.array.Audio265412_track_descriptions,
						R.array.Audio265412_track_types);
				resourceExpander.expandMode = ExpandMode.MANUAL;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// Without saved state the expandable flag is recomputed so the refresh item still
			// appears.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio265412_track_types,
						R.array.Audio265412_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio265412_PlaylistManager.isExpanding(this)) {		
				startRefreshAnimation();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdBanner.show(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Records the rotation that onPause compares against.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 inflates the track-info layout and keeps it in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its views; OK or cancel clears showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops the running fetch and removes itself, so
	 * the next request builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: // track info
				LayoutInflater inflater = LayoutInflater.from(this);

				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				builder = null;
				inflater = null;
				break;
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				progressDialog = null;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is forced into the toolbar when sharing is enabled and removed otherwise. The
	 * refresh item is kept only for expandable lists, and a refresh animation requested earlier
	 * starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
			shareItem = null;
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Stops playback unless the activity is being recreated for a configuration change, cancels a
	 * running metadata fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (audioService != null) {
			if (!retainingInstance && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
		
	/**
	 * Refresh saves the scroll position before expanding, so refreshList can return to it. Share
	 * prefers the service's now-playing text, ignoring the "no track" string, then appends the uri
	 * when shouldShareUri, otherwise uses the playlist's current item, and finally the site name.
	 * Repeat items are handled only while a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
	    	case R.id.refresh:
				{
		    		saveScrollPosition();
		    		expandPlaylist();
					getEventName();
					getActivityTitleForAnalytics();
				}
                break;
	    	case R.id.share:
				{
					String listeningToText = "";

					// Get current track description and URL if available
					if (audioService != null && audioService.isActive()) {
						String trackTitle;
						
						trackTitle = audioService.getNowPlayingText();
						if (trackTitle != null && trackTitle.length() > 0) {
							if (!trackTitle.equals(getString(
									R.string.no_track))) {
								listeningToText = getString(R.string.listening_to, trackTitle);
							}
						} 
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {

                            boolean shouldShowUrl;

                            shouldShowUrl= trackItem.shouldShareUri();
							if (shouldShowUrl) {

								if (listeningToText.length() > 0) {
									listeningToText += " ";
								}
								listeningToText =  listeningToText +trackItem.uri ;
							}
						}
                        trackItem = null;
						trackTitle = null;
					} else {
						if (playlist != null && playlist.getCurrentIndex() != -1) {
							listeningToText = getListeningToText(playlist.getCurrentItem());
						}
					}
					if (listeningToText.length() == 0) {
						listeningToText = getString(R.string.listening_to,
												SiteUtils.getSiteName(this, siteId));
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
					listeningToText = null;
					startActivity(shareIntent);
					shareIntent = null;
				}
				break;
	    	case R.id.stop:
	    		if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
	    		}
	    		break;
	    	case R.id.shuffle_mode_on:
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                handled = false;
				break;
	    	case R.id.shuffle_mode_off:
                    ShuffleMode mode1 = ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
	    	case R.id.repeat_mode_off:
	    		if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
	    		}
                handled = false;
				break;
	    	case R.id.repeat_mode_all:
	    		if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
	    		}
                handled = false;
				break;
	    	case R.id.repeat_mode_single:
	    		if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
	    		}
                handled = false;
				break;
    		default:
    			handled = false;
    			break;
    	}
    	// Items handled here never reach the base class; the rest fall through to it.
    	return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Stops playback when the screen is left without a rotation change, while a rotation keeps
	 * playback running through recreation. Also saves the scroll position and clears
	 * retainingInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (audioService != null && audioService.isPlaying()) {
			Display display;

			display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				boolean rotated = (lastRotation != rotation);
	
				if (!rotated) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
		}
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is filled from the track-info fields: the title falls back to a "no title" string,
	 * and each of artist, album, year, stream info and description shows its heading, divider and
	 * text only when non-empty, else hides all three. Dialog 3 starts the fetch for
	 * pendingTrackItem, or closes and shows a toast when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			TextView textView;
			
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// the text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
			final AudioItem trackItem = pendingTrackItem;
			
			if (trackItem != null) {
				// Live tracks use the stream metadata task unless their uri matches lastBadHtml,
				// in which case empty info is shown at once without a request.
				if (trackItem.trackType.isLive()) {
					if (isNewErrorHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						metadataTask = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.RemoteTrackInfoListener() {
							@Override
							public final void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(trackItem, trackInfo);
							}
							@Override
							public final void onError(String badHtml, int errorType) {
								// Only error types -3 and -1 record the response for
								// isNewErrorHtml.
								switch (errorType) {
									case -3:
									case -1:
										lastBadHtml = badHtml;
										break;
									default:
										break;
								}
							}
			    		});
			    		metadataTask.execute(trackItem.uri);
					} else {
						showTrackInfo(trackItem, TrackInfo.empty());
					}
				} else {
					pendingTrackItem = trackItem;
					RemoteTrackInfoListener listener = new RemoteTrackInfoListener() {
						@Override
						public final void onRemoteTrackInfo(RemoteTrackInfo trackInfo) {
							removeDialog(3);
							pendingTrackItem = null;
							trackInfoTitle = trackItem.title;
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
				
							showingTrackInfo = true;
							metadataTask = null;
							showDialog(2);
						}
		    		};
		    		
		    		// Asset tracks are opened from the app assets under the playlist folder:
		    		// folder "sounds" and uri "a.mp3" give "sounds/a.mp3", and an empty or null
		    		// folder uses the uri alone.
		    		if (trackItem.isAsset()) {
		    			metadataTask = new AssetTrackInfoTask(listener);
		        		try {
		        			AssetFileDescriptor assetFd;
							String url = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								url = folder + '/' + url;
							}
		        			assetFd = getAssets().openFd(url);
							metadataTask.execute(assetFd);
						} catch (IOException ex) {
							ex.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										pendingTrackItem = null;
										metadataTask = null;
										trackInfoTitle = trackItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
							
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
		    		} else {
		    			metadataTask = new RemoteTrackInfoTask(listener);
		    			metadataTask.execute(trackItem.uri);
		    		}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio265412.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Checks the repeat submenu entry matching getRepeatMode; any mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);

    	if (repeatModeMenu != null) {
	    	SubMenu repeatModeSubMenu;
			int repeatModeMenuID = R.id.repeat_mode_off;
			
			repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				MenuItem repeatModeItem;

				switch (getRepeatMode()) {
					case ONE_TRACK:
						repeatModeMenuID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeMenuID = R.id.repeat_mode_all;
						break;
					default:
	                    break;
				}
		    	repeatModeItem = repeatModeSubMenu.findItem(repeatModeMenuID);
	    		if (repeatModeItem != null) {
	    			repeatModeItem.setChecked(true);
	    			repeatModeItem = null;
	    		}
			}
			repeatModeSubMenu = null;
    	}
    	repeatModeMenu = null;
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Request codes 1 to 3 are the sound keys from checkStoragePermission, and the sound is set
     * only when the first result is a grant, while a denial does nothing. The pending fields are
     * cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex,
                					RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex,
                					RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                     && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setTrackAsSound(pendingTrackIndex,
                					RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            	super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            	break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
        return;
    }

	/**
	 * For expandable lists, reads the manager's stored status: EXPANDED expands again, SAVED
	 * reloads with a 24-hour maximum age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			AdBanner.refresh();
			PlaylistStatus status = Audio265412_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the coming destroy as a configuration change so onDestroy keeps playback running.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is written only while the info
	 * dialog shows, otherwise onCreate restores its default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View) trackInfoView.findViewById(R.id.scrollview);
			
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to SoundboardService with PLAYER_TYPE 1 unless a bind is already done or requested,
	 * and registers the three receivers once each; onStop unregisters them and nulls the fields so
	 * the next start registers again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null,
					this, SoundboardService.class);

			intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			intent = null;
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
			
			intentFilter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =  new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =  new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache check, unbinds even a bind still pending, unregisters receivers and drops cached views
	 * before stopping the refresh animation.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistIsExpandable && !Audio265412_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		if (audioServiceBound || serviceBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * A primary colour of -1 is ignored and keeps the previous swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor,
			int secondaryColor) {
		if (primaryColor != -1) {
			toolbarSwatch = primaryColor;
		}
	}
	
	/**
	 * Called when the user leaves the screen on their own, for example with Home; playback stops
	 * unless the activity is being recreated.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			if (!retainingInstance && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * On connect the service is taken from the binder's serviceRef. If the service already holds a
	 * non-empty list that is the same playlist, this screen adopts the service's instance so both
	 * share one current index; if it holds none or an empty one, it receives ours. With a
	 * different non-empty list neither side changes, and pending auto-play runs last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist mainPlaylist = audioService.getPlaylist();
				
				if (mainPlaylist != null && mainPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(mainPlaylist)) {
						playlist = mainPlaylist;
						audioService.playerType = 1;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(mainPlaylist);
							adapter = null;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
		}
	};

	/**
	 * On connect stores the cache service and queues the Audio265412_cache.dat file with it;
	 * disconnect clears the flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.queueFile("Audio265412_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Toggles the visibility of the current time view on each tick.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and time label, with "0:00" when the position is
	 * -1, and reposts itself every 1000 ms only while the service is playing, so the loop ends
	 * once playback pauses or stops.
	 */
	private Runnable updateProgress = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgress, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Broadcasts are ignored unless the service plays this list. STATE_CHANGED redraws the rows,
	 * POSITION_CHANGED moves the seek bar and time label when the seek bar exists, and ERROR shows
	 * the message in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action)) {
					String statusString = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
					int readyState = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(pos);
						if (currentTimeView == null) {
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(pos));
						}
					}
				} else if ("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action)) {			
			} else if ("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Answers the manager's broadcasts. A loaded or expanded list replaces the shown one, receives
	 * the stored repeat and shuffle modes, is matched to the service's current track and is shown.
	 * A loaded list is saved again, a missing one triggers expansion, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean refreshPlaylist;
				
				// Computed before playlist is replaced: the service gets the new list only if it
				// has none or holds the same playlist as the old one.
				refreshPlaylist = audioService != null &&
										(audioService.getPlaylist() == null ||
										 audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist;
				
				thisPlaylist = Audio265412_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncCurrentTrack(playlist);
					refreshList();
					savePlaylist();
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					thisPlaylist = null;
				}
			} else if ("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean refreshPlaylist;
				
				refreshPlaylist = audioService != null &&
									(audioService.getPlaylist() == null ||
									 audioService.getPlaylist().isSamePlaylist(playlist)) ? true : false;

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist thisPlaylist;
				
				thisPlaylist = Audio265412_PlaylistManager.getCurrentPlaylist();
				if (thisPlaylist != null) {
					playlist = thisPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncCurrentTrack(playlist);
					refreshList();
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					thisPlaylist = null;
				}
				stopRefreshAnimation();
			} else if ("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ellavo.topnadaderingnokia.Audio265412.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					// valueOf throws for a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
					status = null;
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the playlist and with what the service is
	 * playing. It checks isCancelled on every item so onStop can end it early, and returns whether
	 * any entry changed; onPostExecute then redraws the rows and drops the activity reference.
	 */
	final class CacheCheckTask extends AsyncTask<Object, Object, Object> {
		Audio265412 activity;
		
		CacheCheckTask(Audio265412 activity) {
			super();
			this.activity = activity;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Storage availability decides whether playable entries keep their flag, and the
				// resume policy decides whether queued downloads restart.
				boolean removeUnused = CachePolicy.isStorageAvailable();
				boolean queue = CachePolicy.shouldResumeQueued();
				
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list a placeholder item stands in, and
					// isCurrent is only acted on together with playingThis.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							if (activity.audioCacheService.contains(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								
								// Playable entries whose file is not kept lose their playable flag.
								if (cacheItem.playable && !(removeUnused && activity.cachedFileExists(url))) {
									activity.audioCacheService.setPlayable(url, false);
									changed = true;
								}
								CacheState state = cacheItem.state;
								// Queued entries are restarted only for downloadable, non-live
								// tracks.
								if (queue && (state == CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.trackType.isLive()) {
										activity.audioCacheService.download(item.uri, false,
												false);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									if (!playingThis || !isCurrent) {
										activity.audioCacheService.setStatus(url,
												CacheState.STOPPED);
										changed = true;
									}
								}
								cacheItem = null;
							}
							// The current track's entry follows the service: streaming, playing or
							// paused.
							if (playingThis && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(url, CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
							item = null;
							url = null;
						}
					}
					currentItem = null;
				} else {

					int size = activity.playlist.size();
					
					changed = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						
						if (item != null) {
							String url = item.uri;
							
							if (activity.audioCacheService.contains(url)
									&& activity.audioCacheService.getItem(url).playable
									&& !(removeUnused && activity.cachedFileExists(url))) {
								activity.audioCacheService.setPlayable(url, false);
								changed = true;
							}
							item = null;
							url = null;
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				// Without a playlist or cache service nothing is changed.
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			RecyclerView.Adapter adapter;
			
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
					adapter = null;
				}
			}
			changed = null;
			adapter = null;
			activity = null;
		}
	}
}
