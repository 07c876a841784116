package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellavo.topnadaderingnokia.Playlist.PlaylistExpander;
import com.ellavo.topnadaderingnokia.Playlist.PlaylistFile;
import com.ellavo.topnadaderingnokia.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread, which is why the state fields are volatile.
 */
public class Audio265407_PlaylistManager extends IntentService {

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * This is static, so the playlist outlives this service instance. It changes only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

    public Audio265407_PlaylistManager() {
        // The name becomes the worker thread's name.
        super("Audio265407_PlaylistManager");
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Loads the playlist from the given file, unless it is older than maxAge
     * milliseconds (a maxAge of 0 or less means no age limit).
     * @param filename
     * @param maxAge
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

    	// create the loader
    	Playlist playlist = null;
    	playlistLoader = new PlaylistFile();

    	if (playlistLoader != null) {
		    try {
		    	
		    	// keep track of time start
		    	long tstart = System.currentTimeMillis();

		    	// load the file
		        playlistLoader.load(this, filename);
		        if (playlistLoader.hasError()) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		        }
		        
		        // stop if cancelled or failed
		        if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
		        	
		        	// check age of the playlist file
		        	// if it's too old, it is marked as stale
		        	long tend = playlistLoader.timestamp;
		        	// tstart is taken before load, so load time does not count toward the age.
		        	// Example: with maxAge 86400000 and a file stamped 2 hours before the start,
		        	// elapsed is 7200000, which is FRESH. A stamp after the start makes elapsed
		        	// negative, which is STALE unless maxAge is 0 or less.
		        	long elapsed = tstart - tend;
		        	if ((maxAge <= 0) || ((elapsed >= 0) && (elapsed <= maxAge))) {
			    	
		        		// load the playlist
		        		playlist = playlistLoader.getPlaylist(this);
			    	
		        		// set the last-status
				    	setStatus(PlaylistStatus.FRESH);
		        	} else {
				    	
		        		// set the last-status to STALE
				    	setStatus(PlaylistStatus.STALE);
		        	}
		        }
		    } catch (FileNotFoundException fnfe) {
		    	
		    	// set the last-status
		    	setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException ioe) {
		        ioe.printStackTrace();
		        playlist = null;
		        
		    	// set the last-status
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
    	
    	// return result
    	return playlist;
    }

