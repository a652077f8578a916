package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link android.app.Service} for asynchronously:
 *
 * <ul>
 *  <li>loading playlists from files.</li>
 *  <li>expanding playlists</li>
 *  <li>saving playlists to files</li>
 * </ul>
 *
 * Clients can poll load/expand status using the {@link #isLoadingOrExpanding(android.content.ContextWrapper)}
 * {@link #isExpanding(android.content.ContextWrapper)} methods.
 *
 * Clients can receive the signal when an operation has finished by registering a receiver for
 * {@link #BROADCAST_PLAYLIST_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED},
 * {@link #BROADCAST_PLAYLIST_SAVED}, {@link #BROADCAST_PLAYLIST_NOT_LOADED}
 * or {@link #BROADCAST_ERROR}.
 *
 * The arguments passed to expand are string array resource ids for the
 * files, titles, descriptions and track types of the playlist.
 */
public class Audio290869_PlaylistManager extends IntentService {
  // Prefix of all actions, extras and the preferences name
  private static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.";
  // Broadcast Actions
  public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "Audio290869.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "Audio290869.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "Audio290869.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "Audio290869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR = PACKAGE + "Audio290869.PlaylistManager.broadcast.ERROR";
  // Intent Actions
  public static final String ACTION_LOAD = PACKAGE + "Audio290869.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = PACKAGE + "Audio290869.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = PACKAGE + "Audio290869.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = PACKAGE + "Audio290869.PlaylistManager.action.CANCEL";
  // Intent Extras
  public static final String EXTRA_FILENAME = PACKAGE + "PlaylistManager.extra.FILENAME";
  public static final String EXTRA_STATUS = PACKAGE + "PlaylistManager.extra.STATUS";
  public static final String EXTRA_PLAYLIST_ID = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = PACKAGE + "PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = PACKAGE + "PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
  // Shared preferences name and keys
  private static final String PREFS = PACKAGE + "Audio290869.PlaylistManager";
  public static final String PREF_STATUS = "STATUS";
  // Keep a copy of the last expanded/opened playlist
  private static Playlist loadedPlaylist;
  // Whether or not to stop processing
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Default constructor
   */
  public Audio290869_PlaylistManager() {
    super("Audio290869_PlaylistManager");
  }

  /**
   * @return The currently loaded playlist
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /**
   * Loads the playlist from the file with
   * the given <code>filename</code>.  If the playlist file
   * is older than <code>maxAgeMillis</code> milliseconds
   * then the playlist will not be loaded,
   * and the last import status will be set to
   * {@link PlaylistStatus#STALE}.
   *
   * @param filename     The path/name of the playlist file
   * @param maxAgeMillis The length of time from NOW for which
   *                     the playlist is considered fresh
   * @return The loaded playlist or <code>null</code>
   * @see Playlist.PlaylistFile
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      try {
        // The time is taken before load so the age is measured from when the request started, not
        // from when reading finished.
        long timeNow = System.currentTimeMillis();
        playlistFile.load(Audio290869_PlaylistManager.this, filename);

        // When the file was cancelled, no status is set here and the caller's checks decide what
        // is broadcast; a file that failed without throwing sets ERROR_LOADING below.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long age = timeNow - playlistFile.lastModified;

            // A file is stale when it is older than maxAgeMillis or its modification time lies in
            // the future (negative age). A maxAgeMillis of zero or less turns the age check off,
            // so any successfully read file is accepted. Example: with the default of 86,400,000
            // ms, a file written 25 hours ago is STALE and no playlist is returned.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
              setStatus(PlaylistStatus.STALE);
            } else {
              playlist = playlistFile.getPlaylist(Audio290869_PlaylistManager.this);
              setStatus(PlaylistStatus.FRESH);
            }
          } else if (playlistFile.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } catch (FileNotFoundException e) {
          setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }

    return playlist;
  }

  /**
   * Gets the status of the last import
   *
   * @return PlaylistStatus
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    // Start with status unknown
    PlaylistStatus answer = PlaylistStatus.UNKNOWN;
    // Get status from prefs
    SharedPreferences preferences = context.getSharedPreferences(PREFS, MODE_PRIVATE);

    if (preferences != null && preferences.contains(PREF_STATUS)) {
      String statusString =
        preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name,
      // so values written under PREF_STATUS must come from name().
      answer = PlaylistStatus.valueOf(statusString);
    }

    return answer;
  }

  /**
   * Sets the playlist that is currently loaded.
   *
   * @param playlist The currently loaded playlist model OBJECT
   */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * Saves the playlist (object) to a file.
   *
   * @param playlist The Playlist that has been loaded or expanded
   * @param filename The filename to write to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and falls through to the
    // ERROR_SAVING broadcast below.
    if (playlist != null && filename != null &&
      !"".equals(filename)) {

      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);
      try {
        playlistFile.save(Audio290869_PlaylistManager.this, filename);
        setStatus(PlaylistStatus.SAVED);

        String action = Audio290869_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        // Returning here keeps the error status and broadcast below for the failure paths only.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the status of the Playlist based on the current operation
   *
   * @param newStatus The new status
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The status is kept in the field for building broadcasts and also stored in shared
    // preferences, which is what the static isLoadingOrExpanding, isExpanding and
    // isSavingOrExpanding read from other components. commit writes synchronously, so a poll made
    // right after sees the new value.
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences(PREFS, MODE_PRIVATE);

    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString(PREF_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error
   *
   * @param filename The playlist filename (if loading)
   * @param id       The playlist id (if expanding)
   */
  private void broadcastError(String filename, String id) {
    String action = Audio290869_PlaylistManager.BROADCAST_ERROR;
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(action);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // EXTRA_STATUS carries the status at the time of sending, so setStatus must be called before
    // this method for the receiver to see the reason.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }

    if (id != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    sendBroadcast(broadcastIntent);
  }

  /**
   * Determines if an Expand operation is underway
   *
   * @return <code>true</code> if an expand is underway
   */
  static boolean isExpanding(ContextWrapper context) {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Determine if either an Expand or Load operation is underway
   *
   * @return <code>true</code> If loading or expanding
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // Get status from prefs
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Determine if either a Save or Expand operation is underway
   *
   * @return <code>true</code> If saving or expanding
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    // Get status from prefs
    PlaylistStatus status = getStatus(context);

    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A playlist file that is being saved is left alone; other file work is cancelled
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null &&
        (playlistFile.isLoading() || playlistFile.isSaving())) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isExpanding()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the result, so a playlist that finished loading is
          // still discarded if a cancel arrived meanwhile.
          if (cancelled ||
            (playlistFile != null && playlistFile.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            String broadcastString = BROADCAST_PLAYLIST_LOADED;

            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(broadcastString);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Keep a reference to this playlist
              // This reference will be cleared whenever another playlist is loaded
              loadedPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }      
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        Playlist originalPlaylist = loadedPlaylist;
        boolean saveAfterExpansion = false;

        // Expansion always starts from the playlist kept by the last load or expand; without one
        // there is nothing to expand and an error with no id is broadcast.
        if (originalPlaylist != null) {
          String originalId = originalPlaylist.id;
          final int filesResId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename passes this test, so saving may be requested with no filename;
          // savePlaylist then reports ERROR_SAVING instead of writing.
          if (!"".equals(filename)) {
            saveAfterExpansion =
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else if (originalPlaylist != null) {
            Resources resources = getResources();

            if (resources != null) {
              expander = new Playlist.PlaylistExpander(
                  originalPlaylist.id,
                  originalPlaylist.title);

              if (expander != null) {

                // The resource ids default to 0 when the extras are missing, and getStringArray
                // throws Resources.NotFoundException for an id it cannot resolve, so all four
                // extras must be supplied.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Initialize the playlist expander
                expander.creator = originalPlaylist.creator;
                expander.info = originalPlaylist.info;
                expander.annotation = originalPlaylist.annotation;
                expander.image = originalPlaylist.image;
                playlist = expander.expand(
                    files, titles, descriptions, trackTypes).getPlaylist();
              }
            }
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            String broadcastString = BROADCAST_PLAYLIST_EXPANDED;

            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(broadcastString);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // Keep a reference to this playlist
              // This reference will be cleared
              // whenever another playlist is loaded
              loadedPlaylist = playlist;

              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcastIntent);
            }

            // Saving runs after the EXPANDED broadcast, so receivers hear of the expansion before
            // the SAVED or error broadcast.
            if (saveAfterExpansion) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        // If loadedPlaylist is null, this method will set the status to ERROR_SAVING and broadcast a
        // BROADCAST_ERROR event.
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // No-op
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();

      // ACTION_CANCEL is handled here, on the main thread, because IntentService runs
      // onHandleIntent one intent at a time on its worker; a cancel queued behind a long load or
      // expand would only reach onHandleIntent after that work had finished, which is why the
      // ACTION_CANCEL branch there does nothing.
      if (ACTION_CANCEL.equals(action)) {
        // The flag, the file state and the expander cancel are all set before stopSelf so that the
        // worker, which checks them after loadPlaylist returns and after expand, reports
        // CANCELLED_LOADING or CANCELLED_EXPANDING rather than a normal result.
        cancelled = true;

        if (playlistFile != null) {
          // Mark the playlist file operation as cancelled
          playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null) {
          // If the expander is still running, stop it
          expander.cancel();
        }

        // Shut the service down upon an {@link #ACTION_CANCEL} command
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
}
