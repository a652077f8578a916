/*
 * Shows one fixed audio playlist as a scrolling list with a bottom control strip, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Audio290868_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver
 * handles. Service broadcasts update the seek bar, buttons and title only while the service plays
 * a list that isSameAs this screen's list. Shuffle and repeat modes persist in shared preferences
 * and are pushed into both the local and the service playlist. onStart binds both services and
 * registers three receivers, and onStop undoes each of those steps.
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

public class Audio290868 extends MivorioActivity implements View.OnClickListener,AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackContextMenuListener
{
    /**
     * Keys for the saved-instance Bundle written in onSaveInstanceState and read back in onCreate;
     * the STATE_TRACK_INFO_* keys are also used for the preferences written by saveTrackInfo.
     * Renaming a key string orphans values saved under the old name.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * PLAYLIST_FILENAME is sent to the playlist manager on every load, save and expand request.
     * CACHE_INDEX_FILENAME is what the cache service loads as soon as it connects, before the sync
     * task reads any entries.
     */
    private static final String PLAYLIST_FILENAME = "Audio290868_playlist.json";
    private static final String CACHE_INDEX_FILENAME = "Audio290868_cache.dat";

    /**
     * Name of the SharedPreferences file holding the persisted shuffle and repeat modes under
     * PLAYLIST_MODE and REPEAT_MODE. Both are stored as enum names and parsed back with valueOf,
     * so renaming an enum constant makes an older stored value throw when read.
     */
    private static final String PREFS = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    private static boolean firstLaunch = true;
    /**
     * Static, so one resolver is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentResolver parentReachability = new MivorioActivity.ParentResolver();

    /**
     * -1 means not yet resolved; onCreate resolves it once. It is passed to
     * ThemeResolver.getAppName to build the share text when no track text is available.
     */
    int defaultThemeId = -1;
    /**
     * applyThemeColors overwrites accentColor and tintColor. Accent colours the transport buttons
     * and time labels and marks an active shuffle or repeat mode; tint is the colour of inactive
     * shuffle and repeat indicators.
     */
    private int accentColor = -536870913, tintColor = -536870913, toolbarColor;
    /**
     * Remember which media kind (1 ringtone, 2 notification, 3 alarm) and which playlist position
     * a permission request belongs to, across the confirm dialog, the system settings screen and
     * the permission callback. -1 means nothing is pending, and each path that ends a request
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string when the service stops.
     */
    private String statusText;

    private PlaylistManagerReceiver playlistReceiver;
    private PlayMode playMode = PlayMode.STREAM;
    private Toast toast = null;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy, so most callers
     * test it for null because binding is asynchronous. serviceBound becomes true when the
     * connection arrives; serviceBindRequested is set as soon as bindService is called, which
     * stops onStart from binding twice and lets onStop unbind even before the callback has run.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * True once the cache service has connected; onStart binds only while it is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Started when the cache service connects with a playlist present, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These flags decide which context-menu entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on a selection; shareActionEnabled decides whether the toolbar
     * share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * True while the track-info dialog (id 2) is open. Its OK button and cancel both clear it, and
     * it is saved in the bundle so that onCreate can force a fresh playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown in the track-info dialog. showTrackInfo sets artist, album and year to empty
     * strings, so those rows stay hidden unless values are restored from the bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showDialog(3),
     * onPrepareDialog reads it to pick a retrieval task, and it is saved as a parcelable so a
     * rotation mid-fetch restarts the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info retrieval task. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager: loaded in onCreate, re-expanded or reloaded in onRestart, and
     * saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are ready;
     * refreshList and onServiceConnected each clear it after acting.
     */
    private boolean pendingRestore;
    /**
     * Compared with a track URL by isDifferentHtml, and saved and restored through the bundle. It
     * is volatile, so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Flipped on every Blinker tick so that the current-time label alternates between visible and
     * invisible while this list is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created during construction, on the thread that creates the activity, so runnables posted to
     * it run on the UI thread; showTrackInfo and the asset-open failure path post their dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * The list this screen shows. Manager broadcasts can replace it, and onServiceConnected swaps
     * in the service's own instance when both are the same list, so the two then share one object
     * and its current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist.PlaylistFile playlistLoader;

    private boolean retainingInstance;
    /**
     * The refresh action item, or null before the menu exists or when the refresh action was
     * removed. progressPending records a request to show the spinner that arrived before the item
     * existed; it is saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists and saved
     * in the bundle.
     */
    private boolean needRefreshAction;
    private int displayRotation = -1;

    /**
     * View references that are looked up lazily: code calls findViewById when one is null. onStop
     * and playTrack null trackTitleView, and onStop nulls seekBar, so that the next use fetches
     * them again.
     */
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * Only user drags act: when the service plays this list, the drag seeks to the chosen
     * millisecond, and the time label follows the thumb either way. setProgress calls from
     * progressUpdater and the receivers arrive with fromUser false and are ignored, so they never
     * feed back into a seek.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
        {
            if ( fromUser && audioService != null )
            {
                if ( isPlayingCurrentPlaylist() ) audioService.seekTo( progress );
                setCurrentTimeText( TimeFormatter.formatTime( progress ) );
            }
        }

        @Override
        public void onStartTrackingTouch( SeekBar seekBar ) { }

        @Override
        public void onStopTrackingTouch( SeekBar seekBar ) { }
    };

    /**
     * Reconciles this screen with the audio service on each connection: it stores the service,
     * refreshes the seek bar, restarts the blink if paused, merges playlists and redraws the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            // The binder is expected to be a ServiceBinder whose serviceReference holds an AudioService.
            // Any other binder fails the cast.
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceReference.get();
            // Set before updateSeekBar so that the seek bar immediately reflects the service's
            // current track, duration and position.
            serviceBound = true;

            updateSeekBar();

            // A service that is paused on this list resumes the blinking time label, as the Paused
            // broadcast would.
            if ( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused )
            {
                if ( blinker != null ) blinker.start();
            }

            // When the service holds a non-empty list that isSameAs this one, its instance is
            // adopted so that both sides share the current index and the adapter shows it. When
            // the service has no list or an empty one, it receives this one. A non-empty,
            // different list in the service is left in place.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // Before anything is played, the service's start position is reset to 0
                        // and its autoplay is turned off.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    // The service had nothing to play, so it takes this screen's list with the
                    // same reset start position and autoplay off.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( false );
                }

                // A restore that was waiting for the service now plays the first track, and is
                // cleared so that it runs only once.
                if ( pendingRestore )
                {
                    playTrack( 0 );
                    pendingRestore = false;
                }
            }

            // The indicators are redrawn from the persisted modes, because those are what
            // loadShuffleMode and loadRepeatMode report.
            updateShuffleIndicator( loadShuffleMode() );
            updateRepeatIndicator( loadRepeatMode() );
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected( ComponentName name ) { serviceBound = false; }
    };

    /**
     * On connection, loads the cache index and then starts a background pass that checks the cache
     * entries against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName name, IBinder binder )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceReference.get();
            cacheBound = true;

            // Loaded before CacheSyncTask starts, because the task reads entries through contains
            // and getItem.
            cacheService.loadCache( CACHE_INDEX_FILENAME );

            // With a playlist to check, the cache entries are brought in line with it.
            if ( playlist != null )
            {
                // doInBackground and onPostExecute read everything through the activity field, so
                // it must be set before execute.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio290868.this;
                cacheSyncTask.execute();
            }
        }

        // Only the flags are cleared on disconnection; cacheService keeps its reference, so later
        // calls still go through it.
        @Override
        public final void onServiceDisconnected( ComponentName name )
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each run flips the current-time label's visibility. blinker.start is called when this list
     * pauses, and blinker.stop is called on prepare, play and stop, each followed by forcing the
     * label visible so that it never stays hidden.
     */
    private Blinker blinker = new Blinker( new Runnable()
    {
        @Override
        public final void run()
        {
            // The label may not have been looked up yet; setCurrentTimeText does that lazily.
            if ( currentTimeView == null ) return;
            if ( blinkOn )
                currentTimeView.setVisibility( View.VISIBLE );
            else
                currentTimeView.setVisibility( View.INVISIBLE );

            blinkOn = !blinkOn;
        }
    } );

    /**
     * Refreshes the seek bar and time label once a second while the service plays. It reposts
     * itself only while isPlaying is true, so the loop ends on pause or stop, and updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService == null ) return;
            if ( seekBar != null )
            {
                int ms = audioService.getCurrentPosition();
                // getCurrentPosition returns -1 when there is no position. The bar then gets -1
                // and the label shows "0:00" instead of a formatted time.
                if ( ms != -1 )
                {
                    seekBar.setProgress( ms );

                    setCurrentTimeText( TimeFormatter.formatTime( ms ) );
                }
                else
                {
                    seekBar.setProgress( ms );

                    setCurrentTimeText( "0:00" );
                }

                // The next tick is scheduled on the seek bar itself, which ties it to that view's
                // message queue.
                if ( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with the persisted modes, NOT_LOADED starts an expansion, and an expansion error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before the playlist field is replaced. It is true when the service has
                // no list or its list isSameAs the old one, so only a service following this
                // screen is moved to the new list.
                boolean serviceUsesPlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesPlaylist = servicePlaylist == null || servicePlaylist.isSameAs( playlist );
                }

                // The persisted modes overwrite whatever the loaded file carried, so the user's
                // last choice wins.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands its result over through a static getter, not through the
                // intent.
                Playlist loadedPlaylist = Audio290868_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Callers assign the field first, so newPlaylist and playlist are the same
                    // object inside syncServicePlaylist. That call carries the service's current
                    // index and player state into the new list before it is handed over.
                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // The loaded list is written back with the current modes applied.
                    savePlaylist();

                    if ( serviceUsesPlaylist )
                    {
                        // When serviceUsesPlaylist is true, audioService is non-null, because it can
                        // only be set inside the audioService != null branch above.
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    // Done after the service has been switched, so the bar reads the service's
                    // state for the new list.
                    updateSeekBar();
                    if ( audioService != null )
                    {
                        if ( isPlayingCurrentPlaylist() )
                        {
                            if ( audioService.getState() == AudioService.State.Paused )
                            {
                                if ( blinker != null ) blinker.start();
                            }
                        }
                    }
                }
            }
            else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist could be used, so it is rebuilt from the resource arrays; the
                // manager answers with PLAYLIST_EXPANDED or with an ERROR broadcast.
                expandPlaylist();
            }
            else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same installation steps as LOADED, but without savePlaylist, because
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is then hidden.
                boolean serviceUsesPlaylist = false;
                if ( audioService != null )
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    serviceUsesPlaylist = servicePlaylist == null || servicePlaylist.isSameAs( playlist );
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio290868_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist( playlist );

                    refreshList();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );

                    // The same rule as for LOADED applies: serviceUsesPlaylist can only be true
                    // inside the audioService != null branch above, so audioService is non-null
                    // here.
                    if ( serviceUsesPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }

                // Ends the progress shown since expandPlaylist, whether or not a playlist came
                // back.
                hideRefreshMenu();
            }
            else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {

            }
            else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The status extra must hold a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING acts, by
                // hiding the spinner.
                String value = intent.getStringExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.STATUS" );
                if ( value != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( value );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into screen updates: state changes drive the buttons,
     * blink and seek bar, and position, now-playing and error broadcasts drive the bar and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays a list that isSameAs this one,
            // so playback of another list never moves this screen's controls.
            if ( isPlayingCurrentPlaylist() )
            {
                if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED".equals( action ) )
                {
                    // The state extra must be the name of an AudioService.State constant, because
                    // valueOf throws for null or for an unknown name.
                    String state = intent.getStringExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.STATE" );
                    intent.getIntExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0 );
                    switch ( AudioService.State.valueOf( state ) )
                    {
                        // A new track is starting: the title comes from the service, pause is
                        // shown, the blink stops with the label forced visible, and the bar and
                        // label go back to zero.
                        case Preparing:
                            if ( audioService != null )
                            {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }

                            updatePlayPauseButtons( true );

                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            if ( seekBar != null ) seekBar.setProgress( 0 );
                            setCurrentTimeText( "0:00" );

                            break;
                        // updateSeekBar sets the duration and position and starts the
                        // once-a-second progress loop.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons( true );

                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            break;
                        // Pause swaps the buttons back and starts the blinking time label.
                        case Paused:
                            updatePlayPauseButtons( false );

                            if ( blinker != null ) blinker.start();

                            break;
                        // seekBar may have been nulled by onStop, so it is looked up again before
                        // being reset to 0.
                        case Stopped:
                            if ( seekBar == null )
                            {
                                seekBar = findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null ) seekBar.setProgress( 0 );

                            setCurrentTimeText( "0:00" );

                            updatePlayPauseButtons( false );

                            if ( blinker != null && currentTimeView != null )
                            {
                                blinker.stop();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            // The title is cleared unless it currently shows the no_track text,
                            // which is kept; a null statusText leaves the title unchanged.
                            if ( statusText != null )
                            {
                                if ( !statusText.equals( getString( R.string.no_track ) ) )
                                {
                                    setTrackTitle( "" );
                                }
                            }

                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after any state change so that each row reflects the new
                    // player state; recyclerView is assumed to exist by then.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    // The extra carries the position in milliseconds and defaults to 0 when
                    // absent.
                    if ( seekBar != null )
                    {
                        int seekPos = intent.getIntExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.SEEK_POSITION", 0 );

                        seekBar.setProgress( seekPos );

                        setCurrentTimeText( TimeFormatter.formatTime( seekPos ) );
                    }
                }
                else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    // An empty or missing text becomes the no_track string. When the service is
                    // stopped and the title shows anything else, the new text is blanked instead:
                    // with statusText "Track A" and the state Stopped, the title becomes "".
                    String text = intent.getStringExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.NOW_PLAYING_TEXT" );
                    if ( text == null || text.length() == 0 )
                    {
                        text = getString( R.string.no_track );
                    }
                    else
                    {
                        if ( audioService != null
                                && audioService.getState() == AudioService.State.Stopped )
                        {
                            if ( statusText != null )
                            {
                                if ( !statusText.equals( getString( R.string.no_track ) ) )
                                {
                                    text = "";
                                }
                            }
                        }
                    }
                    setTrackTitle( text );
                }
                else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.TRACK_CHANGED".equals( action ) )
                {
                }
                else if ( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.ERROR".equals( action ) )
                {
                    // A missing message leaves the current title in place.
                    String msg = intent.getStringExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.ERROR_MESSAGE" );

                    if ( msg != null ) setTrackTitle( msg );
                }
            }
        }
    }

    /**
     * Colours the control strip. A color of -1 asks for the toolbar theme's text colour as accent;
     * without a toolbar_theme attribute the accent keeps its previous value. The tint is the
     * theme's secondary text colour derived from the accent, or the accent itself when there is no
     * toolbar theme.
     */
    private void applyThemeColors( int color )
    {
        if ( color == -1 )
        {
            int toolbarTheme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            accentColor = color;
        }

        // Tint starts equal to the accent, so without a toolbar theme the inactive shuffle and
        // repeat indicators match the other controls.
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            tintColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ), accentColor );
        }

        // Play, pause, prev, next, the title and both time labels take the accent. Each view is
        // optional because the control strip comes from a ViewStub.
        ImageView imageView = findViewById( R.id.play );
        if ( imageView != null ) imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        imageView = findViewById( R.id.pause );
        if ( imageView != null ) imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        TextView textView = findViewById( R.id.track_title );
        if ( textView != null ) textView.setTextColor( accentColor );

        textView = findViewById( R.id.time_current );
        if ( textView != null ) textView.setTextColor( accentColor );

        imageView = findViewById( R.id.prev );
        if ( imageView != null ) imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        imageView = findViewById( R.id.next );
        if ( imageView != null ) imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );

        // Shuffle and repeat take the tint here; updateShuffleIndicator and updateRepeatIndicator
        // recolour them with the accent when their mode is active.
        imageView = findViewById( R.id.indicator_shuffle );
        if ( imageView != null ) imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

        imageView = findViewById( R.id.indicator_repeat );
        if ( imageView != null ) imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );

        textView = findViewById( R.id.time_total );
        if ( textView != null ) textView.setTextColor( accentColor );
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) the write-settings permission is granted at install
     * time, so the check returns true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    /**
     * Either acts at once, when storage permission is already granted, or starts a request whose
     * answer arrives in onRequestPermissionsResult. The pending values are stored first because
     * the dialog callbacks and that callback read them rather than the arguments.
     */
    private void requestStoragePermission( int requestCode, int position )
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // Check permission
        if ( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first, and only OK goes on to the system prompt.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        // showConfirmDialog gives both buttons the same listener, so the button is
                        // told apart by which.
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Audio290868.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                } );
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly with the caller's
                // request code.
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // The permission is already granted. Codes map 1 to ringtone, 2 to notification and 3
            // to alarm: with requestCode 2 and position 5, setAsMedia(5, TYPE_NOTIFICATION) runs
            // and the pending pair is then reset.
            switch ( requestCode )
            {
                case 1: setAsMedia( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2: setAsMedia( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3: setAsMedia( pendingPosition, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system settings screen for this
     * package, and onActivityResult picks the flow up again with the stored pending values.
     */
    private void requestWriteSettingsPermission( int requestCode, int position )
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the write-settings page for this package. Request code 50
                                // is the one onActivityResult checks for.
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;

                    }
                }
        );
    }

    /**
     * SHUFFLE keeps the current drawable and colours it with the accent. SEQUENTIAL and any other
     * value reset the shuffle icon and use the tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode )
    {
        ImageButton imageButton = findViewById( R.id.indicator_shuffle );
        if ( imageButton != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    imageButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    imageButton.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and unknown values use the plain icon with
     * the tint, and ALL_TRACKS uses the plain icon with the accent.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode )
    {
        ImageView imageView = findViewById( R.id.indicator_repeat );
        if ( imageView != null )
        {
            switch ( mode )
            {
                case OFF:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
                    // This second setColorFilter replaces the one set just above, so ALL_TRACKS
                    // ends up with the accent colour in SRC_IN mode.
                    imageView.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
                    break;

                default:
                    imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    imageView.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
                    break;
            }
        }
    }

    /**
     * Preferences take precedence, and a missing key reads as SEQUENTIAL. valueOf throws for a
     * stored name that is not a ShuffleMode constant and never returns null, so the fallback chain
     * below runs only if getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences settings = getSharedPreferences( PREFS, MODE_PRIVATE );
        if ( settings != null ) mode = Playlist.ShuffleMode.valueOf( settings.getString( PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name() ) );

        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as loadShuffleMode: the stored REPEAT_MODE name, defaulting to OFF, with the
     * playlist, then the service, then OFF as fallbacks when there are no preferences.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        final SharedPreferences settings = getSharedPreferences( PREFS, MODE_PRIVATE );
        if ( settings != null ) mode = Playlist.RepeatMode.valueOf( settings.getString( REPEAT_MODE,
                Playlist.RepeatMode.OFF.name() ) );

        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the indicator,
     * persists the mode and optionally shows a toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String text )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list at once; turning it off only records the
            // mode, and nothing here restores the original order.
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE )
            {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports a different order than the local list.
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( mode );

        // commit writes synchronously, so the next loadShuffleMode, for example from
        // onPrepareOptionsMenu, sees the new value.
        final SharedPreferences settings = getSharedPreferences( PREFS, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( PLAYLIST_MODE, mode.name() );
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast; indicator taps pass a message.
        if ( text != null && text.length() > 0 ) showToast( text );
    }

    /**
     * The service gets the mode through setRepeatMode, while the local list only has its field
     * set. The mode is then persisted, so loadRepeatMode returns it from now on.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String text )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator( mode );

        final SharedPreferences settings = getSharedPreferences( PREFS, MODE_PRIVATE );
        if ( settings != null )
        {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null )
            {
                editor.putString( REPEAT_MODE, mode.name() );
                editor.commit();
            }
        }

        if ( text != null && text.length() > 0 ) showToast( text );
    }

    /**
     * Reuses one Toast, so a quick series of mode changes replaces the text of the toast already
     * showing. Empty or null messages are dropped.
     */
    private void showToast( String msg )
    {
        if ( msg == null || msg.length() == 0 ) return;
        if ( toast == null )
        {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
        }
        if ( toast != null )
        {
            toast.setText( msg );
            toast.show();
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILENAME, accepting a saved copy no older than
     * maxAgeMillis; 0 accepts none. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.LOAD",
                null, this, Audio290868_PlaylistManager.class );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    }

    /**
     * Builds share text as the title followed by a bracketed list of the non-empty artist, album
     * and year, then the URL when it is shareable, all wrapped in the listening_to format.
     */
    private String buildNowPlayingText( AudioItem info )
    {
        String text = "";
        if ( info != null )
        {
            String title = info.title;
            if ( title != null && title.length() > 0 )
            {
                text = title;

                String artist = info.artist;
                String album = info.album;
                String year = info.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only non-empty parts appear, separated by ", ": title "T" with artist "A" and
                // year "Y" gives "T (A, Y)"; album "B" and year "Y" without an artist gives "T (B,
                // Y)"; with none of them there are no brackets.
                if ( hasArtist || hasAlbum || hasYear )
                {
                    text += " (";
                    if ( hasArtist )
                    {
                        text += artist;
                        if ( hasAlbum ) text += ", " + album;
                        if ( hasYear ) text += ", " + year;
                    }
                    else if ( hasAlbum )
                    {
                        text += album;
                        if ( hasYear ) text += ", " + year;
                    }
                    else if ( hasYear )
                    {
                        text += year;
                    }
                    text += ")";
                }

                if ( info.isShareableUrl() )
                {
                    if ( text.length() > 0 ) text += " ";
                    text += info.url;
                }
            }
            else
            {
                // An item without a title falls back to its URL alone; if that is empty too, the
                // text stays "".
                String uriString = info.url;
                if ( uriString != null && uriString.length() > 0 )
                    text = info.url;
            }
        }
        // A null item or an empty text still goes through listening_to, with "" as the argument.
        return getString( R.string.listening_to, text );
    }

    /**
     * Replaces the refresh item with the progress layout. If the menu has not been created yet,
     * the request is only recorded, and onCreateOptionsMenu applies it when the item appears.
     */
    private void showRefreshMenu()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            progressPending = false;
        }
        else
        {
            // apply once the menu item exists
            progressPending = true;
        }
    }

    /**
     * Restores the normal refresh item and drops any recorded request, so a later menu creation
     * does not show the spinner again.
     */
    private void hideRefreshMenu()
    {
        if ( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
        }
        progressPending = false;
    }

    /**
     * The intent carries only the file name, so the list to save is handed over through the
     * manager's static slot, and that must happen before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.SAVE",
                null, this, Audio290868_PlaylistManager.class );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        Audio290868_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * Has the manager rebuild the playlist from resource arrays. A playlist shell with its id and
     * modes goes into the manager's static slot, and the intent carries the resource ids of the
     * file, title, description and type arrays. The result arrives as PLAYLIST_EXPANDED, or as
     * ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio290868_PlaylistManager.class );
        // The shell carries the same id, load type and owner class as the playlist built directly
        // in onCreate, with the persisted modes.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
        playlistExpander.id = "Audio290868/playlist_773798_647135_290868";
        playlistExpander.loadType = Playlist.LoadType.AUTOMATIC;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Audio290868_PlaylistManager.setCurrentPlaylist( newPlaylist );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio290868_track_files );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio290868_track_titles );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio290868_track_descriptions );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio290868_track_types );
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME );
        // Asks the manager to save the expanded list, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        // The spinner stays up until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshMenu();
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track position
     * and player state when the service already holds a list.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no list in the service, the new list is handed over directly with no index or
            // state carried over.
            if ( servicePlaylist != null )
            {
                Playlist.validateState();

                // Callers assign the playlist field before calling, so this compares the service's
                // list with newPlaylist itself; when they are identical, only the player state is
                // copied.
                if ( !servicePlaylist.isIdenticalTo( playlist ) )
                {
                    // A service list that is not the same playlist is left untouched, and the
                    // method returns without handing anything over.
                    if ( !servicePlaylist.isSameAs( newPlaylist ) ) return;

                    /* Set the new playlist index if necessary */
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while it points at the track the
                    // service reports as current. Otherwise the current item is searched for in
                    // the new list, first with indexOf and then by URL.
                    if ( index == -1
                            || !AudioItem.areSameTrack( servicePlaylist.getItem( index ), audioService.getCurrentItem() )
                            )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            // For example, if the service plays track X but its index is -1, and X
                            // sits at 7 in the new list, the index becomes 7.
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOfUrl( currentItem.url );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // -1, or a position beyond the new list, leaves the new list's index
                    // unchanged.
                    if ( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }

                // Copied so that the new list reports the same player state as the one it
                // replaces.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the current playlist, restores the saved scroll row and runs any pending restore.
     */
    private void refreshList()
    {
        if ( recyclerView != null )
        {
            // The first call creates the adapter with this activity as both the selection and the
            // context-menu listener; later calls only swap the list, which keeps the scroll state.
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new AudioListAdapter( this, this, this,
                    playlist, R.layout.audio_list_row_audio290868 ) );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null ) adapter.setPlaylist( playlist );
            }

            // Reads the row saved by saveListPosition from this activity's own preferences, which
            // are separate from PREFS.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                int listIndex = prefs.getInt( "listIndex", 0 );
                if ( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
            }

            if ( pendingRestore && playlist != null && audioService != null )
            {
                boolean serviceIsPlayingList = playlist.isSameAs( audioService.getPlaylist() );

                // The restore starts the first track only when the service is stopped, or paused
                // on a different list; a service playing, or paused on this list, is left alone.
                if ( audioService.isStopped() || ( audioService.isPaused() && !serviceIsPlayingList ) ) playTrack( 0 );

                pendingRestore = false;
            }
        }
    }

    /**
     * Plays the playlist entry at position through the service, binding first if needed.
     */
    private void playTrack( int position )
    {
        // The local index moves before the item lookup, so a position whose item is missing still
        // changes the current index even though nothing starts.
        if ( playlist != null ) playlist.setCurrentIndex( position );

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem info = null;

        if ( adapter != null ) info = adapter.getItem( position );
        if ( info == null ) return;

        if ( audioService != null )
        {
            // The service gets this list with its start position reset and autoplay off, and then
            // receives the play action for the given index.
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );

            Intent intent = new Intent( audioService.getPlayAction(),
                    null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TRACK_INDEX", position );

            startService( intent );

            // Nulled so that updateSeekBar, which sets the title only when this view is null,
            // fetches the new now-playing text from the service.
            trackTitleView = null;
            // When not bound, the same intent is used to bind; onServiceConnected then refreshes
            // the seek bar instead of the call below.
            if ( !serviceBound )
            {
                serviceBindRequested = true;
                bindService( intent, playerConnection, BIND_AUTO_CREATE );
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound, after checking
     * storage, the position, the track type and, for ringtones, the phone radio. Each refusal
     * shows a long toast naming the media kind.
     */
    private void setAsMedia( int position, int ringtoneType )
    {
        // External storage must be mounted; any other state stops the operation before the
        // playlist is consulted.
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
            return;
        }

        if ( playlist != null )
        {
            AudioItem info = null;
            if ( playlist.isValidIndex( position ) ) info = playlist.getItem( position );
            if ( info != null )
            {
                // Live streams cannot become a media sound.
                if ( info.trackType.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                            getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                }
                else if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                {
                    // The ringtone can't be set on a device without a telephone
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                }
                else
                {
                    // The service receives the item, the playlist's asset folder and the
                    // RingtoneManager type, and reports back through the broadcasts
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.AUDIO_ITEM", info );
                    intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder );
                    intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in error toasts.
     */
    private String getRingtoneTypeName( int type )
    {
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString( R.string.ringtone );
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString( R.string.notification_sound );
            case RingtoneManager.TYPE_ALARM:
                return getString( R.string.alarm_sound );
        }
        // Any other type throws; the callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        throw new IllegalArgumentException( "Invalid type: " + type );
    }

    /**
     * The gate for nearly every service-driven update: the receivers, the seek listener, the seek
     * bar and prev/next all check it first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean result = false;
        if ( audioService != null && playlist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // result decides whether the service is playing this list. It is false whenever
            // either side is missing.
            result = playlist.isSameAs( servicePlaylist );
        }
        return result;
    }

    /**
     * The checks short-circuit, so getFilePath is called only with a bound cache service and a
     * non-empty URL. The result is true only when the cached file exists on disk.
     */
    private boolean isCachedFileAvailable( String uriString )
    {
        return cacheService != null
                && uriString != null
                && uriString.length() > 0
                && new File( cacheService.getFilePath( uriString ) ).exists();
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying and the service plays this
     * list. If the service is playing another list, play is shown.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        boolean playingThis = isPlaying && isPlayingCurrentPlaylist();

        if ( playButton == null )
            playButton = findViewById( R.id.play );
        if (playButton != null)
        {
            if ( playingThis )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            if ( playingThis )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Re-reads the seek bar and syncs it with the service. It is enabled only while the service
     * plays this list; it then gets the duration, position, time labels and listener, and starts
     * the progress loop if playing.
     */
    private void updateSeekBar()
    {
        // Fetched on every call because onStop nulls the field and the view may be new after
        // recreation.
        seekBar = findViewById( R.id.seekbar );
        if ( seekBar != null  )
        {
            if ( audioService != null && isPlayingCurrentPlaylist() )
            {
                seekBar.setEnabled( true );

                if ( audioService.isTrackLoaded() )
                {
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // the current maximum.
                    seekBar.setMax( audioService.getDuration() );

                    // The title is refreshed only when its view reference was cleared, as
                    // playTrack and onStop do.
                    if ( trackTitleView == null ) setTrackTitle( audioService.getNowPlayingText() );

                    int seekPos = audioService.getCurrentPosition();
                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress( seekPos );
                        setCurrentTimeText( TimeFormatter.formatTime( seekPos ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }

                    int dur = audioService.getDuration();
                    if ( dur != -1 )
                        setTotalTimeText( TimeFormatter.formatTime( dur ) );
                    else
                        setTotalTimeText( "0:00" );

                    // Starts the once-a-second refresh; progressUpdater stops itself when playback
                    // ends.
                    if ( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // Establish listener for seekbar changes
                seekBar.setOnSeekBarChangeListener( seekListener );

                // Runs for any service on this list, loaded track or not, so the buttons always
                // match isPlaying.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                // A service on another list, or no service, leaves the bar visible but disabled.
                seekBar.setEnabled( false );
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it still reaches the bundle
     * and the Stopped checks.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if ( trackTitleView == null ) trackTitleView = findViewById( R.id.track_title );
        if ( trackTitleView != null ) trackTitleView.setText( title );
    }

    /**
     * Both time setters look their view up lazily and do nothing when the control strip lacks it.
     */
    private void setCurrentTimeText( String timeString )
    {
        if ( currentTimeView == null ) currentTimeView = findViewById( R.id.time_current );
        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeString );
        }
    }

    private void setTotalTimeText( String timeString )
    {
        if ( totalTimeView == null ) totalTimeView = findViewById( R.id.time_total );
        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeString );
        }
    }

    /* Reports whether the device has a phone radio. */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true; // assume a phone if the service is unavailable
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephonyManager != null )
        {
            // PHONE_TYPE_NONE means there is no radio, which hides the ringtone entry in the
            // context menu and makes setAsMedia refuse ringtones.
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, into
     * this activity's preferences; called from onPause and before a refresh.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            // -1 means no row is fully visible, and it is stored as 0 so that the restore scrolls
            // to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == -1 ) listIndex = 0;
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", listIndex );

                    if ( playlist != null )
                    {
                        // playlist.playerState must be non-null here, because name() is called on
                        // it.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, so callers switch on which; back or a touch outside goes to
     * cancelListener.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener buttonListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, buttonListener )
                .setNegativeButton( android.R.string.cancel, buttonListener )
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    /**
     * Receives a retrieval result and shows the track-info dialog; status null means the asset
     * could not be opened.
     */
    void showTrackInfo( final AudioItem info, final Failure status )
    {
        // The task has finished, so its references are dropped straight away, before the dialog
        // work that is posted below.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Posted through handler so that the dialog calls run on the UI thread, whichever thread
        // called this.
        if ( handler != null ) handler.post( new Runnable()
        {
            @Override
            public final void run()
            {
                // The progress dialog is removed rather than dismissed, so the next showDialog(3)
                // runs onCreateDialog and onPrepareDialog afresh.
                removeDialog( 3 ); // getting track info

                // A null status, which comes from a failed asset open, or Failure.empty() gives the
                // plain title with no stream block. Otherwise the stream's song title is added
                // after a blank line, and status lines follow.
                if ( status == null || status == Failure.empty() )
                {
                    trackInfoTitle = info.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // Sections are separated with the platform's line separator.
                    String newLine = System.getProperty("line.separator");

                    if ( status.getSongTitle().length() > 0 )
                        trackInfoTitle = info.title +
                                newLine + newLine +
                                status.getSongTitle();
                    else
                        trackInfoTitle = info.title;

                    // Builds five lines: online or offline by streamStatus (any nonzero value
                    // reads as online), then current and unique listeners, peak listeners, maximum
                    // listeners and bitrate, each through its format string.
                    trackInfoShoutcast = ( (status.streamStatus != 0) ?
                            getString( R.string.metadata_status_online ) :
                            getString( R.string.metadata_status_offline ) ) +
                                    newLine +
                                    getString( R.string.metadata_current_listeners,
                                    status.currentListeners, status.uniqueListeners ) +
                                    newLine +
                                    getString( R.string.metadata_peak_listeners,
                                    status.peakListeners ) +
                                    newLine +
                                    getString( R.string.metadata_max_listeners,
                                    status.maxListeners ) +
                                    newLine +
                                    getString( R.string.metadata_bitrate,
                                    status.bitrate );

                }
                // Artist, album and year are always empty here, so onPrepareDialog hides those
                // rows; the description comes from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = info.description;
                // The scroll resets to the top for each newly fetched result; only restoration
                // after recreation keeps a saved offset.
                trackInfoScrollY = 0;
                // The flag is set before showDialog because onPrepareDialog fills the view only
                // while it is true.
                showingTrackInfo = true;
                showDialog( 2 ); // track info

                isDifferentHtml( info.url );
            }
        } );
    }

    /* Used by the track-info callbacks (Audio290868_TrackInfo*). */
    void removeTracksInfoDialog()
    {
        removeDialog( 2 ); // track info
    }

    /* Keeps the track-info texts in this screen's preferences. */
    void saveTrackInfo()
    {
        getPreferences( MODE_PRIVATE ).edit()
                .putString( STATE_TRACK_INFO_TITLE, trackInfoTitle )
                .putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist )
                .putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum )
                .putString( STATE_TRACK_INFO_YEAR, trackInfoYear )
                .putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast )
                .putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription )
                .commit();
    }

    /**
     * Writes the showing flag to this activity's own preferences, committing synchronously.
     */
    void storeShowingTrackInfo()
    {
        getPreferences( MODE_PRIVATE ).edit().putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo ).commit();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL counts as different.
     */
    private boolean isDifferentHtml( String uriString )
    {
        return uriString != null && !uriString.equals( lastBadHtml );
    }

    /**
     * Always returns "audio_event": "Audio" lower-cased with "_event" appended.
     */
    private static String getAnalyticsEventName()
    {
        String activityTypeName = "Audio";
        return activityTypeName.toLowerCase() + "_event";
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh actions according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // Share is forced to always show as an icon when enabled; otherwise it is removed.
        if ( shareActionEnabled )
        {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            menu.removeItem( R.id.share );
        }

        // The refresh item is captured so that showRefreshMenu can attach the spinner; a request
        // that arrived earlier is applied now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( progressPending )
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus from the persisted modes each
     * time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem item = menu.findItem( R.id.shuffle_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int id = R.id.shuffle_mode_off;
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                if ( mode == Playlist.ShuffleMode.SEQUENTIAL )
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                item = subMenu.findItem( id );
                if ( item != null ) item.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if ( subMenu != null )
            {
                Playlist.RepeatMode mode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                // An unrecognised repeat mode checks off.
                switch ( mode )
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem( id );
                if ( item != null ) item.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Options-menu actions: go-to-current only toasts, refresh re-expands, share builds text, stop
     * goes to the service, and the submenus change modes.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:

                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();

                handled = true;

                return handled;

            // The visible row is saved first, so refreshList scrolls back to it once the expanded
            // list arrives.
            case R.id.refresh:

                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;

                return handled;

            // Share text is chosen in priority order: the service's loaded track with its
            // shareable URL, then the local current item through buildNowPlayingText, then the app
            // name.
            case R.id.share:

                String text = "";
                // A now-playing text equal to no_track is skipped, so only the URL, if any, is
                // shared.
                if ( audioService != null && audioService.isTrackLoaded() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0
                            && !title.equals( getString( R.string.no_track ) ) )
                    {
                        text = getString( R.string.listening_to, title );
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if ( info != null && info.isShareableUrl() )
                    {
                        if ( text.length() > 0 ) text += " ";
                        text += info.url;
                    }
                }
                else if ( playlist != null )
                {
                    // Index -1 means the local list has no current item, and the text stays empty.
                    if ( playlist.getCurrentIndex() != -1 ) text = buildNowPlayingText( playlist.getCurrentItem() );
                }

                // Empty text falls back to listening_to with the app name resolved from
                // defaultThemeId.
                if ( text.length() == 0 ) text = getString( R.string.listening_to,
                        ThemeResolver.getAppName( this, defaultThemeId ) );
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( intent );

                handled = true;

                return handled;

            case R.id.stop:
                if ( audioService != null )
                {
                    startService( new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() ) );
                }

                handled = true;

                return handled;

            // The shuffle cases break with handled still false, so the final return also passes
            // these ids to super.
            case R.id.shuffle_mode_on:

                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );

                break;

            case R.id.shuffle_mode_off:

                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );

                break;

            // Repeat changes need a local playlist; without one the item goes to super unhandled.
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );

                    handled = true;
                }

                return handled || super.onOptionsItemSelected( item );

            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );

                    handled = true;
                }

                return handled || super.onOptionsItemSelected( item );

            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );

                    handled = true;
                }

                return handled || super.onOptionsItemSelected( item );
            default: break;
        }

        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Context-menu actions for one row. onTrackContextMenu adds each entry with the row position
     * as item id and the action as group id, so id is a playlist position and groupId selects what
     * to do.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean handled = false;

        int id = item.getItemId();
        int groupId = item.getGroupId();
        // An id of -1 carries no row, so the item is left to super.
        if ( id != -1 )
        {
            handled = true;

            // Groups 1 to 3 each walk the permission chain: with write-settings allowed, go
            // straight to the storage permission; otherwise, go through the settings screen first.
            // For example, group 2 at position 4 without write-settings leads through the dialog,
            // settings and onActivityResult to requestStoragePermission(2, 4), then to
            // setAsMedia(4, TYPE_NOTIFICATION).
            switch ( groupId )
            {
                case 1:
					 /* Set as ringtone */
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestStoragePermission( 1, id );
                        else
                            requestWriteSettingsPermission( 1, id );
                    }
                    break;
                case 2:
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestStoragePermission( 2, id );
                        else
                            requestWriteSettingsPermission( 2, id );
                    }
                    break;
                case 3:
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestStoragePermission( 3, id );
                        else
                            requestWriteSettingsPermission( 3, id );
                    }
                    break;
                // Shares one row's text built by buildNowPlayingText, with the app-name fallback
                // when empty; a missing item or playlist gives an error toast instead.
                case 4:
                    if ( shareMenuEnabled )
                    {
                        Intent intent = null;
                        if ( playlist != null )
                        {
                            AudioItem info = playlist.getItem( id );
                            if ( info != null )
                            {
                                String text = buildNowPlayingText( info );
                                if ( text.length() == 0 ) text = getString( R.string.listening_to,
                                        ThemeResolver.getAppName( this, defaultThemeId ) );
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, text );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if ( intent != null )
                        {
                            startActivity( intent );
                        }
                    }
                    break;
                // Starts a track-info fetch for the row.
                case 6:
                    // track info
                    if ( playlist != null )
                    {
                        AudioItem info = playlist.getItem( id );
                        if ( info != null )
                        {
                            info.trackType.isLiveStream();

                            // Set before showDialog, because onPrepareDialog reads it to pick the
                            // retrieval task.
                            pendingTrackItem = info;

                            showDialog( 3 ); // getting track info
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track: directly when the cache service is bound,
                // otherwise through a DOWNLOAD intent with autoplay true.
                case 11:
                    if ( playlist == null ) break;
                    {
                        AudioItem info = playlist.getItem( id );
                        if ( info != null
                                && info.isCacheable()
                                && !info.trackType.isLiveStream()
                                )
                        {
                            if ( cacheService != null )
                            {
                                // The third argument differs from group 12, matching the AUTOPLAY
                                // extra: true here, false there.
                                cacheService.download( info.url, false, true );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", info.url );
                                intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", true );

                                startService( intent );
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as group 11 but with autoplay false in both the direct call and the intent.
                case 12: // download
                {
                    if ( playlist == null ) break;

                    AudioItem info = playlist.getItem( id );
                    if ( info != null
                            && info.isCacheable()
                            && !info.trackType.isLiveStream()
                            )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.download( info.url, false, false );
                        }
                        else
                        {
                            Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", info.url );
                            intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.AUTOPLAY", false );

                            startService( intent );
                        }
                    }
                }
                break;

                // Cancels an item's download; it needs both a playlist and a bound cache service.
                case 13: // remove from cache
                    if ( playlist == null || cacheService == null ) break;
                {
                    AudioItem info = playlist.getItem( id );
                    if ( info != null )
                    {
                        cacheService.cancelDownload( info.url );
                    }
                }
                break;

                // play from context menu:
                case 14:

                    // Groups 14 and 15 both play the row through playTrack.
                    playTrack( id );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;


                case 15:

                    playTrack( id );

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause, and stop below, act only when the service plays this list and the row is
                // that list's current index; other rows are ignored.
                case 16: // pause
                {
                    if ( audioService == null || playlist == null ) break;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getPauseAction(),
                                null, this, audioService.getClass() ) );
                    }
                }
                break;

                case 17: // stop
                {
                    if ( audioService == null || playlist == null ) break;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );
                        startService( new Intent( audioService.getStopAction(),
                                null, this, audioService.getClass() ) );
                    }
                }
                break;

                // Resets a row's saved playback position. For the current row of the playing list,
                // the service also seeks to 0; any other row only has its cache entry reset, which
                // needs a bound cache service.
                case 18: // clear playback position
                {
                    if ( audioService == null || playlist == null ) break;
                    boolean refresh = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( id ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( cacheService != null )
                        {
                            cacheService.setPlaybackPosition( playlist.getItemUrl( id ), 0 );
                        }
                        refresh = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setPlaybackPosition( playlist.getItemUrl( id ), 0 );
                        refresh = true;
                    }
                    // Rows are redrawn only when a position was actually reset.
                    if ( refresh )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                break;

                // Deletes a row's cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19: // remove download
                    if ( playlist == null )
                        break;
                {
                        AudioItem info = playlist.getItem( id );
                        if ( info != null )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.delete( info.url );
                            }
                            else
                            {
                                Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.FROM_URI", info.url );

                                startService( intent );
                            }
                        }
                    }
                break;

                // Unknown groups are not handled, so super receives the item.
                default:
                    handled = false;
                    break;
            }
        }

        return handled || super.onContextItemSelected( item );
    }

    /**
     * Plays a tapped row through playTrack.
     */
    @Override
    public final void onTrackSelected( int position )
    {
        // Negative positions, such as -1, are ignored.
        if ( position < 0 ) return;

        playTrack( position );

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

    }

    /**
     * Builds a row's context menu using the group ids onContextItemSelected expects and the
     * position as item id; nothing is added for an invalid position.
     */
    @Override
    public final void onTrackContextMenu( ContextMenu menu, int position )
    {
        AudioItem info = null;
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            info = playlist.getItem( position );
            if ( info != null )
            {
                menu.setHeaderTitle( info.title );
                // The track-info entry needs a real item; the media and share entries do not.
                menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry also requires a phone radio, matching setAsMedia's refusal on
            // devices without one.
            if ( ringtoneMenuEnabled && hasTelephony() )
                menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
            if ( notificationMenuEnabled )
                menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
            if ( alarmMenuEnabled )
                menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            if ( shareMenuEnabled )
                menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio290868_activity_title );
    }

    /**
     * Asks the static resolver with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }



    /**
     * Sets up the control strip and list, restores saved dialog and menu state, then obtains the
     * playlist either from the manager or by building it directly.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );



        setToolbarTitle( R.string.Audio290868_activity_title );

		      /* Load the toolbar buttons from the bottom-controls in the layout*/

        ViewStub stub = findViewById( R.id.music_controls );
        // The control strip is inflated before any button lookup, because the buttons live in the
        // inflated layout.
        if ( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId( View.NO_ID );
            View view = stub.inflate();
            if ( view == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Play, pause, prev, next, shuffle and repeat all route to onClick through this activity.
        if ( playButton == null ) playButton = findViewById( R.id.play );
        if ( playButton != null ) playButton.setOnClickListener( this );

        if ( pauseButton == null ) pauseButton = findViewById( R.id.pause );
        if ( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton imageButton = findViewById( R.id.prev );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = findViewById( R.id.next );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = findViewById( R.id.indicator_shuffle );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        imageButton = findViewById( R.id.indicator_repeat );
        if ( imageButton != null ) imageButton.setOnClickListener( this );

        recyclerView = findViewById( R.id.recycler );
        // The rows do not change the view's size, which lets RecyclerView skip re-measuring on
        // adapter updates.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultThemeId == -1 ) defaultThemeId = ThemeResolver.getDefaultThemeId( this );

        boolean gettingTrackInfo = false;
        // Restores the track-info texts, flags and title; gettingTrackInfo records whether a fetch
        // was in progress when the state was saved.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( STATE_SHOWING_TRACK_INFO );
            lastBadHtml = savedInstanceState.getString( STATE_LAST_BAD_HTML );

            pendingTrackItem = savedInstanceState.getParcelable( STATE_GETTING_TRACK_INFO );
            // The parcelable is present only when a fetch was pending, because onSaveInstanceState
            // writes it only then.
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString( STATE_TRACK_INFO_TITLE );
            trackInfoAlbum = savedInstanceState.getString( STATE_TRACK_INFO_ALBUM );
            trackInfoArtist = savedInstanceState.getString( STATE_TRACK_INFO_ARTIST );
            trackInfoYear = savedInstanceState.getString( STATE_TRACK_INFO_YEAR );
            trackInfoShoutcast = savedInstanceState.getString( STATE_TRACK_INFO_SHOUTCAST );
            trackInfoDescription = savedInstanceState.getString( STATE_TRACK_INFO_DESCRIPTION );
            trackInfoScrollY = savedInstanceState.getInt( STATE_TRACK_INFO_SCROLLY, 0 );

            statusText = savedInstanceState.getString( STATE_STATUS_TEXT );
            if ( statusText != null ) setTrackTitle( statusText );

            progressPending = savedInstanceState.getBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY );
            needRefreshAction = savedInstanceState.getBoolean( STATE_NEED_REFRESH_ACTION );
            playlistExpandable = savedInstanceState.getBoolean( STATE_PLAYLIST_IS_EXPANDABLE );
        }

        pendingRestore = false;
        // A load already running in the manager is not started again; its broadcast will install
        // the result.
        if ( !Audio290868_PlaylistManager.isLoading( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio290868_track_types, R.array.Audio290868_track_files );
            if ( playlistExpandable )
            {
                // The refresh action is offered only for expandable playlists.
                needRefreshAction = true;
                // A max age of 0 forces a fresh load while the track-info dialog is showing or
                // pending, so that its item can be resolved again. Otherwise a saved playlist up
                // to one day old is accepted: DateUtils.DAY_IN_MILLIS.
                loadPlaylist( ( showingTrackInfo || gettingTrackInfo ) ? 0 : DateUtils.DAY_IN_MILLIS );
            }
            else
            {
                // A non-expandable list is built here from the four resource arrays, with the
                // persisted modes, and shown at once without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander( this );
                playlistExpander.id = "Audio290868/playlist_773798_647135_290868";
                playlistExpander = playlistExpander.addTracks( this, R.array.Audio290868_track_files, R.array.Audio290868_track_titles, R.array.Audio290868_track_descriptions, R.array.Audio290868_track_types );
                playlistExpander.loadType = Playlist.LoadType.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // On a first creation while the manager is busy, the flags are computed here, since no
            // bundle supplied them.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio290868_track_types, R.array.Audio290868_track_files );
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps its spinner, which is shown as soon as the menu item
            // exists.
            if ( Audio290868_PlaylistManager.isExpanding( this ) )
            {
                showRefreshMenu();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        final LinearLayout adLayout = findViewById( R.id.contentAdLayout );
        AdLifecycle.setup( this, adLayout );

        // The display rotation at creation is recorded.
        Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if ( display != null ) displayRotation = display.getRotation();

        applyThemeColors( -1 ); // initialize before toolbar swatch is loaded
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Called with the toolbar's swatch colours. -1 for toolbarColor leaves the strip's background
     * alone, and accentColor passes straight to applyThemeColors, where -1 falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady( int toolbarColor, int accentColor )
    {
        if ( toolbarColor != -1 )
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = findViewById( R.id.music_controls );
            if ( controlsLayout != null ) controlsLayout.setBackgroundColor( this.toolbarColor );
        }
        applyThemeColors( accentColor );
    }

    /**
     * Binds both services and registers the three receivers, each only once; onStop performs the
     * reverse steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode( this );

        // The START intent binds with PLAYER_TYPE 0, unless a binding exists or is already
        // pending.
        if ( !serviceBound && !serviceBindRequested )
        {
            serviceBindRequested = true;
            Intent intent = new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0 );
            bindService( intent, playerConnection, BIND_AUTO_CREATE );
        }

        if ( !cacheBound ) bindService( new Intent( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so the two stay paired.
        if ( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                registerReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.Audio290868.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                registerReceiver( playlistReceiver, filter );
        }

        // audioService is not cleared by onStop, so on a restart this uses the reference from the
        // previous binding until onServiceConnected runs again.
        updateSeekBar();
    }

    /**
     * Marks that the instance is being retained; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Saves the fetch, dialog and menu state that onCreate restores.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Written only while a fetch is pending, so its absence on restore means there is nothing
        // to resume.
        if ( pendingTrackItem != null ) outState.putParcelable( STATE_GETTING_TRACK_INFO, pendingTrackItem );
        outState.putString( STATE_LAST_BAD_HTML, lastBadHtml );
        outState.putBoolean( STATE_SHOWING_TRACK_INFO, showingTrackInfo );
        // The scroll offset is read from the dialog only while it shows; otherwise no offset is
        // written and the restore defaults to 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( STATE_TRACK_INFO_SCROLLY, trackInfoScrollY );
            }
        }
        outState.putString( STATE_TRACK_INFO_TITLE, trackInfoTitle );
        outState.putString( STATE_TRACK_INFO_ALBUM, trackInfoAlbum );
        outState.putString( STATE_TRACK_INFO_ARTIST, trackInfoArtist );
        outState.putString( STATE_TRACK_INFO_YEAR, trackInfoYear );
        outState.putString( STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast );
        outState.putString( STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription );
        outState.putBoolean( STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending );
        outState.putBoolean( STATE_NEED_REFRESH_ACTION, needRefreshAction );
        outState.putBoolean( STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable );
        outState.putString( STATE_STATUS_TEXT, statusText );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so refreshList can restore it when the screen
        // comes back.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist, stops the cache check, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A save already running in the manager is not duplicated.
        if ( playlistExpandable && !Audio290868_PlaylistManager.isSaving( this ) ) savePlaylist();

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        // Unbinds even when only a request is pending, and resets both flags so that onStart binds
        // again.
        if ( serviceBound || serviceBindRequested )
        {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBindRequested = false;
        }
        if ( cacheBound )
        {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if ( audioServiceReceiver != null )
        {
            unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // Cleared so that the next start looks them up again, since the layout may be new by then.
        trackTitleView = null;
        seekBar = null;

        // Also drops any recorded spinner request.
        hideRefreshMenu();
    }

    /**
     * Cancels a running info fetch and drops the service reference; a later broadcast or click
     * then finds audioService null.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * On return to the screen, an expandable list reacts to the manager's status: EXPANDED
     * triggers a fresh expansion, SAVED reloads while accepting a copy up to one day old, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            // Check the playlist status
            AdLifecycle.refresh();

            PlaylistStatus status = Audio290868_PlaylistManager.getStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog for a running fetch,
     * and 2 shows the fetched info in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog = null;
        switch ( id )
        {
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );

                // Cancelling the progress dialog stops the task, forgets the item and removes the
                // dialog; without a running task, cancel does nothing more.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel( DialogInterface dialog )
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
            }
            break;
            // The view is inflated once per dialog creation and filled later in onPrepareDialog;
            // both OK and cancel clear the showing flag.
            case 2: // track info
                trackInfoView = LayoutInflater.from( this )
                        .inflate( R.layout.audio_track_info, null );

                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( R.string.audio_context_menu_track_info )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();

                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including re-creation after rotation. Dialog 2 is filled from the
     * trackInfo fields, and dialog 3 starts the retrieval task for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) // track info
        {
            // The view is filled only while the showing flag is set.
            if ( showingTrackInfo && trackInfoView != null )
            {
                // An empty title shows the track_has_no_title text.
                TextView tv = trackInfoView.findViewById( R.id.title_text );
                if ( tv != null )
                {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        tv.setText( trackInfoTitle );
                    else
                        tv.setText( getString( R.string.track_has_no_title ) );
                }

                // The artist, album, year, stream and description sections each show their
                // heading, divider and text only when the text is non-empty; otherwise all three
                // are GONE.
                View view = trackInfoView.findViewById( R.id.artist_heading );
                View lineView = trackInfoView.findViewById( R.id.artist_line );
                tv = trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if ( view != null ) view.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );

                    if ( tv != null )
                    {
                        tv.setText( trackInfoArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( view != null ) view.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );

                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                view = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                tv = trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if ( view != null ) view.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );

                    if ( tv != null )
                    {
                        tv.setText( trackInfoAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( view != null ) view.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );

                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                view = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                tv = trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if ( view != null ) view.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );

                    if ( tv != null )
                    {
                        tv.setText( trackInfoYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( view != null ) view.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );

                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                view = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                tv = trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if ( view != null ) view.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );

                    if ( tv != null )
                    {
                        tv.setText( trackInfoShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( view != null ) view.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );

                    if ( tv != null ) tv.setVisibility( View.GONE );
                }

                view = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                tv = trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if ( view != null ) view.setVisibility( View.VISIBLE );
                    if ( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if ( tv != null )
                    {
                        tv.setText( trackInfoDescription );
                        tv.setVisibility( View.VISIBLE );
                        // The saved offset is applied through post, so scrolling happens after the
                        // new text is laid out.
                        final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null )
                        {
                            scrollView.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if ( view != null ) view.setVisibility( View.GONE );
                    if ( lineView != null ) lineView.setVisibility( View.GONE );

                    if ( tv != null ) tv.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 ) // getting track info
        {
            // Picks a retrieval task by track kind. Each task's listener calls showTrackInfo with
            // the item captured here.
            final AudioItem info = pendingTrackItem;
            if ( info != null )
            {
                if ( info.trackType.isLiveStream() )
                {
                    // Live streams are queried only when isDifferentHtml is true; otherwise the
                    // dialog opens at once with Failure.empty() and the plain title.
                    boolean gettingInfo = isDifferentHtml( info.url );
                    if ( gettingInfo )
                    {
                        pendingTrackItem = info;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo( Failure result )
                            {
                                showTrackInfo( info, result );
                            }
                        };
                        ShoutcastInfoTask retriever = new ShoutcastInfoTask( listener );
                        trackInfoTask = retriever;
                        retriever.execute( info.url );
                    }
                    else
                    {
                        showTrackInfo( info, Failure.empty() );
                    }
                }
                else
                {
                    // Non-live tracks read the file's own info: assets through a file descriptor,
                    // anything else through its URL.
                    pendingTrackItem = info;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfo( Failure result )
                        {
                            showTrackInfo( info, result );
                        }
                    };

                    if ( info.isAsset() )
                    {
                        AssetInfoTask retriever = new AssetInfoTask( listener );
                        trackInfoTask = retriever;
                        try
                        {
                            // Asset paths are prefixed with the playlist's asset folder when one
                            // is set: folder "audio" and URL "a.mp3" give "audio/a.mp3".
                            String filename = info.url;
                            String folder = playlist.assetFolder;
                            if ( folder != null && !"".equals( folder ) )
                                filename = folder + "/" + filename;
                            // Opening the asset can throw IOException; this path also expects a
                            // non-null playlist.
                            AssetFileDescriptor fd = getAssets().openFd( filename );
                            retriever.execute( fd );
                        }
                        catch ( IOException ioe )
                        {
                            // A failed open clears the task and item and reports null, which
                            // showTrackInfo treats like an empty result.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if ( handler != null ) handler.post( new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo( info, null );
                                }
                            } );
                        }
                    }
                    else
                    {
                        LocalInfoTask retriever = new LocalInfoTask( listener );
                        trackInfoTask = retriever;
                        retriever.execute( info.url );
                    }
                }
            }
            else
            {
                // With no pending item, the progress dialog is removed through a post, after this
                // prepare call has returned.
                if ( handler != null )
                    handler.post( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog( 3 );
                        }
                    } );
            }
        }
    }

    /**
     * Handles the control strip: play, pause, prev, next and the two mode indicators.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null ) return;

        int id = v.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                // Play hands this list to the service and plays its current index, or 0 when there
                // is no list.
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;

                Intent intent = new Intent( audioService.getPlayAction(),
                        null, this, audioService.getClass() );
                intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.TRACK_INDEX",
                        ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers.extra.PLAYER_TYPE", 0 );
                startService( intent );

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
            }
        }
        else if ( id == R.id.prev )
        {
            // Prev and next drive the service only when it plays this list; otherwise they move
            // the local index and redraw the rows without starting playback.
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getPreviousAction(),
                        null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingCurrentPlaylist() )
            {
                startService( new Intent( audioService.getNextAction(),
                        null, this, audioService.getClass() ) );
            }
            else if ( playlist != null )
            {
                playlist.moveToNext( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if ( loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            else
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
            // time.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch ( mode )
            {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Codes 1 to 3 are those requestStoragePermission uses; a grant runs setAsMedia for the stored
     * position, and a denial does nothing. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode )
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsMedia( pendingPosition, RingtoneManager.TYPE_RINGTONE );
                }
            }
            break;
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsMedia( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
            }
            break;
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsMedia( pendingPosition, RingtoneManager.TYPE_ALARM );
                }
            }
            break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending pair is cleared after every result, including codes passed to super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Code 50 matches the settings screen started by requestWriteSettingsPermission.
        // resultCode is not consulted; the permission itself is checked again.
        if ( requestCode == 50 )
        {
            // return from setting WRITE_SETTINGS
            if ( canWriteSettings() )
            {
                // Continues with the storage step only when both pending values are still set.
                if ( pendingRequestCode != -1 && pendingPosition != -1 )
                    requestStoragePermission( pendingRequestCode, pendingPosition );
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Reconciles cache entries with the playlist off the UI thread. It returns whether any entry
     * changed, and the row redraw in onPostExecute depends on that result.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object>
    {
        Audio290868 activity;

        @Override
        protected final Object doInBackground( Void... params )
        {
            // Without a playlist or cache service, nothing is checked and false is returned.
            boolean changed = false;
            if ( activity.playlist == null || activity.cacheService == null )
            {
                return new Boolean( changed );
            }

            // Both settings are read once per pass, before the loop.
            boolean storageAvailable = CacheSettings.isStorageAvailable();
            boolean autoCacheEnabled = CacheSettings.isAutoCacheEnabled();

            // With a service present, a full pass corrects completeness, resumes queued downloads,
            // resets stale playing statuses and marks the current track. Without one, only
            // completeness is checked.
            if ( activity.audioService != null )
            {
                boolean playingThis = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                // When the service plays another list, the comparison item is AudioItem.empty(),
                // and playingThis is false anyway, so no item counts as the current track.
                AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();

                // isCancelled is checked for each item, so onStop's cancel(true) ends the loop
                // between items.
                for ( int i = 0; i < count; i += 1 )
                {
                    if ( isCancelled() ) break;

                    AudioItem item = activity.playlist.getItem( i );
                    if ( item == null ) continue;

                    String uriString = item.url;
                    boolean currentTrack = item.isSameTrack( currentItem );

                    // getItem is called only after contains succeeds, and its result is assumed
                    // non-null.
                    if ( activity.cacheService.contains( uriString ) )
                    {
                        // A completed entry is marked incomplete when storage is unavailable or
                        // its file is gone.
                        CacheItem cacheItem = activity.cacheService.getItem( uriString );

                        if ( cacheItem.isComplete )
                        {
                            // drop completed entries unless auto-clean is on and the file still exists
                            boolean exists = storageAvailable && activity.isCachedFileAvailable( uriString );
                            if ( !exists )
                            {
                                activity.cacheService.setComplete( uriString, false );
                                changed = true;
                            }
                        }

                        // QUEUED entries are downloaded again only when auto-cache is enabled, and
                        // only for cacheable, non-live items.
                        CacheItem.Status status = cacheItem.status;
                        if ( autoCacheEnabled && status == CacheItem.Status.QUEUED )
                        {
                            // Auto-resume queued downloads
                            if ( item.isCacheable() && !item.trackType.isLiveStream() )
                            {
                                activity.cacheService.download( item.url, false, false );
                            }
                        }
                        else if ( status == CacheItem.Status.PLAYING
                                || status == CacheItem.Status.STREAMING )
                        {
                            // A PLAYING or STREAMING entry that is not the service's current track
                            // on this list is reset to STOPPED.
                            if ( !playingThis || !currentTrack )
                            {
                                activity.cacheService.setStatus( uriString, CacheItem.Status.STOPPED );
                                changed = true;
                            }
                        }
                    }

                    // Runs whether or not an entry existed before. The current track becomes
                    // STREAMING or PLAYING while playing, or PAUSED while paused; a stopped
                    // service leaves it unchanged.
                    if ( playingThis && currentTrack )
                    {
                        if ( activity.audioService.isPlaying() )
                        {
                            if ( activity.audioService.isStreaming() )
                            {
                                activity.cacheService.setStatus( uriString, CacheItem.Status.STREAMING );
                                changed = true;
                            }
                            else
                            {
                                activity.cacheService.setStatus( uriString, CacheItem.Status.PLAYING );
                                changed = true;
                            }
                        }
                        else if ( activity.audioService.isPaused() )
                        {
                            activity.cacheService.setStatus( uriString, CacheItem.Status.PAUSED );
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service, only completed entries whose files are missing are marked
                // incomplete.
                int count = activity.playlist.size();

                for ( int i = 0; i < count; i += 1 )
                {
                    if ( isCancelled() ) break;

                    AudioItem item = activity.playlist.getItem( i );
                    if ( item == null ) continue;

                    String uriString = item.url;
                    if ( activity.cacheService.contains( uriString ) )
                    {
                        CacheItem cacheItem = activity.cacheService.getItem( uriString );

                        if ( cacheItem.isComplete )
                        {
                            boolean exists = storageAvailable && activity.isCachedFileAvailable( uriString );
                            if ( !exists )
                            {
                                activity.cacheService.setComplete( uriString, false );
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean( changed );
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute( Object result )
        {
            Boolean changed = (Boolean) result;

            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
