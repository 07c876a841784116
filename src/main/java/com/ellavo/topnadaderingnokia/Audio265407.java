/*
 * Runs a soundboard screen that lists a playlist of audio tracks and drives playback through a
 * bound audio service. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by a playlist-manager service, which reports back through broadcasts handled
 * by PlaylistManagerReceiver. The service connection, the three receivers and the cache task are
 * all set up or torn down in step with onStart and onStop, so they exist only while the screen is
 * visible. Long-press actions set a track as ringtone, notification or alarm sound after the
 * write-settings and storage permissions are checked, share a track, show its metadata, or manage
 * its cached download. Track metadata is fetched by async tasks started from onPrepareDialog, and
 * the results are kept in info* fields so the info dialog survives recreation.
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
 * Activity that shows the playlist, forwards list clicks and context-menu actions to the audio and
 * cache services, and reacts to their broadcasts.
 */
public class Audio265407 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static flag kept across instances of this activity.
	 */
	private static boolean autoLoadEnabled = true;
	/**
	 * Shared checker, used by isParentReachable to ask whether the parent screen can be reached.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * Inflated content of the track-info dialog; onSaveInstanceState reads its scroll offset and
	 * onPrepareDialog fills its fields.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, saved across recreation and reapplied after
	 * the dialog is laid out.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; it is parcelled in onSaveInstanceState so the fetch can
	 * restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared against by isNewErrorHtml; it is volatile so a write from the track-info error
	 * callback on any thread is seen by the next read.
	 */
	volatile String lastErrorHtml;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the theme color, which is later passed
	 * when a fallback share text is built.
	 */
	int accentColor = -1;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound change
	 * waiting on a permission, kept so that permission callbacks can finish it; -1 means none
	 * pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionType = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Set from the binder in serviceConnection and cleared in onDestroy; every use checks it for
	 * null first.
	 */
	private AudioService audioService;

	private int defaultPosition = -536870913;
	private int defaultIndex = -536870913;

	/**
	 * serviceBound becomes true once connected, while serviceStarting marks a bind in progress, so
	 * onStart does not bind twice and onStop unbinds in either case.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean playlistExpandable;
	private boolean needsRestore;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheTask;
	/**
	 * Set when the activity is kept for a configuration change and cleared in onPause, so
	 * onDestroy and onUserLeaveHint do not stop playback while the screen is rebuilt.
	 */
	private boolean retaining;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Finishes a sound change once WRITE_EXTERNAL_STORAGE is held, or asks for it, showing a
	 * rationale first when the system says one is due; the pending fields carry the request across
	 * the asynchronous permission flow.
	 */
	private void setSoundWithStorageCheck(int requestType, int sound)
	{
		// Stored before the permission check so that the rationale dialog and
		// onRequestPermissionsResult can replay the request.
		pendingPermissionCode = requestType;
		pendingPermissionType = sound;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			// Request types 1, 2 and 3 map to the ringtone, notification and alarm types; any
			// other value does nothing but still clears the pending state.
			switch (requestType)
			{
				case 1:
					setSoundAs(sound, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundAs(sound, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundAs(sound, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request finished synchronously, so nothing is pending any longer.
			pendingPermissionCode = -1;
			pendingPermissionType = -1;
		}
		else
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously*, then prompt the user once the explanation has been shown.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored type, so
									// onRequestPermissionsResult can tell which sound type to
									// apply.
									ActivityCompat.requestPermissions(Audio265407.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining or dismissing the rationale drops the pending
									// request, so a later result cannot apply a stale position.
									pendingPermissionCode = -1;
									pendingPermissionType = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingPermissionType = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file; maxAgeInMilliseconds limits how
	 * old a saved copy may be, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.LOAD", null, this, Audio265407_PlaylistManager.class);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the info fields from a live-stream result and opens the info dialog; the work is
	 * posted to the handler so dialog and view calls run on the main thread, whichever thread
	 * delivers the result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		// Cleared at once, so a cancel from the progress dialog no longer reaches a task that has
		// finished.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null or the shared empty instance means no stream data, so only the playlist
					// title is shown and the stream section stays empty, which hides it.
					if (info == null || info == TrackInfo.empty())
					{
						infoTitle = item.title;
						infoShoutcast = "";
					}
					else
					{
						String newline = System.getProperty("line.separator");
						// The current song title goes after a blank line; for example title
						// "Radio" and song "Tune" give "Radio", two line separators, then "Tune".
						if (info.getSongTitle().length() > 0)
							infoTitle = item.title + newline + newline + info.getSongTitle();
						else
							infoTitle = item.title;
						// Builds a five-line status block: online or offline from status, then
						// current and unique listeners, peak, maximum and bitrate.
						infoShoutcast =
							(((info.status != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline))
								+ newline
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate, info.bitrate));
					}
					// Live streams carry no album, artist or year, so those sections are blanked
					// and onPrepareDialog hides them.
					infoYear = "";
					infoAlbum = "";
					infoArtist = "";
					infoDescription = item.description;
					infoScrollY = 0;
					// Must be true before showDialog, because onPrepareDialog fills the fields
					// only while showingTrackInfo is set.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service and the local playlist and saves it under REPEAT_MODE,
	 * the key getRepeatMode reads back; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// The preference file is shared by name, so the chosen mode outlives this activity and is
		// reused when playlists are rebuilt.
		SharedPreferences preferences = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editDeviceSpecific = preferences.edit();
			if (editDeviceSpecific != null)
			{
				// Stored as the enum name so that RepeatMode.valueOf in getRepeatMode can turn it
				// back into the same constant.
				editDeviceSpecific.putString("REPEAT_MODE", repeatMode.name());
				editDeviceSpecific.commit();
			}
		}

		if (message != null && message.length() > 0)
			showShortMultilineToast(message);
	}

	/**
	 * Both buttons go to onYesListener, so the listener must tell OK from Cancel by its which
	 * argument; back or outside-touch dismissal goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onYesListener)
			.setNegativeButton(android.R.string.cancel, onYesListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Returns true only when the argument is non-null and differs from lastErrorHtml; a null
	 * argument gives false.
	 */
	private boolean isNewErrorHtml(String html)
	{
		if (html != null)
			if (!html.equals(lastErrorHtml))
				return true;

		return false;
	}

	/**
	 * A path counts as cached only when the cache service is bound, the path is non-empty, and the
	 * file the service maps it to exists on disk.
	 */
	private boolean isCached(String path)
	{
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	/**
	 * On Android M and later, setting a system sound needs the write-settings grant, which only
	 * the system settings screen can give; this explains that, then opens the screen and waits for
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int sound)
	{
		pendingPermissionCode = requestType;
		pendingPermissionType = sound;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The package URI opens the settings page for this app alone rather than
						// the full list of apps.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ellavo.topnadaderingnokia"));
						// The result comes back under REQUEST_CHANGE_SETTINGS, where
						// canWriteSettings is checked again before the pending sound change
						// resumes.
						startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	// Brings the service's playlist in line with a freshly loaded or expanded one.
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		// Nothing happens until the service is bound and a new playlist exists; a service without
		// a playlist still receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				// Reconciles the play position only when the service holds a playlist object other
				// than the activity's current one.
				if (!servicePlaylist.equals(playlist))
				{
					// A different playlist identity means the service is playing something else,
					// so it is left alone and keeps its own playlist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int savePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The saved index is trusted only if it still points at the item the service
					// is playing; otherwise the item is looked up again in the new list.
					if (savePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savePlaylistIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							// Looks up by item first, then by URI; for example, if the service's
							// index 3 no longer matches its current item and that item now sits at
							// 5, the new list's current index becomes 5.
							savePlaylistIndex = newPlaylist.indexOf(currentItem);
							if (savePlaylistIndex == -1)
								savePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							savePlaylistIndex = -1;
					}
					// An index that was not found (-1) or is out of range leaves the new list's
					// current index unchanged.
					if (newPlaylist.isValidIndex(savePlaylistIndex))
						newPlaylist.setCurrentIndex(savePlaylistIndex);
				}
				// Carries the service's resume state into the new list, so swapping lists keeps
				// where playback would resume.
				newPlaylist.resumeState = audioService.getResumeState();
			}
			audioService.setPlaylist(newPlaylist);
			// Player type 1 is the value used for this screen everywhere the service is configured
			// here.
			audioService.playerType = 1;
		}
	}

	/**
	 * Last status or error message, saved in instance state and shown again in the track title
	 * view on recreation.
	 */
	private String statusText;
	private TextView titleView;

	/**
	 * Looks up the title view lazily and caches it; the cache is cleared in playTrack and onStop,
	 * so a later call finds the view again.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * On connect, shares one playlist between activity and service: adopts the service's list if
	 * it is the same playlist, otherwise pushes the activity's list when the service has none.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			// The binder holds a reference to the service, read here to reach the service
			// directly.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Reusing the service's instance keeps its current index and resume state, and
					// the adapter is pointed at the same object so rows reflect playback.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 1;
						// Autoplay is turned off so that connecting or handing over a list does
						// not start playback by itself.
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// A service with a null or empty playlist receives the activity's list, but a
					// non-empty, different playlist is left as it is.
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoPlay(false);
				}
				// A requested restore plays from the first track once a service is available, then
				// the flag is cleared so it runs only once.
				if (needsRestore)
				{
					playTrack(0);
					needsRestore = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
		}
	};

	/**
	 * Reuses a single Toast instance and updates its text before showing it.
	 */
	private void showShortMultilineToast(CharSequence charSequence)
	{
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(charSequence);
			toast.show();
		}
	}

	/**
	 * Builds share text such as "Song (Artist, Album)" followed by the URI when the item allows
	 * sharing it, and wraps it in the listening_to string; without a title the URI alone is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String description = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				description = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the parts that are present are joined with ", ", so title "Song", artist
				// "A" and year "Y" give "Song (A, Y)".
				if (hasArtist || hasAlbum || hasYear)
				{
					description += " (";
					if (hasArtist)
						description += artist;
					if (hasAlbum)
					{
						if (hasArtist)
							description += ", ";
						description += album;
					}
					if (hasYear)
					{
						if (hasArtist || hasAlbum)
							description += ", ";
						description += year;
					}
					description += ")";
				}
				// The URI is added only when the item says it may be shared, after a space if any
				// text came before it.
				if (item.shouldShareUri())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
					description = item.uri;
			}
		}
		// An item that is null or has neither title nor URI still returns the listening_to string,
		// built around an empty description.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Selects a row and starts it playing through the service; it needs both an adapter item and a
	 * bound service, otherwise only the local index moves.
	 */
	private void playTrack(int index)
	{
		// The local cursor moves first, so the list reflects the choice even when the service is
		// not yet available.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			// The playlist is handed over before the play intent, so TRACK_INDEX refers to this
			// list's positions.
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoPlay(false);
			// Commands go to the service as intents built from its own action and class, so the
			// same code works whatever service class is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", index);
			startService(intent);
			// Drops the cached title view so the next status update looks it up again.
			titleView = null;
			// A play request before the bind finishes also starts a bind, marked as starting so
			// onStart does not bind again.
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Validates and hands a track to SetRingtoneService for the given RingtoneManager type; each
	 * failure case shows a long toast instead.
	 */
	private void setSoundAs(int index, int ringtoneType)
	{
		// The chosen sound is written to shared storage, so it can only be set while that storage
		// is mounted.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null)
				{
					// Live streams cannot become a system sound, and a ringtone is refused on
					// devices that hasPhone reports as having no telephony.
					if (item.trackType.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						// The item, its asset folder and the type go to the service, which reports
						// back with RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returns the display name for a RingtoneManager type, used in error toasts.
	 */
	private String soundTypeName(int ringtoneType)
	{
		String name = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				// Only the alarm, notification and ringtone types are accepted; any other value
				// throws IllegalArgumentException.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Moves the seek bar and time label to the service's position and, while playing, posts itself
	 * again every 1000 ms, so the updates stop once playback stops.
	 */
	private Runnable progressTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getCurrentPosition();
					// -1 means the service has no position; the bar still gets -1 but the label is
					// reset to 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						showCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						showCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTask, 1000L);
				}
			}
		}
	};

	/**
	 * Visibility state toggled by blinkTask on each tick.
	 */
	private boolean blinkOn = false;
	private TextView timeCurrentView;

	private void showCurrentTime(String timeString)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeString);
	}

	/**
	 * Always returns "soundboard_event".
	 */
	private static String getEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared reachability checker, with the "material" key, whether the parent screen
		// can be navigated to.
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent classes come from a resource array rather than being fixed in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio265407_activity_title);
	}

	/**
	 * Created on the main thread, so posted runnables run there even when a background callback
	 * posts them.
	 */
	private final Handler handler = new Handler();

	/**
	 * When the activity returns from the background, refreshes the ad, then reloads the expandable
	 * playlist according to the manager's stored status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdBanner.refresh();
			// EXPANDED re-runs the expansion, and SAVED reloads the saved file if it is at most
			// 86400000 ms (one day) old; any other status does nothing here.
			PlaylistStatus status = Audio265407_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Called when the activity is kept for a configuration change; retaining stops onDestroy from
	 * sending a stop command for that rebuild.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog's content and scroll offset, a pending metadata fetch, and the refresh
	 * and playlist flags, so onCreate can rebuild the same screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending item means a fetch was running; saving it lets onCreate and onPrepareDialog
		// start the fetch again.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing, because otherwise its view
		// may hold a stale position.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		// Saves whether the refresh spinner should spin once the menu exists, as tracked by
		// startRefreshSpinner.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * True only when both the service and a playlist exist and the service holds the same
	 * playlist, as isSamePlaylist judges it; gates the transport and broadcast handling.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService != null)
			if (playlist != null)
				return playlist.isSamePlaylist(audioService.getPlaylist());
		return false;
	}

	/**
	 * Starts the service binding and registers the three receivers; each step is guarded so that a
	 * repeated onStart without onStop does not bind or register twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the stored player type from PodcastPreferences each time the screen becomes
		// visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarting is set before binding so that a second onStart, or a playTrack, does not
		// bind again while the first bind is pending.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			// BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 1 matches the value used
			// for every other command here.
			Intent intent = new Intent("com.ellavo.topnadaderingnokia.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listens for playback state, position and error broadcasts from the audio service;
		// AudioServiceReceiver then filters them by playlist.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED");
			filter.addAction("com.ellavo.topnadaderingnokia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED");
			filter.addAction("com.ellavo.topnadaderingnokia.broadcast.TRACK_CHANGED");
			filter.addAction("com.ellavo.topnadaderingnokia.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter here, so these filters only match
			// broadcasts that carry that category.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache task, unbinds and
	 * unregisters the receivers, and drops the cached views and the spinner state.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// A save is skipped while the manager is already saving or expanding, so two writes of the
		// playlist file do not overlap.
		if (playlistExpandable)
			if (!Audio265407_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		// cancel(true) also interrupts the task, whose loop checks isCancelled each pass and stops
		// early.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still in progress must also be undone, since bindService registered the
		// connection.
		if (serviceBound || serviceStarting)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views are looked up again after the next start, since the cached references may belong
		// to a view tree that is gone.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On a real finish, not a configuration change, a playing track is stopped, and any running
	 * metadata task is cancelled.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (audioService != null)
			if (!retaining)
				if (audioService.isPlaying())
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		// Cancelling the task keeps a late result from trying to open a dialog for a destroyed
		// activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	/**
	 * When the user leaves by choice, for example with the home key, a playing track is stopped,
	 * except during a configuration change.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null)
			if (!retaining)
				if (audioService.isPlaying())
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	}

	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int startRotation = -1;

	/**
	 * Stops playback on pause only when the rotation still equals the one at creation, so a pause
	 * that comes with a rotation change leaves playback running; it also saves the list scroll
	 * position.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if (audioService != null)
			if (audioService.isPlaying())
			{
				Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null)
				{
					int rotation = display.getRotation();
					if (startRotation == rotation)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
		// The first fully visible row is saved so updateAdapter can scroll back to it.
		saveListIndex();

		// Cleared here because onRetainCustomNonConfigurationInstance runs after onPause, so the
		// flag is true only for the rebuild that follows.
		retaining = false;
	}

	/**
	 * Handles the transport buttons: play, pause and stop go to the service, prev and next act on
	 * the service or on the local list, and repeat cycles its mode.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays from the playlist's current index, or 0 when there is no playlist.
						int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.ellavo.topnadaderingnokia.extra.TRACK_INDEX", playlistIndex);
						intent.putExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 1);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
				case R.id.prev:
				{
					// While the service plays this list, prev asks it to rewind; otherwise only
					// the local cursor moves back and the rows are redrawn.
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						// Moves the local cursor back; nothing is played.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				// Mirrors prev: skip goes to the service when it plays this list, otherwise the
				// cursor advances with reason MANUAL.
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				case R.id.indicator_shuffle:
				{
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						getString(R.string.audio_shuffle_is_on);
					else
						getString(R.string.audio_shuffle_is_off);
				}
				break;
				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the
					// new mode and toasting it.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Connection to the cache service; once connected it is asked to queue the cache file, and
	 * isCached and the download actions can then use it directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Queues the cache file right after the bind, so the cache service has its data before
			// any queries.
			cacheService.queueFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Blinks the current-time label by flipping its visibility on each tick.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				if (blinkOn)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * A plain row tap plays that row; negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds the sound-type and share entries for a row; the row position is stored as each item's
	 * id and the group id names the action, which onContextItemSelected decodes.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions or a missing playlist give an empty menu.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry appears only on devices that hasPhone reports as having
			// telephony.
			if (ringtoneEnabled && hasPhone())
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * On Android M (API 23) and later, this asks whether the app may write system settings;
	 * earlier versions need no grant, so it returns true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Resumes a sound change after the write-settings screen; if the grant is still missing, the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CHANGE_SETTINGS:
				if (canWriteSettings())
				{
					// The storage permission is checked next, so both grants are in place before
					// setSoundAs runs.
					if (pendingPermissionCode != -1 && pendingPermissionType != -1)
						setSoundWithStorageCheck(pendingPermissionCode, pendingPermissionType);
				}
				else
				{
					pendingPermissionCode = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decodes a context-menu choice: the item id is the row position and the group id the action;
	 * groups 1 to 4 come from onCreateItemContextMenu, and groups 6 and 11 to 19 are handled here
	 * too.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		// An id of -1 carries no row, so the item goes straight to the superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int group = item.getGroupId();
			switch (group)
			{
				// Groups 1 to 3 differ only in the sound type; each asks for the write-settings
				// grant first if it is missing.
				case 1:
					result = true;
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							setSoundWithStorageCheck(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				case 2:
					result = true;
					if (notificationEnabled)
					{
						if (canWriteSettings())
							setSoundWithStorageCheck(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				case 3:
					result = true;
					if (alarmEnabled)
					{
						if (canWriteSettings())
							setSoundWithStorageCheck(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				// Shares the row's description as plain text; if that text were empty, a site-name
				// line would be used instead.
				case 4:
				{
					result = true;
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String text = describeTrack(audioItem);
								// describeTrack always wraps its text in listening_to.
								if (text.length() == 0)
									text = getString(R.string.listening_to, SiteUtils.getSiteName(this, accentColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
				}
				break;
				// Group 6 stores the item and shows the progress dialog; onPrepareDialog starts
				// the actual metadata fetch for pendingItem.
				case 6:
					result = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.trackType.isLive();
							// pendingItem must be set before showDialog, since onPrepareDialog
							// reads it at once.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Downloads a downloadable, non-live track with autoplay on; the bound cache
				// service is called directly, otherwise a DOWNLOAD intent starts it.
				case 11:
					result = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							if (audioItem.isDownloadable())
								if (!audioItem.trackType.isLive())
								{
									if (cacheService != null)
										cacheService.download(audioItem.uri, false, true);
									else
									{
										Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", true);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
					}
					break;
				// Same as group 11, but the download does not autoplay.
				case 12:
					result = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							if (audioItem.isDownloadable())
								if (!audioItem.trackType.isLive())
								{
									if (cacheService != null)
										cacheService.download(audioItem.uri, false, false);
									else
									{
										Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.ellavo.topnadaderingnokia.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
					}
					break;
				// Cancelling needs a bound cache service; without one the choice is consumed but
				// nothing happens.
				case 13:
					result = true;
					if (playlist != null)
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								cacheService.cancelDownload(audioItem.uri);
						}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					result = true;
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					result = true;
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop, groups 16 and 17, act only when the service plays this playlist
				// and the row is its current track.
				case 16:
				{
					result = true;
					if (audioService != null)
						if (playlist != null)
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
				}
				break;
				case 17:
				{
					result = true;
					if (audioService != null)
						if (playlist != null)
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
				}
				break;
				// Rewinds a row to the start: the current track also resets the service state, and
				// any track gets cache position 0; rows are redrawn only if a rewind was done.
				case 18:
				{
					result = true;
					boolean rewound = false;
					if (audioService != null)
						if (playlist != null)
						{
							// A non-current row can only be rewound through the cache service, so
							// without it nothing changes.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.playerType = 1;
								audioService.setAutoPlay(false);
								audioService.resetState();
								if (cacheService != null)
									cacheService.setPosition(playlist.getUri(position), 0);
								rewound = true;
							}
							else if (cacheService != null)
							{
								cacheService.setPosition(playlist.getUri(position), 0);
								rewound = true;
							}
							if (rewound)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					break;
				}
				// Deletes the row's cached file, through the bound service or by a DELETE intent
				// when it is not bound.
				case 19:
					result = true;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							if (cacheService != null)
								cacheService.deleteItem(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.ellavo.topnadaderingnokia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ellavo.topnadaderingnokia.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
					}
					break;
			}
		}
		// Unhandled groups fall through to the superclass.
		if (!result)
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * True while the info dialog should show its content; set before showDialog and cleared by its
	 * OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Ids for the legacy managed-dialog calls showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;
	/**
	 * The cache file is queued on the cache service when it connects, and the playlist file is
	 * passed to the manager for load, save and expand.
	 */
	private static final String CACHE_FILENAME = "Audio265407_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audio265407_playlist.json";
	protected RecyclerView recyclerView;
	private int toolbarColor;
	private SeekBar seekBar;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * needRefresh decides whether the refresh menu item exists; refreshSpinning records a spin
	 * asked for before that item existed.
	 */
	private boolean needRefresh;
	private boolean refreshSpinning;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader pendingLoader;

	/**
	 * Reads the saved repeat mode, defaulting to OFF; RepeatMode.valueOf throws if the stored text
	 * is not a constant name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.ellavo.topnadaderingnokia.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		// Only reached if no preferences object was returned; then the playlist, the service, or
		// OFF supplies the mode, in that order.
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The mode starts as SEQUENTIAL, so the null branch is never entered and the result is always
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Treats the device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE; a
	 * missing manager counts as a phone.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Creates the two managed dialogs: an indeterminate progress dialog while info loads, and the
	 * info dialog built around trackInfoView.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(Audio265407.this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and removes the dialog,
				// so it is rebuilt fresh next time.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(Audio265407.this);
				// The inflated view is kept in a field, because onPrepareDialog and
				// onSaveInstanceState reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(Audio265407.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int position)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills the info dialog from the info* fields, or starts the metadata fetch when the progress
	 * dialog is shown; runs each time either dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Fields are filled only while showingTrackInfo is true, so a dialog restored after
		// dismissal stays as it was.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
							textView.setText(infoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					// Each optional section has a heading, a divider line and a text view; all
					// three are shown when the value is non-empty and set to GONE otherwise.
					View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
					View artist_line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (artist_heading != null)
							artist_heading.setVisibility(View.VISIBLE);
						if (artist_line != null)
							artist_line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artist_heading != null)
							artist_heading.setVisibility(View.GONE);
						if (artist_line != null)
							artist_line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View album_heading = trackInfoView.findViewById(R.id.album_heading);
					View album_line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (album_heading != null)
							album_heading.setVisibility(View.VISIBLE);
						if (album_line != null)
							album_line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (album_heading != null)
							album_heading.setVisibility(View.GONE);
						if (album_line != null)
							album_line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View year_heading = trackInfoView.findViewById(R.id.year_heading);
					View year_line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (year_heading != null)
							year_heading.setVisibility(View.VISIBLE);
						if (year_line != null)
							year_line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (year_heading != null)
							year_heading.setVisibility(View.GONE);
						if (year_line != null)
							year_line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (shoutcast_heading != null)
							shoutcast_heading.setVisibility(View.VISIBLE);
						if (shoutcast_line != null)
							shoutcast_line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcast_heading != null)
							shoutcast_heading.setVisibility(View.GONE);
						if (shoutcast_line != null)
							shoutcast_line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View description_heading = trackInfoView.findViewById(R.id.description_heading);
					View description_line = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (description_heading != null)
							description_heading.setVisibility(View.VISIBLE);
						if (description_line != null)
							description_line.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the ScrollView
							// knows its content height; scrolling earlier would be clamped to
							// zero.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, infoScrollY);
									}
								});
						}
					}
					else
					{
						if (description_heading != null)
							description_heading.setVisibility(View.GONE);
						if (description_line != null)
							description_line.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// With no pending item, for example after an unparcelling that returns null, a toast
			// says the info is unavailable.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams use RemoteTrackInfoTask2, local assets use AssetTrackInfoTask, and
				// other items use RemoteTrackInfoTask.
				if (item.trackType.isLive())
				{
					// When isNewErrorHtml returns false, the dialog opens at once with empty info
					// instead of fetching.
					if (isNewErrorHtml(item.uri))
					{
						pendingItem = item;
						RemoteTrackInfoTask2 task = new RemoteTrackInfoTask2(new RemoteTrackInfoTask2.RemoteTrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								showTrackInfo(item, info);
							}

							@Override
							public void onError(String html, int statusCode)
							{
								// Status codes -3 and -1 store the returned html in lastErrorHtml;
								// other codes are ignored.
								switch (statusCode)
								{
									case -3:
									case -1:
										lastErrorHtml = html;
										break;
									default:
										break;
								}
							}
						});
						// Kept so that the progress dialog's cancel listener and onDestroy can
						// cancel it.
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackInfo.empty());
				}
				else
				{
					pendingItem = item;
					// Shared by both non-live tasks: it closes the progress dialog, copies artist,
					// album and year (blank when info is null), and opens the info dialog.
					RemoteTrackInfoListener remoteTrackInfoListener = new RemoteTrackInfoListener()
					{
						@Override
						public void onRemoteTrackInfo(RemoteTrackInfo info)
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							pendingItem = null;
							infoTitle = item.title;
							if (info != null)
							{
								infoArtist = info.artist;
								infoAlbum = info.album;
								infoYear = info.year;
							}
							else
							{
								infoArtist = "";
								infoAlbum = "";
								infoYear = "";
							}
							infoShoutcast = "";
							infoDescription = item.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							pendingTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					if (item.isAsset())
					{
						final AssetTrackInfoTask task = new AssetTrackInfoTask(remoteTrackInfoListener);
						pendingTask = task;
						try
						{
							// Asset paths are relative to the playlist folder when one is set; for
							// example folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the dialog still opens with just the
							// title and description, posted so it runs after this prepare pass.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										pendingItem = null;
										pendingTask = null;
										infoTitle = item.title;
										infoArtist = "";
										infoAlbum = "";
										infoYear = "";
										infoShoutcast = "";
										infoDescription = item.description;
										infoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
						}
					}
					else
					{
						// Remote items are fetched from their URI; the listener reports the
						// result.
						final RemoteTrackInfoTask task = new RemoteTrackInfoTask(remoteTrackInfoListener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audio265407.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	/**
	 * Keeps the toolbar swatch color unless the callback passes -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyColor)
	{
		if (swatchColor != -1)
			toolbarColor = swatchColor;
	}

	/**
	 * Sets up the list, restores the saved dialog and refresh state, then loads the playlist
	 * through the manager or builds it from resources, depending on isExpandable and on what the
	 * manager is doing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio265407_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the color as not resolved, so the theme color is read only once per instance.
		if (this.accentColor == -1)
			this.accentColor = SiteUtils.getThemeColor(this);

		// needsInfo is true when the info dialog was showing or a fetch was pending, which forces
		// a fresh load below.
		boolean needsInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needsInfo = showingTrackInfo;
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as needing info even if the dialog was not yet showing.
			if (pendingItem != null)
				needsInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Always false from here on, so neither the connection callback nor updateAdapter starts
		// playback on its own.
		needsRestore = false;

		// While the manager is busy, a new load would collide with it, so the else branch only
		// restores flags and the spinner and waits for its broadcast.
		if (!Audio265407_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio265407_track_types, R.array.Audio265407_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A max age of 0 is used when info is needed, otherwise one day (86400000 ms).
				loadPlaylist((!showingTrackInfo && !needsInfo) ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built in place from the four resource
				// arrays; its id is the same one expandPlaylist uses, so isSamePlaylist can match
				// the two.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio265407/playlist_747826_417767_265407";
				Playlist.PlaylistExpander trackBuilder = builder
					.withResources(this, R.array.Audio265407_track_files, R.array.Audio265407_track_titles, R.array.Audio265407_track_descriptions, R.array.Audio265407_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				// Built synchronously, so the adapter can be attached at once without waiting for
				// a broadcast.
				playlist = trackBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// After recreation, the saved playlistExpandable is kept; only a fresh start
			// recomputes it.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio265407_track_types, R.array.Audio265407_track_files);
				needRefresh = playlistExpandable;
			}
			// Spins the refresh control if an expansion is already running.
			if (Audio265407_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdBanner.show(this, adLayout);

		// Captures the creation rotation that onPause compares against.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			startRotation = display.getRotation();
	}

	/**
	 * Attaches the adapter on first call or points it at the current playlist, then restores the
	 * saved scroll row.
	 */
	private void updateAdapter()
	{
		if (recyclerView != null)
		{
			// The activity is passed as context and as both the click and the context-menu
			// listener.
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio265407));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			// Restores the row that saveListIndex stored, defaulting to 0.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int index = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			if (needsRestore && playlist != null && audioService != null)
			{
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays from the first track only if the service is stopped, or paused on another
				// list.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList))
					playTrack(0);
				needsRestore = false;
			}
		}
	}

	/**
	 * Builds the options menu: the share item is shown as an action or removed, and the refresh
	 * item exists only when needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

		// setShowAsAction and setIcon run again in the nested block; the outcome matches a single
		// call.
		if (shareMenuVisible)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Applies a spin that startRefreshSpinner asked for before this menu item existed.
			if (refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass overload receives the inflater and false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handles stop, repeat mode radio items, share, refresh and go-to-current; items not handled
	 * here go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			// Stop is consumed even if no service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				break;
			case R.id.shuffle_mode_off:
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			// Share text comes from the service's now-playing text and current item when active,
			// otherwise from the playlist's current item, and falls back to a site-name line.
			case R.id.share:
			{
				String text = "";
				// The placeholder no_track text is skipped, so an idle service does not share it.
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					// Appends the URI only when the item allows sharing it.
					if (currentItem != null && currentItem.shouldShareUri())
					{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeTrack(playlist.getCurrentItem());
				// The site-name text is used whenever no track text was found.
				if (text.length() == 0)
					text = getString(R.string.listening_to, SiteUtils.getSiteName(this, accentColor));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
			}
			break;
			case R.id.refresh:
			{
				// The scroll row is saved before the list is rebuilt, so updateAdapter can return
				// to it.
				saveListIndex();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
			}
			break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
			}
			break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Maps request codes 1 to 3 to ringtone, notification and alarm and applies the stored
	 * position if the permission was granted; pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setSoundAs(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after any result, including a denial or an unrelated code, so no old request can
		// replay.
		pendingPermissionCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Checks the repeat-mode radio item that matches the saved mode; OFF and any unlisted mode
	 * check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int index = R.id.repeat_mode_off;
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						index = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						index = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem radioMenuItem = repeatModeSubMenu.findItem(index);
				if (radioMenuItem != null)
					radioMenuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Collapses the refresh action view and clears the pending-spin flag.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshSpinning = false;
	}

	/**
	 * Expands the action view if the menu item exists; otherwise sets refreshSpinning so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Hands the current playlist to the manager through its static holder, then starts a SAVE into
	 * the playlist file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.SAVE", null, this, Audio265407_PlaylistManager.class);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes through the static holder rather than the intent, so it must be set
		// before startService.
		Audio265407_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a manager expansion from the resource arrays, seeded with a template playlist that
	 * has this screen's id and modes; the result arrives as PLAYLIST_EXPANDED, and the manager
	 * also saves it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio265407_PlaylistManager.class);
		// Same id and modes as the in-place build in onCreate, so the expanded list counts as the
		// same playlist.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio265407/playlist_747826_417767_265407";
		builder.expandMode = Playlist.ExpandMode.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio265407_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio265407_track_files);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio265407_track_titles);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio265407_track_descriptions);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio265407_track_types);
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// SAVE_AFTER_EXPANDING asks the manager to write the file itself once expansion ends.
		intent.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row under listIndex in this activity's own preferences.
	 */
	private void saveListIndex()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example with an empty list, is stored as 0.
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", pos);
					editor.commit();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ellavo.topnadaderingnokia.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.ellavo.topnadaderingnokia.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies the playlist manager's results: loaded or expanded lists replace the current one and
	 * go to the service, a failed load falls back to expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist field is replaced, so it compares the service's
				// list with the old local one.
				boolean startService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the list through its static holder, not the intent.
				Playlist audioPlaylist = Audio265407_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					// The saved repeat and shuffle modes override whatever the loaded list
					// carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is reconciled first so the current track's position carries
					// over, then the adapter switches to the new list.
					applyPlaylistToService(playlist);
					updateAdapter();
					// Writes the loaded list back to the file.
					savePlaylist();
					if (startService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			}
			else if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is built from resources instead.
				expandPlaylist();
			}
			else if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except the list is not saved here, since
				// SAVE_AFTER_EXPANDING already asked the manager to save it.
				boolean startService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist audioPlaylist = Audio265407_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null)
				{
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					updateAdapter();
					if (startService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				// The spinner stops even if no playlist came back.
				stopRefreshSpinner();
			}
			else if (!"com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// on any other text; only ERROR_EXPANDING acts, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
	 * Updates the list, seek bar and status text from audio-service broadcasts, but only while the
	 * service plays this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about other playlists are ignored, so this screen does not show another
			// list's progress.
			if (isPlayingThisPlaylist())
			{
				// A state change redraws every row so each row's state reflects the new playback
				// state.
				if ("com.ellavo.topnadaderingnokia.broadcast.STATE_CHANGED".equals(action))
				{
					intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.STATE");
					intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.PLAYER_TYPE", 0);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.ellavo.topnadaderingnokia.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The seek position defaults to 0 when the extra is missing.
						int position = intent.getIntExtra("com.ellavo.topnadaderingnokia.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						showCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.ellavo.topnadaderingnokia.broadcast.ERROR".equals(action))
				{
					// Error messages go to the title area through showStatusText, which also keeps
					// them for instance-state saving.
					String message = intent.getStringExtra("com.ellavo.topnadaderingnokia.extra.ERROR_MESSAGE");
					if (message != null)
						showStatusText(message);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and the player's
	 * state, returning whether any entry changed so onPostExecute knows to redraw.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Must be set before execute; doInBackground dereferences it without a null check.
		 */
		Audio265407 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// The storage and resume-queued policy values are read once per run, not once per
				// item.
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean resumeQueued = CachePolicy.shouldResumeQueued();
				if (activity.audioService != null)
				{
					// When the service plays another list, an empty item stands in as the current
					// one, so no row matches as current.
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on each pass so that cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String source = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// An entry marked playable whose file is missing, or whose storage is
							// unavailable, is marked unplayable.
							if (activity.cacheService.contains(source))
							{
								CacheItem cacheItem = activity.cacheService.getItem(source);
								// For example, with storage available but no file at the mapped
								// path, a playable entry becomes unplayable and changed is set.
								if (cacheItem.playable && !(storageAvailable && activity.isCached(source)))
								{
									activity.cacheService.setPlayable(source, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only when the policy allows it, and only
								// for downloadable, non-live tracks.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.trackType.isLive())
										activity.cacheService.download(audioItem.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent))
								{
									// Entries left in PLAYING or STREAMING that are not the
									// service's current track on this list are reset to STOPPED.
									activity.cacheService.setStatus(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry is set from the player: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped player leaves
							// it as it is.
							if (playingThisList && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(source, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(source, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(source, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only playability is checked; play states are
					// left as they are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String source = audioItem.uri;
							if (activity.cacheService.contains(source) && activity.cacheService.getItem(source).playable && !(storageAvailable && activity.isCached(source)))
							{
								activity.cacheService.setPlayable(source, false);
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask can return it to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only if something changed and the task was not cancelled before it
			// finished.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
