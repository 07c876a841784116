/*
 * Runs playlist jobs as actions of an Android IntentService and reports each outcome by broadcast.
 * LOAD reads a playlist file and, if it is recent enough, puts it in the static playlist field.
 * EXPAND fills that stored playlist from four string-array resources, replaces it, and can save it
 * afterwards. SAVE writes the stored playlist to a named file. Each step records a PlaylistStatus
 * in a field and in private shared preferences, so the static query methods can read progress from
 * any context. CANCEL is caught in onStartCommand on the main thread and sets flags that the
 * worker thread checks after loading or expanding.
 */
package com.ellavo.topnadaderingnokia;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The static playlist outlives any single service instance. LOAD and EXPAND write it, while EXPAND
 * and SAVE read it, so EXPAND or SAVE does useful work only after an earlier LOAD succeeded.
 */
public class Audio265401_PlaylistManager extends IntentService
{
	/**
	 * Each manager class has its own preference file name, so each keeps its own persisted status.
	 */
	private final static String SHARED_PREF_NAME = "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager";
	private final static String SHARED_PREF_NAME_STATUS = "STATUS";
	
	// playlist.
	private static Playlist playlist;
	
	/**
	 * Get playlist.
	 * @return playlist
	 */
	static Playlist getPlaylist() { return playlist; }
	
	// Loader task.
	private volatile Playlist.PlaylistFile loadTask;
	