    /**
     * Reads the last stored status.
     * @param context
     * @return
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This must be the same preferences name as in setStatus, or readers never see the
		// worker's status.
		SharedPreferences prefs = context.getSharedPreferences("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name, so only setStatus should write this key.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
    
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves the playlist to the given file.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename falls through to ERROR_SAVING and an
		// ERROR broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	
			// update the last-status
			setStatus(PlaylistStatus.SAVING);
		
			// create a new loader and save the playlist
		    playlistLoader = new PlaylistFile(playlist);
		    if (playlistLoader == null) {
		    	return;
		    }
		        
		    // try to save the file
		    try {
			    playlistLoader.save(this, filename);

				// set the last-status
			    setStatus(PlaylistStatus.SAVED);
			    	
				/* Broadcast message to say that the playlist has been saved */
				Intent saved = new Intent();
				saved.setAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
			    saved.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);

				// successful
				return;
			} catch (IOException ioe) {
					
				// show the stack trace
				ioe.printStackTrace();
		    }
		}
	
		// flag the error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// filename may be null here and is then left out of the broadcast.
		broadcastError(filename, null);
	}
	
	/**
	 * Sets and stores the current status.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// store the current status
		SharedPreferences prefs = getSharedPreferences("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		/*
		 * Broadcast message to signal that loading, expansion or saving of
		 * the playlist was cancelled or resulted in an error;
		 * the current status should be one of the following (failed) status:
		 * - ERROR_LOADING;
		 * - ERROR_EXPANDING;
		 * - ERROR_SAVING;
		 * - CANCELLED_LOADING;
		 * - CANCELLED_EXPANDING;
		 */
		Intent loadingError = new Intent();
		loadingError.setAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.ERROR");
		loadingError.addCategory(Intent.CATEGORY_DEFAULT);
    	// This reads the status field, so callers must call setStatus first.
    	loadingError.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		loadingError.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
    		loadingError.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(loadingError);
	}

	/**
	 * Determines whether or not the playlist is expanding.
	 * @return
	 */
    static boolean isExpanding(ContextWrapper context) {
    	// The stored status survives process restarts, so a process killed mid-expansion still
    	// reads EXPANDING here.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
	/**
	 * Determines whether or not the playlist is loading or expanding.
	 * @return
	 */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
	/**
	 * Determines whether or not the playlist is saving or expanding.
	 * @return
	 */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running when the service is destroyed, while a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {

			/* Get intent data */
			String action = i.getAction();

			/*
			 * ACTION: Load Playlist
			 */
			if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.LOAD".equals(action)) {
			    
		    	// flag LOADING
	    		setStatus(PlaylistStatus.LOADING);
		    	
	    		/* Get the intent extras */
				String filename = i.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME");
				// A value of 0 or less turns off the age check in loadPlaylist.
				long maxAge = i.getLongExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hours in milliseconds

				/* Continue only if filename is valid */
			    if ((filename != null) && !"".equals(filename)) {

			    	// load playlist; the new state of the playlist
					// is returned to the 'status' member by this method
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// abort if cancelled
					if (cancelled || (((playlistLoader != null) && playlistLoader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {

				    	// CANCEL_LOADING
						setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	
						/* Broadcast error message to say that the current playlist was not loaded */
				    	broadcastError(filename, null);
					} else {
						// A playlist is returned only for a FRESH file, so null here covers
						// NOT_FOUND, STALE and load errors.
						if (playlist != null) {
				
							/* Broadcast message to let interested
							 * receivers know that the current playlist
							 * was loaded
							 */
							if (playlist != null) {
								Intent playlistUpdatedMessage = new Intent();
								playlistUpdatedMessage.setAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistUpdatedMessage.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting so receivers calling
								// getCurrentPlaylist already get the new playlist.
								setCurrentPlaylist(playlist);
								playlistUpdatedMessage.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistUpdatedMessage);
							}
						} else {
					    	
					    	// LOAD FAILED!
							
							/*
							 * Broadcast message to signal that the playlist
							 * was not loaded; the current status tells why
							 * (e.g. NOT_FOUND, STALE or ERROR_LOADING)
							 */
							Intent loadingError = new Intent();
							loadingError.setAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							loadingError.addCategory(Intent.CATEGORY_DEFAULT);
					    	// This carries NOT_FOUND, STALE or ERROR_LOADING.
					    	loadingError.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS", status.name());
					    	loadingError.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadingError);
						}
					}
				} else {
			    	
			    	// LOAD FAILED!
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					/*
					 * Broadcast error message to signal that loading
					 * of the playlist resulted in an error
					 */
					broadcastError(filename, null);
			    }
			} else if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.EXPAND".equals(action)) {

			    // flag EXPANSION
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve playlist to expand
				Playlist initialPlaylist = currentPlaylist;
				// Expansion starts from the last loaded or expanded playlist. With none,
				// ERROR_EXPANDING is broadcast without filename or ID.
				if (initialPlaylist != null) {
					String playlistId = initialPlaylist.id;

					// Get the intent extras
					int fileIds = i.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of these IDs must name a string-array resource. A missing extra gives
					// 0, for which Resources.getStringArray throws NotFoundException.
					int titleIds = i.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionIds = i.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeIds = i.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = i.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME");
					// A missing filename is null and passes this test, so the later save ends in
					// ERROR_SAVING rather than being skipped.
					boolean saveWhenDone = (!"".equals(filename) && i.getBooleanExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					
					// Expand playlist
					if (cancelled) {

				    	// CANCEL_EXPANDING
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	
						// Send broadcast message
						broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null) {

						// Retrieve resources
						Resources resources = getResources();
						if (resources != null) {
					    	
					    	// Prepare the expander
					    	expander = new PlaylistExpander(initialPlaylist.id, initialPlaylist.title);
							if (expander != null) {

								// Get files, titles, descriptions and track types from the contained resources
								String[] filenames = resources.getStringArray(fileIds);
								String[] titles = resources.getStringArray(titleIds);
								String[] descriptions = resources.getStringArray(descriptionIds);
								String[] trackTypes = resources.getStringArray(trackTypeIds);

								// Pull playlist attributes
								expander.expandMode = initialPlaylist.expandMode;
								expander.shuffleMode = initialPlaylist.shuffleMode;
								expander.repeatMode = initialPlaylist.repeatMode;
								expander.ownerClassName = initialPlaylist.ownerClassName;

								// expand the playlist
								PlaylistExpander result = expander.expand(filenames, titles, descriptions, trackTypes);
								expandedPlaylist = result.build();
							}
					    }
				    }
					
					// was expansion cancelled?
					if ((expander != null) && expander.isCancelled()) {

					    // EXPANSION_CANCELLED
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						/*
						 * Broadcast error message to signal that
						 * playlist expansion was cancelled
						 */
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {

						// EXPANDED
						setStatus(PlaylistStatus.EXPANDED);
						
						/*
						 * Broadcast message to signal that the playlist
						 * has been expanded
						 */
						if (expandedPlaylist != null) {
							Intent playlistUpdatedMessage = new Intent();
							playlistUpdatedMessage.setAction("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistUpdatedMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is set before the broadcast, as after a load, so
							// receivers read the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							playlistUpdatedMessage.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(playlistUpdatedMessage);
						}
						
						// do we need to save the expanded playlist?
						if (saveWhenDone) {
							// This runs after EXPANDED was broadcast, so status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {

				    	// EXPANSION FAILED!
						setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	
						/*
						 * Broadcast error message to signal playlist
						 * expansion resulted in an error
						 */
						broadcastError(null, playlistId);
					}
				} else {

			    	// EXPANSION FAILED!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	
					/*
					 * Broadcast error message to signal that playlist
					 * is not loaded and therefore could not be
					 * expanded
					 */
					broadcastError(null, null);
				}
			}

			/*
			 * ACTION: Save Playlist
			 */
			else if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.SAVE".equals(action)) {
				
			    // flag SAVING
				setStatus(PlaylistStatus.SAVING);
				
				// save playlist
				savePlaylist(currentPlaylist, i.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME"));
			}
			
			/*
			 * ACTION: Cancel (handled in onStartCommand)
			 */
			else if ("com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.CANCEL".equals(action)) {
				
				// ignore
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// handle requests to cancel the load
		if ((intent != null) && "com.ellavo.topnadaderingnokia.Audio265407.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			
			// cancel on-going loads or expansions
			cancelled = true;
			// This runs on the main thread while the worker may be inside load or expand. Setting
			// the loader state is how a running load is told to stop. cancelled is never cleared,
			// so every later LOAD or EXPAND in this instance reports cancellation. The CANCEL
			// intent is still queued by super and then ignored in onHandleIntent.
			if (playlistLoader != null) {
				playlistLoader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// stop the service
			stopSelf();
		}

		// continue
		return super.onStartCommand(intent, flags, startId);
	}

}
