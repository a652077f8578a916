/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a playlist file,
 * EXPAND builds a new playlist from the current one plus string-array resources and can save it,
 * and SAVE writes the current playlist to a file. Each job records its progress through setStatus
 * in a volatile field and in shared preferences, so the static isLoading, isSaving, isExpanding
 * and getStatus can read it without a service instance. Results go into the static currentPlaylist
 * and out as broadcasts. CANCEL is acted on in onStartCommand, which reaches the running job
 * through the shared volatile fields.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio290868_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it only on success,
	 * and SAVE and EXPAND read from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the file or expander of the job in progress so cancellation can reach it. Each job
	 * replaces it, and nothing shown clears it afterwards.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	public Audio290868_PlaylistManager() {
		super("Audio290868_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on cancel, on failure, when the file is too old, when it is missing or on an
	 * I/O error. Every path except cancel sets a matching status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) try {
			// The time is taken before the read, so the file's age is measured from the start of
			// the job.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled load leaves the status as it was, and onHandleIntent then sets
			// CANCELLED_LOADING.
			if (playlistFile.isCancelled()) return null;
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long age = now - playlistFile.lastModified;
			// A maxAge of zero or less turns the age check off, and a modification time in the
			// future counts as stale. For example, with a maxAge of one day (86,400,000 ms), a
			// file written 25 hours ago has an age of 90,000,000 and is STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist result = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			return result;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for a
			// missing file to map to NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	/**
	 * Gets the playlist status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the same preference file and key that setStatus writes. Until a status has been
		// stored, the result is UNKNOWN.
		SharedPreferences store = context.getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager", MODE_PRIVATE);
		if (store != null && store.contains("STATUS")) {
			String statusName = store.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	/**
	 * Store the playlist to a file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// note: most of the logic for storing the file is inside PlaylistFile::save()
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) return;
		try {
			// The status becomes SAVED before PLAYLIST_SAVED is sent, so a receiver that calls
			// getStatus already sees SAVED.
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Sets and stores the playlist status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it. commit then writes
		// synchronously, so getStatus in other components sees the new value.
		status = newStatus;
		SharedPreferences store = getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager", MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistid) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra tells receivers which failure or cancellation happened. The filename
		// and playlist id extras are added only when they are not null.
		broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
		if (playlistid != null) broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		sendBroadcast(broadcast);		
	}
	/**
	 * Whether or not the playlist is currently being expanded.
	 * @return a value indicating whether the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Whether or not the playlist is currently being loaded.
	 * @return a value indicating whether the playlist is being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Whether or not the playlist is currently being saved.
	 * @return a value indicating whether the playlist is being saved
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless the status is SAVING, a file that is still loading or saving is marked CANCELLED.
		// A pending or running expander is cancelled too.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();
		} else {
			return;
		}

		if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME");

			// default maximum age is one day
			long maxAge = intent.getLongExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			// load playlist
			Playlist newPlaylist = null;
			if (filename != null && !"".equals(filename)) {
				newPlaylist = loadPlaylist(filename, maxAge);
			} else {
				// A null or empty filename fails without the file being opened.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Cancellation takes precedence over the load result, so even a playlist read before
			// CANCEL arrived is dropped. A cancelled expander left over from an earlier EXPAND in
			// this instance also counts as a cancellation.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (newPlaylist != null) {
				// notify listeners that the playlist has been loaded
				if (newPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The new playlist is stored before the broadcast goes out, so receivers can
					// read it with getCurrentPlaylist.
					currentPlaylist = newPlaylist;
					broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is the one loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		} else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the current playlist, set by an earlier LOAD or
			// setCurrentPlaylist. Without one, the job ends with ERROR_EXPANDING.
			Playlist playlist = currentPlaylist;
			String playlistid;
			if (playlist != null) {
				playlistid = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each id must name an existing string-array resource, and a missing extra gives 0.
			int filesResourceId = intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceId = intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceId = intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResourceId = intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpand = false;
			// An empty filename turns saving off. A null filename with SAVE_AFTER_EXPANDING set
			// reaches savePlaylist and ends as ERROR_SAVING.
			if ("".equals(filename)) {
				saveAfterExpand = false;
			} else {
				saveAfterExpand = intent.getBooleanExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander is kept in a field so that onStartCommand and onDestroy can
					// cancel it while expand runs. Its metadata is copied from the current
					// playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// try to get all of the resources
						String[] files = res.getStringArray(filesResourceId);
						String[] titles = res.getStringArray(titlesResourceId);
						String[] descriptions = res.getStringArray(descriptionsResourceId);
						String[] types = res.getStringArray(typesResourceId);
	
						// set the properties
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;
	
						//expand the items
						result = expander.expand(files, titles, descriptions, types).getPlaylist();
					}
				}
			}
			// A cancelled expander overrides any result, so a cancelled expansion never replaces
			// currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistid);
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (result != null) {
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes current and its id is broadcast before any
					// requested save starts.
					currentPlaylist = result;
					broadcast.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.PLAYLIST_ID", result.id);
					sendBroadcast(broadcast);
				}
				if (saveAfterExpand) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistid);
			}
		} else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again. The playlist saved is whatever currentPlaylist holds
			// when this intent is handled.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel right away, before the intent is queued
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread, so CANCEL sets the shared flags at once instead of waiting in the
				// queue. stopSelf then leads to onDestroy.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
