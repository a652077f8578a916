/*
 * Shows one fixed list of audio tracks, drives playback through a bound AudioService, and offers
 * shuffle, repeat, share, track info and set-as-ringtone actions. The playlist either comes
 * straight from resource arrays or, when expandable, from Audio290869_PlaylistManager. That
 * manager is started with LOAD, EXPAND or SAVE intents and hands the Playlist back through its
 * static loaded-playlist slot plus a broadcast. The playlist field and the bound audioService are
 * the shared state: most handlers first check, through hasCurrentPlaylist, whether the service is
 * playing this list before acting. onStart binds the service and registers the receivers, and
 * onStop reverses both, so service-driven UI updates only arrive while the activity is started.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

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
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen that acts as the track-list adapter's selection and context-menu callback and as the
 * click listener for the transport buttons wired up in onCreate.
 */
public class Audio290869 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean initialized = true;

    /**
     * Shared resolver that isParentReachable asks whether the "material" parent screen can be
     * navigated to.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
    /**
     * Theme id used for the app name in share text; -1 means not resolved yet, and onCreate fills
     * it in once.
     */
    int defaultThemeId = -1;
    private int toolbarColor;
    /**
     * Ringtone type (1, 2 or 3) waiting for a permission or settings answer; -1 means nothing is
     * pending. It is set together with pendingPosition and both are reset together.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, notification or alarm sound; -1
     * when no request is pending.
     */
    private int pendingPosition = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist.PlaylistFile playlistLoader;
    private PlaylistTrackTask trackTask;
    private Playlist playlist;
    private View trackInfoView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Starting tint for the transport buttons and time labels; applyToolbarColor replaces it as
     * soon as onCreate runs.
     */
    private int accentColor = -536870913;
    /**
     * Starting tint for the shuffle and repeat indicators; applyToolbarColor derives the real
     * value from accentColor and the toolbar theme.
     */
    private int iconColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop's unbind; with
     * serviceBinding it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, before the connection callback arrives, and cleared
     * only in onStop after an unbind.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * These five flags gate which context-menu entries and the toolbar share action are offered;
     * each flag is checked again when the matching item is handled.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receives the AudioService once bound and reconciles this screen's playlist with whatever the
     * service is already holding.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder is expected to be a ServiceBinder; the service instance comes out of its
            // serviceReference.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;
            updatePlayerControls();
            // Reopening the screen while playback is paused restarts the blinking time label,
            // matching what the Paused broadcast does.
            if (hasCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation needs both sides; if the playlist has not loaded yet,
            // PlaylistManagerReceiver does the same work when it arrives.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // When the service already plays an equivalent list, its instance is adopted
                    // so the rows show the service's current index, order and state instead of a
                    // fresh copy.
                    if (playlist.isSameAs(current)) {
                        playlist = current;
                        // Resetting the start position and turning autoplay off prepares the
                        // service without starting playback on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, receives this screen's playlist
                    // so the first Play press has something to play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A deferred request to start track 0 is honoured only now that a service exists,
                // then cleared so it runs once.
                if (pendingTrackPlay) {
                    playTrack(0);
                    pendingTrackPlay = false;
                }
            }
            // Icons follow the stored preferences, not the service, so the indicators match what a
            // later toggle will read back.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Gets the cache service and loads its cache index from the named data file; PlaylistTrackTask
     * and the cache context-menu cases use the bound instance when it is present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio290869_cache.dat");
            // With a playlist to check, the cache entries are brought in line with it.
            if (playlist != null) {
                trackTask = new PlaylistTrackTask();
                trackTask.activity = Audio290869.this;
                trackTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the loader with the cache connection keeps it from outliving the service it
            // depended on.
            playlistLoader = null;
        }
    };
    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the label if blinkVisible is set and hides it otherwise, then
                // flips the flag, so two runs give one full on-off cycle.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Phase of the blink; starts false, so the first run after the label is visible hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from track-info task callbacks run on the
     * thread that built the activity, where dialogs may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical scroll of the track info description, captured in onSaveInstanceState and applied
     * again in onPrepareDialog after rotation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text shown by dialog 2; showTrackInfo fills them and the
     * instance-state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up; it is saved as a Parcelable
     * so a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel listeners clear it, and
     * onCreate uses it to choose the playlist max age.
     */
    boolean showingTrackInfo;
    /**
     * URL compared by differsFromLast; it is declared volatile and restored from the bundle under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track-type and file arrays describe an expandable playlist; it decides between
     * the manager-backed path and the static resource playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist; onCreate clears it, and
     * updateList and the service connection consume it.
     */
    private boolean pendingTrackPlay;
    /**
     * Set only in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should show once refreshItem exists, because expansion can start
     * before the options menu is created.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and
     * survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Self-rescheduling seek bar refresher that ticks once a second while the service reports
     * playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service returns -1 when it has no position; that case shows 0:00 instead
                    // of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting only while playing lets the loop end by itself on pause or stop;
                    // updatePlayerControls and the Playing broadcast start it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds share text: the title followed by a parenthesised list of the non-empty artist, album
     * and year, then the URL if it is shareable. With no title it falls back to the URL, and the
     * result is always wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem audioItem) {
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                name = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "T", artist "A", album empty, year "Y" gives "T (A, Y)"; with
                // only a year it gives "T (Y)", and with none of the three the parentheses are
                // left out.
                if (hasArtist || hasAlbum || hasYear) {
                    name = name + " (";
                    if (hasArtist) {
                        name = name + artist;
                        if (hasAlbum) {
                            name = name + ", " + album;
                        }
                        if (hasYear) {
                            name = name + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            name = name + album;
                            if (hasYear) {
                                name = name + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                name = name + year;
                            }
                        }
                    }
                    name = name + ")";
                }
                // The URL is appended after a space only for items that report a shareable URL,
                // giving for example "T (A) url".
                if (audioItem.isShareableUrl()) {
                    if (name.length() > 0) {
                        name = name + " ";
                    }
                    name = name + audioItem.url;
                }
            } else {
                // A track without a title is named by its URL; if that is empty too, name stays ""
                // and only the template text remains.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    name = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    // type: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void saveWithPermission(int type, int itemIndex) {
        // The request is stored before any asynchronous permission step so that
        // onRequestPermissionsResult and the dialog listeners can finish or cancel it later.
        pendingType = type;
        pendingPosition = itemIndex;
        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is asked to use the track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, an explanation dialog comes
            // first and the system request is made only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // The ringtone type doubles as the permission request code, so
                                // onRequestPermissionsResult's case 1, 2 or 3 knows which kind of
                                // sound to set.
                                ActivityCompat.requestPermissions(Audio290869.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }

                            default: {
                                // Any button other than positive counts as a refusal and drops the
                                // pending request.
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale needed: the system request goes out directly, again with the type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already held: the type maps straight to a RingtoneManager constant, and
            // types other than 1 to 3 do nothing.
            switch (type) {
                case 1: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Once acted on synchronously, the pending pair is cleared so a later permission
            // result cannot repeat it.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeInMillis
     * along as MAX_AGE_MILLISECS; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.action.LOAD", null, this, Audio290869_PlaylistManager.class);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio290869_playlist.json");
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final Failure info) {
        // Clearing the task and item first marks the fetch as finished, so a cancel of dialog 3
        // arriving later finds nothing to cancel and a recreated activity does not restart it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Work is posted to the handler because this is reached from task callbacks, and
            // dialogs must be changed on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses and discards progress dialog 3 before showing the result.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // Failure.empty() is compared by identity; that sentinel and null both mean no
                    // extra info, so only the item's own title and description are shown.
                    if (info != null && info != Failure.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // A non-empty song title from the info is shown under the track title,
                            // separated by a blank line.
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the trackInfoShoutcast text from the info: online or offline from
                        // streamStatus, then current and unique listeners, peak, max and bitrate,
                        // each on its own line.
                        trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info starts at the top of the description rather than at an older saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies the trackInfo fields
                    // into the dialog view.
                    showDialog(2);
                    differsFromLast(item.url);
                }
            });
        }
    }

    /**
     * Used by the track-info callbacks (Audio290869_TrackInfo*): removes the track-info dialog.
     */
    void removeTracksInfoDialog() {
        removeDialog(2);
    }

    /**
     * Keeps the track-info texts in this screen's preferences.
     */
    void saveTrackInfo() {
        getPreferences(MODE_PRIVATE).edit().putString("TrackInfoTitle", trackInfoTitle).putString("TrackInfoArtist", trackInfoArtist).putString("TrackInfoAlbum", trackInfoAlbum)
                .putString("TrackInfoYear", trackInfoYear).putString("TrackInfoShoutcast", trackInfoShoutcast).putString("TrackInfoDescription", trackInfoDescription).commit();
    }

    void storeShowingTrackInfo() {
        getPreferences(MODE_PRIVATE).edit().putBoolean("ShowingTrackInfo", showingTrackInfo).commit();
    }

    /**
     * Tints the shuffle button with the accent color when shuffle is on; in the other modes it
     * resets the drawable and uses the plainer icon color.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (newMode) {
                case SHUFFLE: {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, stores it and shows
     * the optional toast; getShuffleMode reads the stored value back.
     */
    private void setPlayMode(final Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local list right away.
                playlist.shuffle();
            }
        }
        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }
        if (current != null) {
            current.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's, or when there is no local list, so two lists that already share an order
                // keep it.
                if ((playlist != null) ? !current.hasSameOrder(playlist) : true) {
                    current.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // Uses the shared "AudioActivity" preferences file, not this activity's private
        // preferences, so the mode is stored under a name that is not specific to this screen.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat-one or repeat drawable for the mode; the two active modes use the accent
     * tint and OFF uses the icon color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (newMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and the local playlist, refreshes the icon, stores the
     * mode name under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener is handed to two builder calls, so it may receive more than one
     * button; every listener passed here treats anything other than BUTTON_POSITIVE as a refusal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okButtonListener).setNegativeButton(android.R.string.cancel, okButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service is playing and is playing this screen's playlist;
        // if the service is playing some other list, Play stays visible.
        boolean showPause = isPlaying && hasCurrentPlaylist();
        // Buttons are looked up lazily because onStop and this method may run before the views are
        // cached.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean differsFromLast(String url) {
        return !(url == null || url.equals(lastBadHtml));
    }

    /**
     * For API 23 and later, where WRITE_SETTINGS must be granted through a system screen: on a
     * positive answer it opens that screen for this package with request code 50, and
     * onActivityResult continues the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingPosition = itemIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent startIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers"));
                        startActivityForResult(startIntent, 50);
                        break;
                    }

                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Keeps one Toast instance and only changes its text, so repeated shuffle or repeat toggles
     * reuse the same toast; null or empty messages are ignored.
     */
    private void showToast(String message) {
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

    private void applyToolbarColor(int swatchColor) {

        // -1 means no palette swatch, so the accent comes from the text color of the toolbar
        // theme; if the theme attribute is missing, the previous accentColor is kept.
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchColor;
        }
        // iconColor starts equal to the accent and is replaced by the toolbar theme's secondary
        // text color for that accent when the theme exists.
        iconColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        }

        // Every view lookup is null-checked because the music controls stub may not have inflated.
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is not requested on a device without
     * telephony; each failure shows its own toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The actual copy and registration run in SetRingtoneService, which gets
                        // the item, the playlist's asset folder and the RingtoneManager type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist cursor is moved before the service receives the list, so the service
            // and the rows agree on the selected track.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (listAdapter != null) {
            selectedItem = listAdapter.getItem(index);
        }
        // Nothing is sent until both a row item at that index and a bound service exist.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // The play action comes from the service and is sent as an explicit intent with
            // TRACK_INDEX; the service is started, not just bound, so playback can go on while the
            // activity is stopped.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TRACK_INDEX", index);
            startService(intent);

            // Nulling the cached title view makes updatePlayerControls fetch the now-playing text
            // again, since it only sets the title while that reference is null.
            trackTitleView = null;
            // When the service is not bound yet, the same intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private static String getEventName() {
        // Lower-cases the literal, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

            }
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // statusText keeps the last title for instance state and for the "no_track" comparisons in
        // the service receiver, even when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources through the manager: an empty builder with this list's
     * id, current modes and owner class is handed over statically, the four resource arrays go in
     * the intent, and the manager saves to the JSON file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio290869_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio290869/playlist_773798_647135_290869";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio290869_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID", R.array.Audio290869_track_files);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio290869_track_titles);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio290869_track_descriptions);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio290869_track_types);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio290869_playlist.json");
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // stopProgress.
        startProgress();
    }

    private void updateList() {
        if (recyclerView != null) {
            // The adapter is created once and then only handed new playlists, which keeps the
            // RecyclerView's adapter instance stable.
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio290869);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own preferences file, separate from the shared
            // "AudioActivity" file used for the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first fully visible row saved by saveListPosition; the default is 0
                // when nothing was saved.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingTrackPlay && (playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // The deferred play starts track 0 only if the service is stopped, or paused on a
                // different list, so a paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                // Cleared whether or not it played, so the request is used once.
                pendingTrackPlay = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode newMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The stored name is parsed with valueOf; OFF is used when nothing has been stored.
            newMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    newMode = audioService.getRepeatMode();
                } else {
                    newMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return newMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            // SEQUENTIAL is the default when PLAYLIST_MODE was never written, and setPlayMode is
            // the only writer shown.
            newMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (newMode == null) {
            if (playlist != null) {
                newMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    newMode = audioService.getShuffleMode();
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return newMode;
    }

    private void saveListPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, and that is stored as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are stored alongside the scroll position when
                    // a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasCurrentPlaylist() {
        // True only when the service holds a playlist equivalent to this screen's, as judged by
        // isSameAs; most transport and broadcast handling depends on it.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check is treated as
        // passed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasCellular() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Defaults to true when no TelephonyManager is available; otherwise any phone type other
        // than PHONE_TYPE_NONE counts as cellular.
        boolean hasCellular = true;
        if (telManager != null) {
            hasCellular = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasCellular;
    }

    private void startProgress() {
        // The refresh item exists only after onCreateOptionsMenu; until then the request is
        // remembered in startProgressPending and replayed there.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // The pending flag is cleared even without a menu item, so a later menu creation does not
        // start a spinner that has already been stopped.
        startProgressPending = false;
    }

    private void updatePlayerControls() {
        // The seek bar is looked up again on every call because onStop nulls the cached reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service is playing this screen's list; otherwise it
            // is disabled and left as it is.
            if (audioService != null && hasCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are read only once the service has a track loaded;
                // before that the bar just resets to 0.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressUpdater loop when playback is already
                    // running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the setProgress calls from the updater and
                        // broadcasts arrive with fromTouch false and so do not seek back into the
                        // service.
                        if (fromTouch && audioService != null) {
                            // While the service plays another list the drag only moves the label,
                            // without seeking.
                            if (hasCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                // Play and pause visibility follows the service's state each time the controls
                // refresh.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylistState() {
        // The playlist is handed to the manager through its static slot before the SAVE intent,
        // because the intent carries only the file name.
        Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.action.SAVE", null, this, Audio290869_PlaylistManager.class);
        intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", "Audio290869_playlist.json");
        Audio290869_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indices, such as a row that no longer has an adapter position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info
    @Override
    public void onTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Items carry the track index as their item id and the action as their group id, which
        // onContextItemSelected decodes; invalid indices get no menu.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem selectedItem = playlist.getItem(itemIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only when the item itself could be read.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the refusal in
            // setAsRingtone.
            if (showRingtoneItem && hasCellular()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio290869_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // Delegates to the shared resolver with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // returning from the write settings screen
            case 50: {
                // Coming back from the system settings screen, the stored request goes through
                // saveWithPermission again only if the permission is now granted and both pending
                // values are set.
                if (canWriteSettings()) {
                    if (pendingType != -1) {
                        if (pendingPosition != -1) {
                            saveWithPermission(pendingType, pendingPosition);
                        }
                    }
                } else {
                    // Refusal in the settings screen drops the pending request.
                    pendingType = -1;
                    pendingPosition = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always gives the service this screen's list and resumes at the
                    // playlist's current index, or 0 if there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent as explicit intents whenever a service is bound,
                    // even if it is playing another list.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service owns this list it moves the track; otherwise only the local
                // cursor moves and the rows are redrawn to show the new selection.
                if (hasCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (hasCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The manual advance reason is passed so the playlist can tell a user skip
                    // from an automatic one.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a two-state toggle based on the stored mode, not on the playlist's
                // own field.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
                // with its own toast.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemIndex = item.getItemId();
        // An item id of -1 carries no track index, so the menu item goes to the superclass.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 go through saveWithPermission when settings are writable, or ask
                // for WRITE_SETTINGS first; the number passed is the ringtone type.
                case 1: { // ringtone
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                }

                case 2: { // notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                }

                case 3: { // alarm sound
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            saveWithPermission(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                }

                case 4: { // share
                    if (showShareItem) {
                        // The intent stays null on any failure, so startActivity runs only for a
                        // readable item.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = getListeningText(audioItem);
                                // Falls back to the app name for the current theme if the
                                // listening text comes out empty.
                                if (text.length() == 0) {
                                    String appName = ThemeResolver.getAppName(this, defaultThemeId);
                                    text = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 6: { // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog for
                            // dialog 3 reads pendingTrackInfoItem to start the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: { // cache and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Live streams and items that are not cacheable are skipped.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download runs directly with
                                // autoplay true; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // starts the service.
                                audioCacheService.download(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: { // cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        // Same checks as group 11, but autoplay is false, so the track is only
                        // cached.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: { // cancel caching
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case 14: { // play
                    // Groups 14 and 15 both start the selected track through playTrack.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: { // play cached
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: { // pause or resume the current track
                    if (audioService != null && playlist != null) {
                        // Pause applies only when the service plays this list and the selected row
                        // is its current track.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(itemIndex);
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: { // stop the current track
                    if (audioService != null && playlist != null) {
                        // Stop uses the same check as pause: this list and the current track.
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(itemIndex);
                        }
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: { // restart from the beginning
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                        boolean canRestart = false;
                        if (isCurrent) {
                            isCurrent = playlist.isCurrentIndex(itemIndex);
                        }
                        // For the playing track the service seeks to 0 and the cached resume
                        // position is reset; for another track only the cached position is reset,
                        // and only if the cache service is bound.
                        if (isCurrent) {
                            canRestart = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getItemUrl(itemIndex), 0);
                                canRestart = true;
                            }
                        }
                        // Rows are redrawn only when a restart actually happened.
                        if (canRestart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Deleting goes through the bound service when available, or through a
                            // DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    // Groups not handled here, for example menus added by the superclass, go to
                    // the superclass.
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio290869_activity_title);

        // The player controls come from a stub inflated on first use; an inflated id of -1
        // (View.NO_ID) keeps the id set in the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause go into fields because updatePlayPauseButtons toggles them later; the
        // other buttons only need their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is assumed to exist in audio_main; later code calls getAdapter on it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoredShowingTrackInfo = false;
        // The theme id is resolved once and later used for the app name in share text.
        if (defaultThemeId == -1) {
            defaultThemeId = ThemeResolver.getDefaultThemeId(this);
        }
        if (savedInstanceState != null) {
            // Restores the track info dialog state; a saved pending item means progress dialog 3
            // was up, which counts as showing track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            } else {
                restoredShowingTrackInfo = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is set right away so the bar shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        // A deferred play request is never carried into a new instance.
        pendingTrackPlay = false;
        // If the manager is already loading or expanding, no new load starts; its broadcast will
        // deliver the playlist. Progress is shown only for expansion.
        if (Audio290869_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // On a first launch the expandable flag is computed here, because no saved state
                // supplies it.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio290869_track_types, R.array.Audio290869_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio290869_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio290869_track_types, R.array.Audio290869_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is DateUtils.DAY_IN_MILLIS (24 hours) normally, and 0 when a track
                // info dialog is being shown or restored.
                loadPlaylist((!showingTrackInfo && !restoredShowingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // so the list shows without any manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio290869/playlist_773798_647135_290869";
                expander = expander.addTracks(this, R.array.Audio290869_track_files, R.array.Audio290869_track_titles, R.array.Audio290869_track_descriptions, R.array.Audio290869_track_types);
                expander.loadType = Playlist.LoadType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updateList();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLifecycle.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display activityDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (activityDisplay != null) {
            lastRotation = activityDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's text color until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    // Dialog ids: 2 = track info, 3 = track info progress
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it; both OK and cancel clear showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
                break;
            }

            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
                // info task and discards the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is enabled it is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spinner asked for before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an info fetch still running so its callback does not post dialogs for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int selectedItemId = item.getItemId();
        switch (selectedItemId) {
            // The shuffle items leave handled false, so the superclass also sees them after the
            // mode is set.
            case R.id.shuffle_mode_on: {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat items are handled only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                // Go to current track always just reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before expanding so updateList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String currentText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The service's now-playing text is used unless it is empty or equals the
                    // no_track string.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(Audio290869.this.getString(R.string.no_track))) {
                        currentText = Audio290869.this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentAudio = audioService.getCurrentItem();
                    if (currentAudio != null && currentAudio.isShareableUrl()) {
                        if (currentText.length() > 0) {
                            currentText = currentText + " ";
                        }
                        currentText = currentText + currentAudio.url;
                    }
                } else {
                    // Without a loaded service track, the local playlist's current item is
                    // described instead, when one is selected.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        currentText = getListeningText(audioItem);
                    }
                }
                if (currentText.length() == 0) {
                    String appName = ThemeResolver.getAppName(this, defaultThemeId);
                    currentText = getString(R.string.listening_to, appName);
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, currentText);
                startActivity(sharingIntent);
                handled = true;
                break;
            }

            default: {
                handled = false;
                break;
            }
        }
        // Unhandled items and the shuffle items reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so the next updateList can
        // scroll back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, trackInfoShoutcast, description) is shown with its
        // heading and divider only when its text is non-empty, and hidden as a group otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title text instead of a blank
                        // header.
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // before that the restored offset could be beyond the content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item: live streams use ShoutcastInfoTask,
            // assets use AssetInfoTask on an opened descriptor, and anything else uses
            // LocalInfoTask on the URL; every path ends in showTrackInfo.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A live stream whose URL equals lastBadHtml is not queried; it goes straight
                    // to showTrackInfo with empty info.
                    if (differsFromLast(item.url)) {
                        this.pendingTrackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(Failure info) {
                                showTrackInfo(item, info);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, Failure.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(Failure info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.url;
                            String assetFolder = playlist.assetFolder;
                            String musicFile = path;
                            // An asset folder prefixes the path, so folder "a" with URL "b.mp3"
                            // opens "a/b.mp3"; without a folder the URL is used as given.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                musicFile = assetFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(musicFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Reached when dialog 3 is prepared with no pending item; the empty progress
                // dialog is removed on the next message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        SubMenu itemSubMenu = null;
        MenuItem selected = null;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            itemSubMenu = item.getSubMenu();
            if (itemSubMenu != null) {
                // Checks the submenu entry that matches the stored shuffle mode each time the menu
                // is shown.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    selected = itemSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    selected = itemSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            itemSubMenu = item.getSubMenu();
            if (itemSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the OFF entry.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        selectedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        selectedId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        selectedId = R.id.repeat_mode_off;
                        break;
                    }
                }
                selected = itemSubMenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type set in saveWithPermission; a grant sets the sound
        // for pendingPosition, and a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including ones passed to the
        // superclass.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is re-expanded if its last status was
        // EXPANDED, or reloaded with the 24-hour max age if it was SAVED.
        if (playlistExpandable) {
            AdLifecycle.refresh();
            PlaylistStatus status = Audio290869_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only during a fetch; onCreate reads its presence as showing
        // track info.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the field keeps its last value.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the ones onCreate reads back.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The play mode preference is reread on every start.
        playMode = PodcastPreferences.getPlayMode(this);
        // Binding with a START intent and BIND_AUTO_CREATE creates the service if needed; the
        // flags keep repeated starts from binding again while a bind is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and nulled in onStop, so registration and
        // unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Controls refresh right away from whatever service is already cached; the connection
        // callback refreshes them again.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist for next time unless the manager is already saving or expanding.
        if (playlistExpandable && (!Audio290869_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistState();
        }
        if (trackTask != null) {
            trackTask.cancel(true);
            trackTask = null;
        }
        // Unbinding here means no service broadcasts or callbacks reach a stopped screen;
        // serviceBinding is reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
        // A real swatch colors the music controls container; -1 leaves its background as it is.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's title text color becomes the accent, with -1 falling back to the toolbar
        // theme.
        applyToolbarColor(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Refreshes the cache state of every track in the playlist
    final class PlaylistTrackTask extends AsyncTask {
        Audio290869 activity;

        @Override
        protected final Object doInBackground(Object[] voids) {
            boolean result = false;
            // Runs off the main thread and reads the activity's playlist and services directly;
            // without a playlist and a cache service there is nothing to sync.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When storage is not available, cacheFileStillExists stays false, so every entry
                // marked downloaded is cleared.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no track matches.
                    AudioItem current = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUrl = track.url;
                            boolean matchingTrack = track.isSameTrack(current);
                            if (activity.audioCacheService.contains(trackUrl)) {
                                CacheItem trackCacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A downloaded entry whose file is gone, or cannot be checked, is
                                // marked not downloaded and the row is redrawn.
                                if (trackCacheItem.isComplete) {
                                    boolean cacheFileStillExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            if (trackUrl != null && trackUrl.length() > 0) {
                                                File trackCacheFile = new File(activity.audioCacheService.getFilePath(trackUrl));
                                                cacheFileStillExists = trackCacheFile.exists();
                                            } else {
                                                cacheFileStillExists = false;
                                            }
                                        } else {
                                            cacheFileStillExists = false;
                                        }
                                    }
                                    if (!cacheFileStillExists) {
                                        activity.audioCacheService.setComplete(trackUrl, false);
                                        result = true;
                                    }
                                }
                                CacheItem.Status cacheStatus = trackCacheItem.status;
                                // Queued entries start downloading when auto-cache is on;
                                // otherwise a PLAYING or STREAMING status left on a track other
                                // than the current one is reset to STOPPED.
                                if (autoCacheEnabled && (cacheStatus == CacheItem.Status.QUEUED)) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(track.url, false, false);
                                    }
                                } else {
                                    if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                        if (!isCurrent || !matchingTrack) {
                                            activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STOPPED);
                                            result = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED when paused.
                            if (isCurrent && matchingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PLAYING);
                                        result = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.Status.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem track = activity.playlist.getItem(trackIndex);
                        if (track != null) {
                            String trackUrl = track.url;
                            boolean isCached = activity.audioCacheService.contains(trackUrl);
                            if (isCached) {
                                CacheItem trackCacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (trackCacheItem.isComplete) {
                                    boolean cacheFileStillExists = false;
                                    if (storageAvailable) {
                                        if (activity.audioCacheService != null) {
                                            if (trackUrl != null && trackUrl.length() > 0) {
                                                File trackCacheFile = new File(activity.audioCacheService.getFilePath(trackUrl));
                                                cacheFileStillExists = trackCacheFile.exists();
                                            } else {
                                                cacheFileStillExists = false;
                                            }
                                        } else {
                                            cacheFileStillExists = false;
                                        }
                                    }
                                    if (!cacheFileStillExists) {
                                        activity.audioCacheService.setComplete(trackUrl, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result reports whether any cache entry changed, which decides if the list
            // redraws.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changedResult) {
            boolean result = ((Boolean) changedResult).booleanValue();
            // A cancelled task skips the redraw, and an unchanged cache skips it too.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and has no
                // playlist or an equivalent one, so the new list may be handed to it.
                boolean serviceUsesPlaylist = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio290869_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat preferences override whatever the loaded file
                    // held.
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    if (audioService != null && playlist != null) {
                        // an unrelated playlist in the service is left untouched
                        boolean syncService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.validateState();
                            // An identical list needs nothing; an equivalent copy must find the
                            // service's current track in the new list, first by item, then by URL;
                            // an unrelated list turns syncing off.
                            if (!serviceList.isIdenticalTo(playlist)) {
                                if (serviceList.isSameAs(playlist)) {
                                    int currentTrack = serviceList.getCurrentIndex();
                                    // Example: the service list's index 3 no longer holds the
                                    // service's current item, so the item is looked up in the new
                                    // list; if found at 5, the new list's cursor becomes 5.
                                    if (currentTrack == -1 || !AudioItem.areSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                                        AudioItem currentTrackItem = audioService.getCurrentItem();
                                        currentTrack = -1;
                                        if (currentTrackItem != null) {
                                            currentTrack = playlist.indexOf(currentTrackItem);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUrl(currentTrackItem.url);
                                            }
                                        }

                                    }
                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                // The new list takes the service's player state so rows show
                                // playing or paused correctly.
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is saved again so the stored copy carries the
                    // reconciled index and modes.
                    savePlaylistState();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused session of this list resumes the time-label blinking.
                    if (audioService != null && hasCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }

                }
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist available, it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, but the manager has already saved the
                // result, so there is no save or control refresh; the refresh spinner stops here.
                boolean serviceUsesPlaylist = !((audioService == null) || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio290869_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    if (audioService != null && playlist != null) {
                        boolean syncService = true;
                        Playlist serviceList = audioService.getPlaylist();
                        if (serviceList != null) {
                            Playlist.validateState();
                            if (!serviceList.isIdenticalTo(playlist)) {
                                if (serviceList.isSameAs(playlist)) {
                                    int currentTrack = serviceList.getCurrentIndex();
                                    if ((currentTrack == -1) || !(AudioItem.areSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem()))) {
                                        AudioItem currentTrackItem = audioService.getCurrentItem();
                                        currentTrack = -1;
                                        if (currentTrackItem != null) {
                                            currentTrack = playlist.indexOf(currentTrackItem);
                                            if (currentTrack == -1) {
                                                currentTrack = playlist.indexOfUrl(currentTrackItem.url);
                                            }
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrack)) {
                                        playlist.setCurrentIndex(currentTrack);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }
                            if (syncService) {
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    updateList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
            } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290869.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // The status text must be a PlaylistStatus name, since valueOf throws
                    // otherwise; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another audio screen's playback does not change these controls.
            if (hasCurrentPlaylist()) {
                if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.STATE");
                    intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold an AudioService.State name.
                    AudioService.State state = AudioService.State.valueOf(stringState);
                    switch (state) {
                        // Stopped resets the bar, time and buttons, stops blinking with the label
                        // left visible, and blanks the title unless it already shows no_track.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(Audio290869.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        case Preparing: {
                            // Preparing shows the new track's title and the pause button before
                            // playback starts, and resets the time to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                // A paused track blinks its time label until another state stops
                                // the blinker.
                                blinker.start();
                            }
                            break;
                        }

                        case Playing: {
                            // updatePlayerControls reads the new duration and restarts the
                            // progress loop for the playing track.
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    // Every state change redraws the rows so their play, pause or stop markers
                    // follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.POSITION_CHANGED".equals(action)) {
                    // Seek position updates move the bar and label only once a seek bar has been
                    // cached.
                    if (seekBar != null) {
                        int newPosition = intent.getIntExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(newPosition));
                    }
                } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows no_track; a real text arriving while the
                    // service is stopped is blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio290869.this.getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(Audio290869.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.ERROR_MESSAGE");
                    // A service error message replaces the track title; a missing message leaves
                    // the title as it is.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
