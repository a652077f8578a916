/*
 * Runs an Android service, both bound and started, that keeps a map from remote audio URIs to
 * cache items. It hands the slow work to other services: FileDownloader fetches files, and
 * AudioCacheSaver and AudioCacheLoader write the map to a named file or read it back. Requests
 * arrive as onStartCommand actions or as direct calls from bound clients. Results come back as
 * broadcasts to three inner receivers registered in onCreate; these update item status and then
 * send AudioCache broadcasts to the rest of the app. The name fields chain one save-then-load
 * cycle: requestCache saves the current file, and the saver receiver then loads the pending one.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most AudioCacheStore methods forward to audioCache. Status changes from the map pass through
 * this service, which broadcasts them and then notifies the single external listener.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    private final Handler handler = new Handler();
    /**
     * Name of the cache file whose contents are in audioCache, set only when a LOADED result
     * arrives. Empty means nothing is loaded, so requestCache loads directly without saving first.
     * onDestroy saves back to this name.
     */
    private String loadedFile = "";
    /**
     * File currently being loaded. loadCache refuses a second request for the same name, and the
     * loader receiver ignores results whose FILENAME does not match. It stays null until onCreate
     * sets it to "".
     */
    private String loadingFile;
    private boolean loading;
    /**
     * File that requestCache wants next, held while the current cache is being saved. Any saver
     * outcome (saved, cancelled or error) then loads it.
     */
    private String pendingFile = "";
    /**
     * The live map. A LOADED broadcast replaces it whole, and onDestroy sets it to null, which is
     * why every delegate below checks for null.
     */
    private AudioCacheStore audioCache = new AudioCacheMap();
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File currently being saved. saveCache skips a repeat of this name, and the saver receiver
     * acts only on results whose FILENAME matches it.
     */
    private String savingFile;
    private boolean saving;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * External listener set through setStatusListener; it is called after each STATUS_CHANGE
     * broadcast.
     */
    private StatusListener listener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder holding this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The cache folder lives in the app's cache dir.
        CacheSettings.cacheDir = getCacheDir();
        // Makes sure the listener below goes onto a fresh map, not onto null or the shared
        // AudioCacheMap.EMPTY instance.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap();
        }
        // Set AudioCacheMap listener.
        // This allows AudioCacheMap status changes to be broadcast.
        audioCache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileUri, CacheItem.Status status) {
                // The broadcast goes out first, then the in-process listener hears about it. The
                // loader receiver installs the same pair on each map it unpacks, because a loaded
                // map replaces this one.
                broadcastStatus(fileUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fileUri, status);
                }
            }
        });
        // Listen for downloader results.
        if (downloaderReceiver == null) {
            // Covers the four downloader outcomes. The null check means each service instance
            // registers only once. onDestroy unregisters and nulls the field, so a new instance
            // registers again.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.ERROR");
            // Intent matching requires every category on a broadcast to appear in the filter, so
            // broadcasts tagged with CATEGORY_DEFAULT can still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        // Listen for save cache results.
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A newly registered saver receiver starts with no save in flight, so no stale
                // name can block or match a result.
                saving = false;
                savingFile = "";
            }
        }
        // Listen for load cache results.
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                // Same reset for loading, so loadCache will accept any name after a restart.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 an export flag can be passed, and RECEIVER_NOT_EXPORTED limits delivery to
     * broadcasts from this app. Older versions only offer the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no result can change state while the service shuts down.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile here also means the final saveCache below is not skipped, even
            // if a save of loadedFile was still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This must run before audioCache is nulled, because saveCache does nothing without a map.
        // An empty loadedFile makes it a no-op. Its SAVED result is never seen here, since the
        // saver receiver is already gone.
        saveCache(loadedFile);
        if (audioCache != null) {
            // Detaches the broadcasting listener so the map no longer calls back into a destroyed
            // service.
            audioCache.setStatusListener(null);
        }
        audioCache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. An action matching none of the branches falls through
        // and just returns.
        final String action = intent.getAction();
        // START only brings the service up, so its receivers are registered and clients can bind
        // to a running instance.
        if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the fixed default cache file name.
            // LOAD_CACHE below does the same.
            String fileName = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE maps to forceDownload, and both flags default to false. download checks
            // the URI itself, so a missing FROM_URI just makes it return false.
            String fileUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
            boolean forceDownload = intent.getBooleanExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", false);
            download(fileUri, forceDownload, autoplay);
        } else if (action.equals("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
            // The boolean result is dropped here. The outcome reaches the app through the DELETED
            // or ERROR broadcasts.
            delete(fileUri);
        }
        // Don't restart service if stopped by system.
        return START_NOT_STICKY;
    }

    /**
     * This and the store methods below forward to audioCache. Once onDestroy has set it to null
     * they return neutral values (an empty item, "", false or Status.NONE), and the setters do
     * nothing.
     */
    @Override
    public final CacheItem getItem(String fileUri) {
        if (audioCache != null) {
            return audioCache.getItem(fileUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        if (audioCache != null) {
            return audioCache.getCachePath();
        }
        return "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        // Stored here instead of forwarded, because the map's own listener is the service's
        // broadcaster, which then calls this one.
        this.listener = listener;
    }

    @Override
    public final void setProgress(String fileUri, int progress) {
        if (audioCache != null) {
            audioCache.setProgress(fileUri, progress);
        }
    }

    @Override
    public final void setProgress(String fileUri, int progress,
            CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setProgress(fileUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileUri, CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(fileUri, status);
        }
    }

    @Override
    public final void setPath(String fileUri, String filePath) {
        if (audioCache != null) {
            audioCache.setPath(fileUri, filePath);
        }
    }

    @Override
    public final void setComplete(String fileUri, boolean complete) {
        if (audioCache != null) {
            audioCache.setComplete(fileUri, complete);
        }
    }

    @Override
    public final boolean contains(String fileUri) {
        if (audioCache != null) {
            return audioCache.contains(fileUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fileUri) {
        if (audioCache != null) {
            return audioCache.isCached(fileUri);
        }
        return false;
    }

    @Override
    public final CacheItem.Status getStatus(String fileUri) {
        if (audioCache != null) {
            return audioCache.getStatus(fileUri);
        }
        return CacheItem.Status.NONE;
    }

    @Override
    public final String getFilePath(String fileUri) {
        if (audioCache != null) {
            return audioCache.getFilePath(fileUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String fileUri) {
        if (audioCache != null) {
            return audioCache.getFileName(fileUri);
        }
        return "";
    }

    @Override
    public final String createPath(String fileUri) {
        if (audioCache != null) {
            return audioCache.createPath(fileUri);
        }
        return "";
    }

    /**
     * Save the current cache.
     *
     * @param fileName the filename to store the current cache
     */
    private void saveCache(String fileName) {
        // Repeating the file already being saved starts no second AudioCacheSaver. A different
        // name starts another save, and savingFile then tracks only the newer one, so the receiver
        // matches only the newer one's results.
        if (fileName != null && fileName.length() > 0 && audioCache != null
                && !fileName.equals(savingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
            // The loader hands the map back through getParcelableExtra, so it travels as an
            // AudioCacheMap extra. The cast holds because every assignment to audioCache in this
            // class uses AudioCacheMap.
            serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUDIO_CACHE",
                    (AudioCacheMap) audioCache);
            serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME", fileName);
            saving = true;
            // The name must be recorded before the service starts, so the saver receiver can match
            // its result.
            savingFile = fileName;
            startService(serviceIntent);
        }
    }

    /**
     * Load a cache.
     *
     * @param fileName the filename to load
     */
    final void loadCache(String fileName) {
        // Same guard as saveCache, keyed on loadingFile. loadedFile is not touched here; it
        // changes only when the LOADED result arrives.
        if (fileName != null && fileName.length() > 0 && audioCache != null
                && !fileName.equals(loadingFile)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME", fileName);
            loading = true;
            loadingFile = fileName;
            startService(serviceIntent);
            // Once the pending file's load has started, clearing pendingFile stops a later saver
            // result from loading it again.
            if (fileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Load a cache, saving the currently loaded cache first.
     *
     * @param fileName the filename to load
     */
    public final void requestCache(String fileName) {
        // fileName must be non-null. Example: with loadedFile "a.dat", requesting "b.dat" sets
        // pendingFile to "b.dat" and saves "a.dat". The SAVED result for "a.dat" then calls
        // loadCache("b.dat"), and its LOADED result sets loadedFile to "b.dat". With nothing
        // loaded, the file is loaded at once. Requesting the file already loaded only clears any
        // pending request.
        if (fileName.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(fileName);
            } else if (!fileName.equals(loadedFile)) {
                pendingFile = fileName;
                saveCache(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Cancel a download in progress by file uri.
     *
     * @param fileUri file uri to cancel
     */
    public final void cancelDownload(String fileUri) {
        // Only a DOWNLOADING item gets a CANCEL sent to FileDownloader; QUEUED and all other
        // statuses are left alone. The item becomes CANCELLED only when the downloader's CANCELLED
        // broadcast comes back.
        if (audioCache != null && fileUri != null && fileUri.length() > 0) {
            CacheItem.Status status = audioCache.getStatus(fileUri);
            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    // Carries the CANCEL action with no data URI and targets FileDownloader
                    // explicitly. FROM_URI tells the downloader which transfer to stop.
                    Intent intent = new Intent(
                            "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.action.CANCEL",
                            null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fileUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Keep the playback position of a file on its cache item.
     *
     * @param fileUri file uri of the item
     * @param ms position in milliseconds
     */
    public final void setPlaybackPosition(String fileUri, int ms) {
        if (audioCache != null && audioCache.contains(fileUri)) {
            // Writes the field on the item directly instead of going through a setter, so no
            // status change is broadcast.
            audioCache.getItem(fileUri).playbackPosition = ms;
        }
    }

    /**
     * Delete a file from the app cache folder by file uri.
     *
     * @param fileUri file uri to delete
     * @return true if the file is cached and its deletion was handled, false otherwise
     */
    public final boolean delete(final String fileUri) {
        // Returns true once storage is available and the URI is cached, even if the path is empty
        // or the real deletion has not finished. The real outcome arrives later as a DELETED or
        // ERROR broadcast.
        boolean result = false;
        if (audioCache != null && fileUri != null && fileUri.length() > 0) {
            if (CacheSettings.isStorageAvailable()) {
                if (audioCache.isCached(fileUri)) {
                    final String path = audioCache.getFilePath(fileUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The listener runs when the deleter reports back, after this method
                            // has returned. It captures fileUri and path, which is why both are
                            // final.
                            FileDeleter deleter = new FileDeleter(
                                    new FileDeleter.DeleteListener() {
                                @Override
                                public void onDeleteResult(boolean deleted) {
                                    if (deleted) {
                                        // A deleted file leaves its item in place: it is marked
                                        // not complete and returned to READY.
                                        audioCache.setComplete(fileUri, false);
                                        audioCache.setStatus(fileUri, CacheItem.Status.READY);
                                        broadcastDeleted(fileUri, path);
                                    } else {
                                        // The error carries the URI and a message formatted with
                                        // the local path that could not be removed.
                                        broadcastError(fileUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleter.execute(path);
                        } else {
                            // File doesn't exist.
                            // Mark file as not downloaded and set ready status.
                            audioCache.setComplete(fileUri, false);
                            audioCache.setStatus(fileUri, CacheItem.Status.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Download audio files to the app cache folder by file uri.
     *
     * @param fileUri file uri to download
     * @param forceDownload download file even if already cached
     * @param autoplay should media player start playing when download
     * complete
     */
    public final boolean download(String fileUri, boolean forceDownload,
            boolean autoplay) {
        // A null or empty URI, no map, or unavailable storage all make this return false without
        // any status change.
        if (audioCache != null && fileUri != null && fileUri.length() > 0) {
            // Without forceDownload, a cached item whose file still exists is served as it is.
            // Example: the item is cached but its file was removed from disk, so the exists check
            // fails and control falls through to a fresh download.
            if (!forceDownload && audioCache.isCached(fileUri)) {
                // File already exists in cache.
                // No need to download again.
                String filePath = audioCache.getFilePath(fileUri);
                // Check that file still exists
                if (new File(filePath).exists()) {
                    audioCache.setStatus(fileUri, CacheItem.Status.READY);
                    // READY is set first, and its STATUS_CHANGE broadcast goes out before
                    // ALREADY_IN_CACHE. The autoplay flag is passed through for the player to act
                    // on.
                    broadcastAlreadyInCache(fileUri, filePath, autoplay);
                    return true;
                }
            }
            if (CacheSettings.isStorageAvailable()) {
                // QUEUED is set before the request is sent, so cancelDownload leaves the item
                // alone until the downloader reports DOWNLOADING.
                audioCache.setStatus(fileUri, CacheItem.Status.QUEUED);
                // Ensure cache directory exists.
                File folder = new File(audioCache.getCachePath());
                // The mkdirs result is ignored; a folder that already exists is fine.
                folder.mkdirs();
                // createPath builds the local path, it is stored on the item, and then it is read
                // back through getFilePath for the downloader.
                String filePath = audioCache.createPath(fileUri);
                audioCache.setPath(fileUri, filePath);
                // Lists text/html as unacceptable, so the downloader is told to refuse an HTML
                // response instead of saving it as the audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                this.downloadFile(fileUri, audioCache.getFilePath(fileUri),
                        "audio/*",
                        autoplay, false, unacceptableMimeTypes);

                return true;
            }
        }
        return false;
    }

    /**
     * Download a remote file and save it to the local folder.
     *
     * @param fromUri uri to download
     * @param toPath local file path to save
     * @param acceptMimeTypes mime-type to accept as a stream/string
     * @param autoplay autoplay file when downloaded
     * @param overwrite overwrite existing file
     * @param unacceptableMimeTypes ignore these mime-types
     */
    private void downloadFile(String fromUri, String toPath,
            String acceptMimeTypes, boolean autoplay,
            boolean overwrite, ArrayList<String> unacceptableMimeTypes) {
        // Packs every parameter as an extra for FileDownloader. Its results come back to
        // FileDownloaderReceiver, keyed by the same FROM_URI.
        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fromUri);
        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH", toPath);
        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.ACCEPT_HEADER", acceptMimeTypes);
        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", autoplay);
        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.OVERWRITE", overwrite);
        serviceIntent.putStringArrayListExtra(
                "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);
        startService(serviceIntent);
    }

    /**
     * Turns downloader outcomes into item status changes and AudioCache broadcasts. Results for
     * URIs not in the current map are ignored, which includes URIs from a map that a later load
     * replaced.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // File download started.
            if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH");
                        // setStatus already sends STATUS_CHANGE through the map listener.
                        // DOWNLOADING is then broadcast to add the target path.
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // File download finished.
            if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH");
                        // Marking the item complete before setting DOWNLOADED means anything
                        // reacting to the status change already sees it as complete.
                        audioCache.setComplete(fromUri, true);
                        audioCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag sent out with the request comes back on the result and
                        // is passed on with DOWNLOADED.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", false);
                        broadcastDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File download cancelled.

                String fromUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCache.contains(fromUri)) {
                        // Only the status changes, so listeners learn of the cancel through the
                        // STATUS_CHANGE broadcast alone.
                        audioCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.FileDownloader.broadcast.ERROR".equals(action)) {
                // File download error.
                String fromUri = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCache.contains(fromUri)) {
                        audioCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message from the downloader is passed on with the failing uri.
                            // Without a message, the generic error is sent.
                            broadcastError(fromUri, errorMessage);
                        } else {
                            // Falls back to the generic ERROR, which carries an empty FILE.
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Every outcome (saved, cancelled or error) clears the saving state and then loads any pending
     * file. A failed save therefore still moves on to the requested cache.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Audio cache file saved.
            if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                // Ignores results for any name other than the save this service is tracking.
                if (file != null && file.equals(savingFile)) {
                    broadcastSaved(file);
                    saving = false;
                    savingFile = "";
                    // Cache saved, now load requested cache.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        // loadCache clears pendingFile itself when it starts that load. This line
                        // also clears it when loadCache skipped the request because the same file
                        // was already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Audio cache file saving cancelled.
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    // Now load requested cache.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Audio cache file saving error.
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    // Now load requested cache.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Only a LOADED result swaps in the new map. On cancel or error, loadedFile and audioCache
     * stay as they were, so the previous cache remains active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Audio cache file loaded.
            if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                // Results for any name other than loadingFile are ignored, so an older load
                // finishing late cannot replace the map.
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The whole map is replaced by the one unpacked from the broadcast. Items of
                    // the previous cache remain only in whatever file they were saved to.
                    audioCache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUDIO_CACHE");
                    // Check if pending cache already loaded.
                    if (file.equals(pendingFile)) {
                        // Clear pending.
                        pendingFile = "";
                    }
                    // Set AudioCacheMap listener.
                    // This allows AudioCacheMap status changes to be broadcast.
                    audioCache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String fileUri, CacheItem.Status status) {
                            // The listener must be installed again because the unpacked map is a
                            // new object. This is the same broadcast-then-notify pair that
                            // onCreate sets up.
                            broadcastStatus(fileUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileUri, status);
                            }
                        }
                    });
                    // LOADED is announced before the loading state is cleared. The new map and
                    // loadedFile are already in place when listeners hear of it.
                    broadcastLoaded(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Audio cache file loading cancelled.
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Audio cache file loading error.
                String file = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    // Handle status changes reported from AudioCacheStore object.
    final void broadcastStatus(String fileUri, CacheItem.Status status) {
        // The status goes out as its enum name, so a receiver can rebuild it with Status.valueOf.
        // FILE carries the URI.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILE", fileUri);
        sendBroadcast(intent);
    }

    // A background process has been cancelled.
    final void broadcastCancelled(String file) {
        // Used for cancelled saves and loads, so FILENAME names the cache file.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // Unknown error.
    final void broadcastError() {
        // Three methods share this ERROR action, and receivers tell them apart by their extras.
        // This one sends an empty FILE and no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILE", "");
        sendBroadcast(intent);
    }

    // Error reported with only the file extra set.
    final void broadcastError(String file) {
        // Same action as the generic error, but with FILE set and no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILE", file);
        sendBroadcast(intent);
    }

    // Notify that a file is already in the cache.
    final void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        // Sends the same extras as DOWNLOADED, so a receiver can handle a cache hit like a
        // finished download.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // Notify that an error occurred for a file.
    final void broadcastError(String file, String errorMessage) {
        // Used for failed deletes and downloader errors that carry a message. Both ERROR_MESSAGE
        // and FILE are set.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILE", file);
        sendBroadcast(intent);
    }

    // Notify that a download has started.
    final void broadcastDownloading(String fromUri, String toPath) {
        // Sent after the item's status is DOWNLOADING. TO_PATH is whatever the downloader
        // reported.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    // Notify that a download has finished.
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        // AUTOPLAY is the flag from the original download request, echoed back by the downloader.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    // Notify that the audio cache file has been saved.
    final void broadcastSaved(String file)
    {
        // Sent only for the file in savingFile, before the pending load starts.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // Notify that the audio cache file has been loaded.
    final void broadcastLoaded(String file)
    {
        // Sent after audioCache has been replaced and its listener installed.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // Notify that a cached file has been deleted.
    final void broadcastDeleted(String fromUri, String toPath)
    {
        // Sent only when the deleter reports success, with the path that was removed.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }
}
