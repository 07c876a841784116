/*
 * Runs playlist work one intent at a time on an IntentService worker thread. LOAD reads a saved
 * playlist and keeps it only if it is young enough. EXPAND builds a full playlist from the current
 * one plus four string-array resources. SAVE writes the current playlist to a file. Each of these
 * steps records a status in a volatile field and in private shared preferences, then broadcasts
 * the outcome with that status. A static current playlist is read by EXPAND and SAVE and replaced
 * by a successful LOAD or EXPAND. CANCEL is handled on the main thread in onStartCommand, setting
 * flags that the worker checks afterwards.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio265403_PlaylistManager extends IntentService {
	
	// CONSTANTS
	private static final String p_PREFS_NAME = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager";
	/**
	 * Key under which setStatus stores, and readStatus reads, the name of a PlaylistStatus
	 * constant.
	 */
	private static final String p_STATUS = "STATUS";

	// actions this service can handle; to send async commands
	private static final String a_LOAD = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.LOAD";
	private static final String a_EXPAND = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.EXPAND";
	private static final String a_SAVE = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.SAVE";
	private static final String a_CANCEL = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.action.CANCEL";
	
	// parameters
	private static final String x_FILENAME = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME";
	private static final String x_PLAYLIST_ID = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String x_MAX_AGE = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String x_FILES_RES_ID = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID";
	private static final String x_TITLES_RES_ID = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String x_TRACK_TYPES_RES_ID = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String x_DESCRIPTIONS_RES_ID = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String x_SAVE_AFTER_EXPANDING = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() on NOT_LOADED and ERROR broadcasts, so receivers get the reason as a
	 * constant name.
	 */
	private static final String x_STATUS = 
			"com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS";

	// actions this service can broadcast; to receive asynchronous command results
	private static final String b_PLAYLIST_LOADED = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String b_PLAYLIST_NOT_LOADED = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String b_ERROR = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.ERROR";
	private static final String b_PLAYLIST_SAVED = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String b_PLAYLIST_EXPANDED = 
			"com.ellavo.topnadaderingnokia.Audio265403.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// VARIABLES
	// the current playlist -- shared across instances of this IntentService
	private static Playlist currentPlaylist;
	
	// to (immediately and cleanly) stop loading and expanding
	private volatile boolean cancelled;
	
	// status reports
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy, which is why it is volatile. It holds the last file object
	 * used, so after a save it is the saving one.
	 */
	private volatile Playlist.PlaylistFile storage;
	/**
	 * Assigned only when EXPAND starts building, and kept afterwards, so a later LOAD in the same
	 * instance also checks its cancelled flag.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio265403_PlaylistManager() {
		// The name passed to the superclass labels the worker thread.
		super(Audio265403_PlaylistManager.class.getSimpleName());
	}
	
	// Methods exposed to objects in the app

	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of this class in the process; nothing here
		// synchronizes access to it.
		return currentPlaylist;
	}

	/**
	 * Reads the status that setStatus last stored; returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(p_PREFS_NAME, 
						Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(p_STATUS)) {
			String statusName = prefs.getString(p_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		// EXPANDING also counts as loading here.
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio265403_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		// EXPANDING also counts as saving, which covers the save an EXPAND may run afterwards.
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that EXPAND expands and SAVE writes, without touching the stored
		// status.
		currentPlaylist = playlist; 
	}

    // LIFECYCLE

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread. Results are reported
	 * by broadcasts, and the status is also stored in shared preferences.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// The action is compared with this class's own action strings; an unrecognized action
			// does nothing.
			final String action = intent.getAction();
			
			if (Audio265403_PlaylistManager.a_LOAD.equals(action)) {
				// Stored first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio265403_PlaylistManager.x_FILENAME);
				// The default is 86,400,000 ms (24*60*60*1000, one day). A value of 0 or less
				// turns the age check off in loadPlaylist.
				final long maxAge = intent.getLongExtra(Audio265403_PlaylistManager.x_MAX_AGE, 
						1L*24L*60L*60L*1000L);  // 1 day

				// A null or empty name ends the request with ERROR_LOADING and an error broadcast,
				// without touching the file system.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the load returns, so a cancel arriving mid-load still replaces any
				// result with CANCELLED_LOADING. The expander checked here is one left by an
				// earlier EXPAND in this same instance, and cancelled is never set back to false
				// once set.
				if ((this.cancelled == true) ||
				    (this.storage != null && this.storage.isCancelled() == true) ||
				    (this.expander != null && this.expander.isCancelled() == true)) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);  // we cancelled, though the operation completed
					return;
				}
				
				// Null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					// the status tells why nothing was loaded
					Intent newIntent = new Intent();
					newIntent.setAction(Audio265403_PlaylistManager.b_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(Audio265403_PlaylistManager.x_STATUS, status.name());
					newIntent.putExtra(Audio265403_PlaylistManager.x_FILENAME, filename);
					this.sendBroadcast(newIntent);
				}
				else {
					// Only a playlist that passed the age check becomes current.
					Audio265403_PlaylistManager.currentPlaylist = playlist;
					Intent newIntent = new Intent();
					newIntent.setAction(Audio265403_PlaylistManager.b_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra(Audio265403_PlaylistManager.x_FILENAME, filename);
					this.sendBroadcast(newIntent);
				}
			}
			else if (Audio265403_PlaylistManager.a_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				// Expansion starts from the current playlist, whose id, title and modes seed the
				// expander, so a LOAD or setCurrentPlaylist must come first.
				Playlist infoPlaylist = Audio265403_PlaylistManager.currentPlaylist;
				if (infoPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Kept in a local so that error broadcasts can name the playlist.
				String infoPlaylistId = infoPlaylist.id;

				// Each resource id defaults to 0. Resources.getStringArray throws
				// NotFoundException for an id with no array, so a caller must supply all four ids.
				final int filesResId = intent.getIntExtra(Audio265403_PlaylistManager.x_FILES_RES_ID, 
						0);  // 0 == INVALID_ID
				final int titlesResId = intent.getIntExtra(Audio265403_PlaylistManager.x_TITLES_RES_ID, 
						0);  // 0 == INVALID_ID
				final int trackTypesResId = intent.getIntExtra(Audio265403_PlaylistManager.
											x_TRACK_TYPES_RES_ID, 0);  // 0 == INVALID_ID
				final int descriptionsResId = intent.getIntExtra(Audio265403_PlaylistManager.
											x_DESCRIPTIONS_RES_ID, 0);  // 0 == INVALID_ID
				final String filename = intent.getStringExtra(Audio265403_PlaylistManager.
											x_FILENAME);
				
				// "".equals(null) is false, so a missing filename does not block the extra;
				// savePlaylist then rejects the null name with ERROR_SAVING. Example: filename ""
				// gives false whatever the extra says; "list.dat" with the extra true lets the
				// save run.
				boolean saveAfterExpanding = !("".equals(filename));
				if (saveAfterExpanding == true) {
					saveAfterExpanding = intent.getBooleanExtra(
						Audio265403_PlaylistManager.x_SAVE_AFTER_EXPANDING, 
						false);
				}
					
				Resources res = null;
				
				boolean noErrors = true;

				Playlist expandedPlaylist = null;
				
				// A cancel received before this point stops the expand before any resources are
				// read.
				if (this.cancelled == true) {
					noErrors = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, infoPlaylist.id);
					return;
				}
				else if (infoPlaylist != null && (res = getResources()) != null &&
						(this.expander = new Playlist.PlaylistExpander(infoPlaylist.id, infoPlaylist.title)) != null) {
					// The arrays go to expand in the order files, titles, descriptions, types.
					// This differs from the order the ids are read in.
					String[] trackFileNames = res.getStringArray(filesResId);
					String[] trackTitles = res.getStringArray(titlesResId);
					String[] trackDescriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					
					// copy the properties of the info playlist to the expander
					this.expander.expandMode = infoPlaylist.expandMode;
					this.expander.shuffleMode = infoPlaylist.shuffleMode;
					this.expander.repeatMode = infoPlaylist.repeatMode;
					this.expander.ownerClassName = infoPlaylist.ownerClassName;
					
					// The expander is stored in the field before this call, so a CANCEL on the
					// main thread can reach it while expand runs.
					expandedPlaylist = expander.expand(trackFileNames, trackTitles, trackDescriptions, 
								trackTypes).build();
				}
					
				// Cancellation is checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING even if build returned a playlist, and that playlist is
				// dropped.
				if (this.expander != null && this.expander.isCancelled() == true) {
					noErrors = false;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, infoPlaylistId);
				}
				else if (expandedPlaylist == null) {
					// Setting noErrors to false in either failure branch keeps save-after-expand
					// from running.
					noErrors = false;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, infoPlaylistId);
				}
				else {
					this.setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						// The expanded playlist replaces the info playlist as current, so a later
						// EXPAND would start from it.
						Audio265403_PlaylistManager.currentPlaylist = expandedPlaylist;
						Intent newIntent = new Intent();
						newIntent.setAction(Audio265403_PlaylistManager.b_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(Audio265403_PlaylistManager.x_PLAYLIST_ID, 
										expandedPlaylist.id);
						this.sendBroadcast(newIntent);
					}
				}
				
				// implement save-after-expand
				if ((saveAfterExpanding == true) && (noErrors == true)) {
					// Runs on the same worker thread after the EXPANDED broadcast, moving the
					// status to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else if ( Audio265403_PlaylistManager.a_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current when this intent is handled, which may have
				// been set by setCurrentPlaylist or by a LOAD or EXPAND handled earlier.
				final String filename = intent.getStringExtra(Audio265403_PlaylistManager.x_FILENAME);

				savePlaylist(Audio265403_PlaylistManager.currentPlaylist, filename);
			}
			else if ( Audio265403_PlaylistManager.a_CANCEL.equals(action) ) {
				// do nothing
				// See onStartCommand
			}
		}
	}
	
	/**
	 * Every intent, CANCEL included, is still passed to the superclass, which queues it; the
	 * queued CANCEL later reaches onHandleIntent and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ( Audio265403_PlaylistManager.a_CANCEL.equals(action) ) {
				// handled here, outside the worker thread, so a running load or expand
				// sees the cancel at once
				this.cancelled = true;
				if (this.storage != null) { 
					// Setting the state directly is what storage.isCancelled then reports in
					// loadPlaylist and in the LOAD branch.
					this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf asks the service to stop; onDestroy then cancels whatever file or
				// expander is still running.
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
    
	@Override
	public void onDestroy() {
		// While the status is SAVING the file object is left alone, so a save in progress is not
		// marked cancelled. A load that is still running or pending is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && (this.storage.isRunning() || 
			this.storage.isPending())) {
			this.storage.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when it was loaded within maxAge, with status FRESH. Otherwise it
	 * returns null, with status STALE, NOT_FOUND or ERROR_LOADING, or with the status unchanged if
	 * the file reports a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		this.storage = new Playlist.PlaylistFile();
		if (this.storage != null) {
            try {
                // The time is taken before loading, so age is measured from the start of this
                // request.
                long currentMillis = System.currentTimeMillis();
				this.storage.load(this, filename);
				// ERROR_LOADING is set here, and the branch below then returns null without a
				// playlist.
				if (this.storage.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Both values are in milliseconds. Example: a timestamp 3,600,000 ms before now
				// with the default maxAge of 86,400,000 gives age 3,600,000, which is FRESH; two
				// days gives 172,800,000, which exceeds maxAge and is STALE.
				long age = (currentMillis - this.storage.timestamp);
				// On cancel the status stays LOADING; the caller then sets CANCELLED_LOADING.
				if (this.storage.isCancelled() ||
					this.storage.hasError()) {
					// nothing to return
				}
				else {
					// A negative age, from a timestamp later than now, counts as STALE unless
					// maxAge is 0 or less.
					if ( (maxAge <= 0) || // ignore age requirement 
						 ((age >= 0) && (age <= maxAge))) {
						playlist = this.storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						// the playlist exists but is too old
					}
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is caught before the broader IOException so that a missing
				// file is reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
	}
	
	/**
	 * Sends PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for a missing playlist, a null
	 * or empty name, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean noErrors = true;
		
		// nothing can be saved without a playlist and a file name
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			noErrors = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so the check in onDestroy sees this save's file object.
			this.storage = new Playlist.PlaylistFile(playlist);
			if (this.storage != null) {
	            try {
	            	this.storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} 
	            catch (IOException e) {
					e.printStackTrace();
					noErrors = false;
				}
			}
			else {
				return;
			}
		}
		
		if (noErrors == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			Intent newIntent = new Intent();
			newIntent.setAction(Audio265403_PlaylistManager.b_PLAYLIST_SAVED);
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra(Audio265403_PlaylistManager.x_FILENAME, filename);
			this.sendBroadcast(newIntent);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences write. broadcastError and the NOT_LOADED
		// broadcast read this field, so setStatus must run before them.
		this.status = status;
		
		// also stored in shared preferences, so that readStatus can report it
		SharedPreferences prefs = this.getSharedPreferences(p_PREFS_NAME, 
				Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(p_STATUS, status.name());
				// commit writes synchronously on this thread, so readStatus from another component
				// sees the new value once setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends ERROR with the current status name. The filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String infoPlaylistId) {
		Intent newIntent = new Intent();
		newIntent.setAction(Audio265403_PlaylistManager.b_ERROR);
		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
		newIntent.putExtra(Audio265403_PlaylistManager.x_STATUS, status.name());
		if (filename != null) {
			newIntent.putExtra(Audio265403_PlaylistManager.x_FILENAME, filename);
		}
		if (infoPlaylistId != null) {
			newIntent.putExtra(Audio265403_PlaylistManager.x_PLAYLIST_ID, infoPlaylistId);
		}
		this.sendBroadcast(newIntent);
	}
}