	// Loading file.
	private Playlist loadPlaylist(String filename, long maxage_millisecs)
	{
		// Returns a playlist only when loading succeeds and the file is fresh; every other outcome
		// returns null, with the reason left in status. The loadTask field is volatile because
		// onStartCommand and onDestroy mark it cancelled from the main thread while this code runs
		// on the worker thread.
		Playlist playlist = null;
		
		// get loader task.
		loadTask = new Playlist.PlaylistFile();
		if (loadTask != null)
		{
			// load playlist.
			try
			{
				// The clock is read before loading, so the age compares the file's stamp with the
				// moment this request began.
				long timestamp = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
				// On cancel no status is written here, so the LOADING set by the caller stays in
				// place.
				if (!loadTask.isCancelled() && !loadTask.hasError())
				{
					// check age.
					long diff_from_now = timestamp - loadTask.timestamp;
					// A maximum of zero or less turns the age check off. Example with the default
					// 86,400,000: a file stamped 3,600,000 ms earlier gives diff 3,600,000 and is
					// FRESH. One stamped 90,000,000 ms earlier is STALE, and a stamp later than
					// now gives a negative diff and is STALE too.
					if (maxage_millisecs <= 0 || (diff_from_now >= 0 && diff_from_now <= maxage_millisecs))
					{
						// get playlist.
						playlist = loadTask.getPlaylist(this);
						// FRESH is written only after getPlaylist returns, so a failure inside it
						// leaves LOADING in place.
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// Reached for IOExceptions other than FileNotFoundException, which the earlier
				// catch takes because it is a subclass.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
			
		return playlist;
	}
	
	/**
	 * Get status.
	 * @param ctx Context.
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// UNKNOWN is the answer when no status was ever stored, as before the first job runs.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Any ContextWrapper, such as an activity, works here because the status lives in
		// preferences and not in a service instance.
		SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains(SHARED_PREF_NAME_STATUS))
		{
			// valueOf needs the stored text to be an exact constant name, which setStatus provides
			// by writing status.name().
			status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Set playlist.
	 * @param obj Playlist.
	 */
	static void setPlaylist(Playlist obj) { playlist = obj; }
	
	// Save playlist.
	private void savePlaylist(Playlist obj, String filename)
	{
		// ok stays false when obj is null, when filename is null or empty, or when save throws.
		// Each of these ends in ERROR_SAVING plus an error broadcast carrying the filename.
		boolean ok = false;
		
		if (obj != null && filename != null && !"".equals(filename))
		{
			// SAVING is set again because EXPAND reaches this method with status EXPANDED.
			// onDestroy reads SAVING to leave the reused loadTask alone.
			setStatus(PlaylistStatus.SAVING);
			
			// Get loader task.
			loadTask = new Playlist.PlaylistFile(obj);
			if (loadTask != null)
			{
				try {
					// lets the IOException handler compile.
					if (false) {
						throw (IOException) null;
					}
					loadTask.save(this, filename);
					ok = true;
					// SAVED is stored before the broadcast, so a receiver calling getStatus
					// already sees the final state.
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast playlist saved.
					Intent playlist_saved = new Intent();
					playlist_saved.setAction("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlist_saved.addCategory(Intent.CATEGORY_DEFAULT);
					playlist_saved.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlist_saved);
				
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		if (!ok)
		{
			// The status must be set before broadcastError, because that broadcast copies the
			// current status name into its STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// broadcast error.
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set status.
	 * @param status Status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// set status.
		this.status = status;
					
		// save status to preferences.
		SharedPreferences sharedPref = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (sharedPref != null)
		{
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(SHARED_PREF_NAME_STATUS, status.name());
				// commit writes synchronously, so once setStatus returns, getStatus from another
				// component reads the new value.
				prefEditor.commit();
			}
		}
	}

	// Expander task.
	private volatile Playlist.PlaylistExpander expandTask;
	
	// status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio265401_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio265401_PlaylistManager");
	}
	
	/**
	 * Broadcast error.
	 * @param filename name of playlist file.
	 * @param playlist_id playlist id.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent do_not_expand = new Intent();
		do_not_expand.setAction("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.ERROR");
		do_not_expand.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS tells receivers which failure or cancellation happened. FILENAME and PLAYLIST_ID
		// are added only when non-null, so a receiver finds them absent in the other cases.
		do_not_expand.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			do_not_expand.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlist_id != null)
		{
			do_not_expand.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(do_not_expand);
	}
	
	/**
	 * Is expanding?
	 * @param ctx Context.
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Reads the persisted status, so it shows the last state written by this class, not a live
		// check of the worker thread.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is loading or expanding?
	 * @param ctx Context.
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		// Both states mean the static playlist may be about to change.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is saving or expanding?
	 * @param ctx Context.
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// cancel loader.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning()))
		{
			// Only a loader still pending or running is marked. While status is SAVING, the loader
			// that savePlaylist reused is left unmarked.
			loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}

		// cancel expander.
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
		{
			// The expander is cancelled on the same pending-or-running condition, whatever the
			// status.
			expandTask.cancel();
		}

		// destroy.
		super.onDestroy();
	}

	/**
	 * Set only by CANCEL and never cleared here, so every later LOAD or EXPAND handled by the same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// IntentService calls this on its single worker thread, one intent at a time, so LOAD,
			// EXPAND and SAVE never overlap within one instance.
			final String action = intent.getAction();
			if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.LOAD".equals(action))
			{
				// loading status.
				setStatus(PlaylistStatus.LOADING);
				
				// get data.
				final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long maxage_millisecs = intent.getLongExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				
				Playlist playlist = null;
				
				// Load playlist.
				if (filename != null && !"".equals(filename))
				{
					// load playlist.
					playlist = loadPlaylist(filename, maxage_millisecs);

					// cancelled?
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
					{
						// Broadcast result (cancelled).
						playlist = null;
						// Cancellation wins over any loaded result: the playlist is dropped and
						// the static field keeps its old value. The expandTask check is included
						// because CANCEL cancels whichever task exists.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
												
						// broadcast error.
						broadcastError(filename, null);
					}
					else
					{
						// Broadcast result.
						if (playlist != null)
						{
							// broadcast playlist loaded.
							Intent playlist_loaded = new Intent();
							// The static playlist is set before sendBroadcast, so a receiver
							// calling getPlaylist gets the new one.
							playlist_loaded.setAction("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlist_loaded.addCategory(Intent.CATEGORY_DEFAULT);

							// set static playlist.
							setPlaylist(playlist);
							playlist_loaded.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlist_loaded);
						}
						else
						{
							// broadcast playlist not loaded.
							Intent playlist_notloaded = new Intent();
							playlist_notloaded.setAction("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlist_notloaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
							playlist_notloaded.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.STATUS", status.name());
							playlist_notloaded.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlist_notloaded);
						}
					}
				}
				else
				{
					// broadcast error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					// A null or empty filename is rejected before any loader is created.
					broadcastError(filename, null);
				}
			}
			else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.EXPAND".equals(action))
			{
				// start expanding.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get playlist.
				Playlist playlist = getPlaylist();
				
				if (playlist != null)
				{
					final String original_playlist_id = playlist.id;
					// Each resource id falls back to 0 when its extra is missing.
					final int files_res_id = intent.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME");
					// A missing filename still passes the empty-string test. With
					// SAVE_AFTER_EXPANDING true, savePlaylist then receives null and reports
					// ERROR_SAVING.
					final boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					// Cancelled?
					Playlist expandedPlaylist;
					if (cancelled)
					{
						expandedPlaylist = null;
						// A CANCEL that arrived before this point stops the job before any
						// resources are read, and the method returns at once.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error.
						broadcastError((String)null, playlist.id);
						return;
					}
					else
					{
						// get expanded playlist.
						expandedPlaylist = (playlist != null) ? expand(playlist, files_res_id, titles_res_id, descriptions_res_id, track_types_res_id) : null;
					}
					
					// cancelled?
					if (expandTask != null && expandTask.isCancelled())
					{
						// expand can finish after a cancel. Its result is then discarded, and the
						// old static playlist stays.
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						// broadcast error.
						broadcastError((String)null, original_playlist_id);
					}
					else
					{
						// OK.
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
						
							// broadcast playlist expanded.
							if (expandedPlaylist != null)
							{
								Intent playlist_expanded = new Intent();
								playlist_expanded.setAction("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);

								// set static playlist.
								setPlaylist(expandedPlaylist);
								// PLAYLIST_ID carries the id of the expanded playlist, not the
								// original one reported on errors.
								playlist_expanded.putExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								sendBroadcast(playlist_expanded);
							}
						
							// save playlist to file?
							if (save)
							{
								// Saving runs after the EXPANDED broadcast on the same thread, so
								// SAVED or ERROR_SAVING follows it.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							// broadcast error.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError((String)null, original_playlist_id);
						}
					}
				}
				else
				{
					// broadcast error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no stored playlist there is no id to report, so both optional extras
					// are left out.
					broadcastError((String)null, (String)null);
				}
			}
			else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.SAVE".equals(action))
			{
				// saving status.
				setStatus(PlaylistStatus.SAVING);
				
				// Get playlist.
				Playlist playlist = getPlaylist();
				String filename = intent.getStringExtra("com.ellavo.topnadaderingnokia.PlaylistManager.extra.FILENAME");
				
				// Saves whatever is in the static field; a null playlist ends in ERROR_SAVING
				// through savePlaylist.
				savePlaylist(playlist, filename);
			}
			else if ("com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand.
			}
		}
	}
	
	// cancel the playlist manager.
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// cancel the load or expand?
		if (intent != null && "com.ellavo.topnadaderingnokia.Audio265401.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			// cancel the manager.
			cancelled = true;
			
			// onStartCommand runs on the main thread when startService is called, before the
			// intent is queued. So CANCEL can flag a load or expand already running on the worker
			// thread, and then stopSelf ends the service.
			if (loadTask != null)
			{
				loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
	
			if (expandTask != null)
			{
				expandTask.cancel();
			}
		
			// stop the service.
			stopSelf();
		}
		
		// super still queues the CANCEL intent, and onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Expand a playlist.
	 * @param playlist playlist to expand.
	 * @param files_res_id files resource id.
	 * @return expanded playlist
	 */
	private Playlist expand(final Playlist playlist, final int files_res_id, final int titles_res_id, final int descriptions_res_id, final int track_types_res_id)
	{
		String [] files = null;
		String [] titles = null;
		String [] descriptions = null;
		String [] track_types = null;
		// Returns null when resources are unavailable. The expander is stored in expandTask before
		// expanding, so a CANCEL can reach it while expand runs.
		Playlist expanded = null;
		
		if (playlist != null)
		{
			// get resources.
			Resources resources = getResources();
			if (resources != null)
			{
				// get expander task.
				expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				// getStringArray throws Resources.NotFoundException for an unknown id, such as the
				// default 0, and nothing here catches it.
				if (expandTask != null)
				{
					// get resources.
					files = resources.getStringArray(files_res_id);
					titles = resources.getStringArray(titles_res_id);
					descriptions = resources.getStringArray(descriptions_res_id);
					track_types = resources.getStringArray(track_types_res_id);
				
					// get data to expander.
					expandTask.expandMode = playlist.expandMode;
					expandTask.shuffleMode = playlist.shuffleMode;
					expandTask.repeatMode = playlist.repeatMode;
					expandTask.ownerClassName = playlist.ownerClassName;
					// Expand, shuffle and repeat modes and the owner class name are copied from
					// the source playlist, and the four arrays are passed in this fixed order.
					expanded = expandTask.expand(files, titles, descriptions, track_types).build();
				}
			}
		}

		// return result.
		return expanded;
	}
}
