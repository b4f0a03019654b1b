package com.valterio.laguhits2019.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The main activity for playing streaming and local audio.
 */
public class Audio626952
        extends AndromoActivity implements View.OnClickListener
                                         , AudioListAdapter.OnItemClickListener
                                         , AudioListAdapter.OnContextMenuListener
{
    /**
     * Brings the cache state of the playlist items in line with the cached files
     * and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Owning activity, read from the background thread; it must be assigned before execute(),
         * since doInBackground and onPostExecute both dereference it without a null check.
         */
        Audio626952 activity;

        /**
         * Runs on the UI thread after doInBackground. Only a run that was not cancelled and
         * changed at least one cache entry repaints the whole list, so rows show their new cache
         * and playback state.
         */
        @Override
        protected final void onPostExecute(Boolean wasUpdated)
        {
            if(!isCancelled() && wasUpdated && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist row and corrects the cache service's entries, returning true if any
         * setFlag or setState call was made. With the audio service bound it also writes the live
         * playback state onto the current track; without it, only cached flags are checked against
         * files.
         */
        @Override
        protected final Boolean doInBackground(Void[] params)
        {
            Playlist tempList = activity.playlist;
            boolean retValue = false;

            // Without both a playlist and a bound cache service there is nothing to reconcile, so
            // retValue stays false and onPostExecute does not repaint.
            if((tempList != null) && (activity.audioCacheService != null))
            {
                // Both preferences are read once per run, so a change made while the loop runs
                // only takes effect on the next sync.
                boolean cachingEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // The service's current item is used only when the service holds an equivalent
                    // list; otherwise an empty item is compared, and the state marking further
                    // down is skipped anyway because it also needs listMatches.
                    boolean listMatches = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = listMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int maxCount = activity.playlist.size();
                    retValue = false;

                    // Testing isCancelled on every pass lets the cancel(true) issued in onStop end
                    // a long walk early instead of finishing all rows.
                    for(int i = 0; (i < maxCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only rows the cache service has an entry for are reconciled here;
                            // rows without one can still have their playback state written below.
                            if(activity.audioCacheService.isMarked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if(cacheItem.isCached)
                                {
                                    // A cached entry loses its cached flag when its file is gone
                                    // or when caching has been turned off, even if the file still
                                    // exists.
                                    if(!(cachingEnabled && activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        // The cached file should be kept, but it no longer exists.
                                        activity.audioCacheService.setFlag(key, false);
                                        retValue = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A finished download that is not yet flagged becomes cached
                                    // when caching is on and its file exists; otherwise the entry
                                    // is reset to NONE.
                                    if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.State.NONE);
                                    }

                                    retValue = true;
                                }

                                CacheItem.State itemState = cacheItem.state;

                                // A QUEUED row is started only when auto-download is on and the
                                // source is remote and not live. A PLAYING or STREAMING row that
                                // is not the service's current track is demoted to STOPPED.
                                if(autoDownload && (itemState == CacheItem.State.QUEUED))
                                {
                                    if(item.isRemote() && !item.source.isLive())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if(((itemState == CacheItem.State.PLAYING) || (itemState == CacheItem.State.STREAMING)) &&
                                        (!listMatches || !isCurrentItem))
                                {
                                    activity.audioCacheService.setState(key, CacheItem.State.STOPPED);
                                    retValue = true;
                                }
                            }

                            // For the track the service is on, the player's real state wins:
                            // STREAMING or PLAYING while it plays, PAUSED while paused.
                            if(listMatches && isCurrentItem)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.State.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.State.PLAYING);
                                    }
                                }
                                else
                                {
                                    if(!activity.audioService.isPaused())
                                    {
                                        // A player that is neither playing nor paused leaves the
                                        // row alone, and continue also skips retValue = true, so
                                        // this case alone never forces a repaint.
                                        continue;
                                    }

                                    activity.audioCacheService.setState(key, CacheItem.State.PAUSED);
                                }

                                retValue = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks as above but without playback states, since there is no
                    // service to ask.
                    int maxCount = activity.playlist.size();
                    retValue = false;

                    for(int i = 0; (i < maxCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String key = item.uri;

                            if(activity.audioCacheService.isMarked(key))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);

                                if(cacheItem.isCached)
                                {
                                    // A cached entry whose file still exists with caching on is
                                    // already consistent, so the row is skipped without marking a
                                    // change.
                                    if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setFlag(key, false);
                                }
                                else
                                {
                                    // Only DOWNLOADED entries need promotion or reset; every other
                                    // state is skipped here.
                                    if(cacheItem.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if(cachingEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(key, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(key, CacheItem.State.NONE);
                                    }
                                }

                                retValue = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return(retValue);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled sync never
         * repaints the list.
         */
        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives local broadcasts from the audio service while the activity is started (registered
     * in onStart, removed in onStop) and mirrors them into the controls and the list.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Events from a service playing some other list are dropped, so they never overwrite
            // this screen's title, buttons or seek bar.
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }

            if("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action))
            {
                // AudioService.State.valueOf throws IllegalArgumentException for an unknown name
                // and NullPointerException when the STATE extra is missing, so every STATE_CHANGED
                // sender must include a valid state name.
                String stateString = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
                intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                switch(AudioService.State.valueOf(stateString))
                {
                    // A new track is starting: the title comes from the service, the pause button
                    // shows, blinking stops and the elapsed time goes back to 0:00 before any
                    // position broadcast arrives.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // After a stop the title is blanked unless it already shows the no-track
                        // text, which is left in place.
                        resetSeekBarAndTime();
                        setPlayButtonsVisible(false);
                        stopBlinking();

                        if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi reads duration and position again and posts
                        // progressUpdater, which keeps the seek bar moving while playing.
                        isPlayingRefreshNeeded();
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and blinks the elapsed time; every other
                        // state calls stopBlinking, which makes the time visible again.
                        setPlayButtonsVisible(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Refresh the adapter so that the correct item is
                // painted as selected.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter reads the current index and state when it binds rows, so a full
                // refresh moves the highlight to the right row.
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra is in milliseconds and goes straight onto the seek bar
                // and, formatted, into the elapsed time; 0 is used when the extra is missing.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getTimeString(seekPosition));
                    return;
                }

                isSeekBarRefreshNeeded();
                return;
            }

            if("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTitleRefreshNeeded();
                String nowPlaying = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked when the player is stopped and the title already holds something other
                // than no-track.
                if((nowPlaying != null) && (nowPlaying.length() != 0))
                {
                    if((audioService != null) &&
                       (audioService.getState() == AudioService.State.Stopped) &&
                       (statusText != null) &&
                       !statusText.equals(getString(R.string.no_track)))
                    {
                        // Stopped but already got some status text?
                        // Leave it alone.
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // Only the ERROR action gets past this test; TRACK_CHANGED and anything else change
            // nothing. A missing error message leaves the title as it was.
            if(!"com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action) &&
               "com.example.laguhits2019.offline.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");

                if(status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheRefreshNeeded();
        }
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Completes the playlist work begun by loadPlaylist, expandPlaylist and savePlaylist. The
     * manager does not put the list in the intent; it is fetched from the static
     * Audio626952_PlaylistManager.getLastPlaylist slot.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the shown list is replaced: true when the service is bound and
                // either has no list yet or has one matching the list shown now; false when no
                // service is bound.
                boolean playlistIsCurrent = true;
                if((audioService == null) ||
                   ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    playlistIsCurrent = false;
                }
                // Modes come from the preferences before the swap, so the loaded list takes the
                // user's repeat and shuffle choice instead of the modes it was loaded with.
                Playlist.RepeatMode repeatMode = Audio626952.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626952.this.getShuffleMode();

                // Use the playlist & repeat / shuffle modes.
                Playlist tempList = Audio626952_PlaylistManager.getLastPlaylist();
                if(tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Gives the new list to the service, first moving its current index to the
                    // track the service is on when the lists match.
                    syncServicePlaylist(playlist);

                    // Refresh the adapter and save the playlist so it will
                    // still be fresh when the activity restarts.
                    refreshAdapter();
                    updateIndicators();
                    // Saving right after loading stores the list with its new modes in
                    // Audio626952_playlist.json.
                    Audio626952.this.savePlaylist();

                    if(playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isPlayingRefreshNeeded();
                    updatePlaybackUi();
                    isSeekBarRefreshNeeded();

                    // A paused player gets its blinking elapsed time back, as onServiceConnected
                    // also does.
                    if((audioService != null) && Audio626952.this.isPlayingCurrentPlaylist() &&
                       (audioService.getState() == AudioService.State.Paused))
                    {
                        startBlinking();
                    }

                    isCacheRefreshNeeded();
                }
                return;
            }

            if("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load a saved list, the list is rebuilt by expanding
                // the track resources instead.
                expandPlaylist();
                return;
            }

            if("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as PLAYLIST_LOADED, without an explicit save, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean playlistIsCurrent = true;
                if((audioService == null) ||
                   ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist)))
                {
                    playlistIsCurrent = false;
                }
                Playlist.RepeatMode repeatMode = Audio626952.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio626952.this.getShuffleMode();

                // Use the playlist & repeat / shuffle modes.
                Playlist tempList = Audio626952_PlaylistManager.getLastPlaylist();
                if(tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh the adapter.
                    refreshAdapter();
                    updateIndicators();

                    if(playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheRefreshNeeded();
                }

                // The refresh action collapses even when no list came back, so the progress view
                // does not stay expanded.
                hideRefreshAction();
                return;
            }

            if(!"com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing STATUS extra is ignored. PlaylistStatus.valueOf throws for a name it
                // does not know, and only ERROR_EXPANDING needs the refresh action collapsed.
                String statusText = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS");

                if(statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Background color last applied to the music controls from the toolbar swatch; -1 from the
     * callback leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is saved in the
     * instance state and compared with the no-track string to decide whether later events may
     * replace the title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. onStop unbinds but keeps the
     * reference, so a non-null value does not by itself mean the service is bound.
     */
    private AudioService audioService;
    private Audio626952.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio626952.SetRingtoneReceiver setRingtoneReceiver;
    private Audio626952.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache sync; cancelled with interruption and cleared in onStop.
     */
    private Audio626952.CacheSyncTask cacheTask;

    /**
     * Content of the track info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved across recreation and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for a newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The track info texts, filled by setTrackInfo and kept in the instance state, so the info
     * dialog can be filled again after recreation without fetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, from the context menu choice until showTrackInfo. It is
     * saved as a Parcelable, and its presence makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared with a live track's uri by isNewHtml; when they are equal the fetch is skipped and
     * empty info is shown. It is kept in the instance state.
     */
    volatile String lastBad7Html;

    /**
     * True when the track resources must be expanded by the playlist manager. It chooses the
     * load/expand path over building the list in place, and gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Requests that track 0 be played once service and list are ready; cleared whenever an
     * autoplay is handled.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call made before the menu item existed; onCreateOptionsMenu
     * replays it. Kept in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is showing; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It may be the very object the service holds when
     * onServiceConnected adopts the service's matching list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache connection is lost.
     */
    private AudioCacheApi trackInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
     */
    int appNameResId = -1;
    /**
     * Ringtone request in progress: the action (1 ringtone, 2 notification sound, 3 alarm, as in
     * the context menu groups) and the track index, or -1 for none. They survive the permission
     * dialogs and the settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for the controls, replaced by applyThemeColors. The primary one marks active controls;
     * the secondary one is used for shuffle and repeat when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by onServiceConnected. serviceBinding is set when bindService is called
     * and cleared only in onStop, so onStart never binds twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag enables one context menu entry together with its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies to the elapsed time on its next run.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so callbacks from background metadata tasks
     * post through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    private int initialRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; it is played once both service
     * and list are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // We've bound to the service, cast the IBinder and get the service instance.
            audioService = (AudioService)(((ServiceBinder)iBinder).serviceRef.get());

            // Marked bound before the UI refresh, since updatePlaybackUi and the code below read
            // audioService.
            serviceBound = true;
            updatePlaybackUi();
            isSeekBarRefreshNeeded();

            // Restores the blinking elapsed time when the service is already paused on this list,
            // because the Paused broadcast may have gone out while the activity was stopped.
            if((audioService != null) && isPlayingCurrentPlaylist() &&
               (audioService.getState() == AudioService.State.Paused))
            {
                startBlinking();
            }

            // If the service already holds a non-empty list matching the shown one, the activity
            // adopts the service's object, so both share one current index and state. Otherwise
            // the service is given the shown list.
            if((playlist != null) && (audioService != null))
            {
                Playlist tempList = audioService.getPlaylist();
                if((tempList != null) && (tempList.size() != 0))
                {
                    if(playlist.matches(tempList))
                    {
                        playlist = tempList;
                        audioService.startIndex = 0;
                        // isCacheRefreshNeeded returns false, so auto start is switched off here.
                        audioService.setAutoStart(isCacheRefreshNeeded());
                        isCacheRefreshNeeded();

                        // Notify adapter of any changes.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(tempList);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheRefreshNeeded());
                }

                isCacheRefreshNeeded();

                // A pending AutoPlayTrack from the intent wins over autoPlayFirst. Both are
                // consumed, so a later reconnect does not start playback again.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateIndicators();
        }

        // Called only when the service's process goes away, not after unbindService; the
        // audioService reference is left as it was.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder carries a reference to the service; the shared-cache file is selected
            // before this activity's cache file is merged.
            audioCacheService = (AudioCacheService)(((ServiceBinder)iBinder).serviceRef.get());

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio626952_cache.dat");
            isCacheRefreshNeeded();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The track info loader is tied to the cache connection, so it is dropped with it.
            trackInfoLoader = null;
            isCacheRefreshNeeded();
        }
    };

    /**
     * Blinks the current elapsed time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                // Each run applies blinkOn and then flips it, so successive runs alternate between
                // shown and hidden.
                if(blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar along with the playback position once a second.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Runs on the main thread through seekBar.postDelayed and reads the service directly
            // rather than waiting for a POSITION_CHANGED broadcast.
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position, so the elapsed time falls back to
                    // 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(getTimeString(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts itself one second later only while playing; after a pause or stop
                    // the chain ends until updatePlaybackUi posts it again.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }

                isSeekBarRefreshNeeded();
            }
        }
    };

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether a parent activity can be reached, passing the
        // "material" key.
        return(parentHelper.isParentReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the activities that can act as this one's parent, from a string array resource.
        return(getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return(getString(R.string.Audio626952_activity_title));
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: the control stub is inflated before the buttons are looked up, the
        // recycler gets its layout manager before refreshAdapter can attach an adapter, and saved
        // state is read before choosing how to load the playlist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626952_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if(musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id from the inflated layout's own root instead of replacing it with
            // the stub's inflated id.
            musicStub.setInflatedId(View.NO_ID);

            if(musicStub.inflate() == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; setPlayButtonsVisible repeats the
        // lookup if they are still null.
        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, which lets it skip a layout pass when
        // the adapter is notified.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
        {
            appNameResId = ResourceHelper.getAppNameResId(this);
        }

        boolean trackInfoPending;

        // trackInfoPending is true when the info dialog was showing or a fetch was in progress
        // (the GettingTrackInfo item was saved); either case makes loadPlaylist use a maximum age
        // of 0.
        if(savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen; setTrackTitle looks up the title view if
            // needed.
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent startingIntent = getIntent();
        if(startingIntent != null)
        {
            // -1 means no track to play automatically; the fromNotification extra is read but has
            // no effect here.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With the manager idle, an expandable list is loaded from its saved file and any other
        // list is built directly from the four resource arrays. With the manager busy, its pending
        // broadcast will supply the list, so only the refresh state is restored.
        if(!Audio626952_PlaylistManager.isBusy(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626952_track_types, R.array.Audio626952_track_files);
            if(playlistIsExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours, passed as the maximum age of the saved list; 0 is
                // passed while the info dialog is showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                // Built synchronously from the file, title, description and type arrays with modes
                // from the preferences, under the same id expandPlaylist uses, then shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio626952/playlist_6";
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio626952_track_files, R.array.Audio626952_track_titles, R.array.Audio626952_track_descriptions, R.array.Audio626952_track_types);
                tracksBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // On recreation the saved flags are kept; they are computed again only on a fresh
            // start.
            if(savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio626952_track_types, R.array.Audio626952_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if(Audio626952_PlaylistManager.isExpanding(this))
            {
                // If the menu is not created yet this only sets startProgressWhenReady, and
                // onCreateOptionsMenu starts the progress view later.
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Store the current rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int color)
    {
        // -1 means take the primary color from the toolbar theme's text color; any other value is
        // used as given. When no toolbar theme resolves, primary keeps its previous value.
        if(color == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            primaryColor = color;
        }

        // Secondary starts equal to primary and, when a toolbar theme exists, becomes the theme's
        // secondary text color derived from primary.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null)
        {
            // Play, pause, previous, next, title and both time texts use the primary color; only
            // shuffle and repeat get the secondary color.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null)
        {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView)findViewById(R.id.track_title);
        if(trackTitleText != null)
        {
            trackTitleText.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
        {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null)
        {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null)
        {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null)
        {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null)
        {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
        {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor)
    {
        // A toolbar color of -1 leaves the controls' background as it was; the default color is
        // passed on, where -1 again means theme colors.
        if(toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    private static String getEventName()
    {
        // Yields "audio_event".
        return("Audio".toLowerCase() + "_event");
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Player type is read fresh on each start, so a change in preferences takes effect the
        // next time the activity comes forward.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first is still in progress.
        // BIND_AUTO_CREATE creates the service if it is not running, and the START action and
        // player type 0 ride along on the bind intent.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // clears the field, so starts never register a receiver twice.
        if(audioServiceReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio626952.AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio626952.SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio626952.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }

        // Refreshes the controls from whatever service reference is still held; onServiceConnected
        // calls it again once binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are reloaded on restart: status EXPANDED expands again, SAVED
        // reloads with the 24-hour maximum age, and any other status does nothing. AdHelper.resume
        // also runs only on this path.
        if(playlistIsExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio626952_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is stored so refreshAdapter can scroll back to it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same container onCreate used.
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The blink restarts from onServiceConnected once the next start binds again.
        stopBlinking();

        // The list is handed to the manager for saving only while the manager reports no work in
        // progress.
        if(playlistIsExpandable && !Audio626952_PlaylistManager.isWorking(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is included because bindService was already called for this connection
        // even if onServiceConnected has not run yet.
        if(serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are removed here, so no broadcast updates a stopped screen; onStart registers
        // them again.
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar makes setTrackTitle and updatePlaybackUi
        // look them up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // The metadata task is cancelled so its listener does not post dialog work into a
        // destroyed activity.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping an instance; onPause clears the flag again.
        retainingInstance = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending fetch item is written only when present, so onCreate finds it null
        // otherwise.
        if(trackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live ScrollView only while the info dialog is
        // showing; otherwise the last stored value is not written.
        if(showingTrackInfo && (trackInfoView != null))
        {
            View contentView = trackInfoView.findViewById(R.id.scrollview);
            if(contentView != null)
            {
                trackInfoScrollY = contentView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key written here has a matching read in onCreate, so renaming one side alone loses
        // the value.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Seeds the manager with a list that has this activity's id and modes but no tracks, then
        // asks it to expand the four resource arrays into it and save the result to
        // Audio626952_playlist.json. The answer comes back as PLAYLIST_EXPANDED or as an ERROR
        // broadcast.
        Intent expandIntent = new Intent("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626952_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio626952/playlist_6";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio626952_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626952_track_files);
        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626952_track_titles);
        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626952_track_descriptions);
        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626952_track_types);

        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626952_playlist.json");
        expandIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Expands the refresh action; PLAYLIST_EXPANDED, an ERROR_EXPANDING status and onStop
        // collapse it again.
        showRefreshAction();
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use and afterwards only swaps its playlist. It then
        // restores the saved scroll position and, when the service is bound, handles a pending
        // autoplay request.
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626952));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list;
                // a playing service or a pause on this same list is left alone.
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                // The request is consumed even when nothing was played, so it cannot fire later.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a request the method returns early and autoPlayFirst keeps its value.
                if(!autoPlayFirst)
                {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row that no longer has a position, are ignored.
        if(index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        // The Play event is logged for every click with a valid index, even when playTrack finds
        // no item or service.
        Analytics.trackEvent("Audio", "Play", "Audio626952");
    }

    private void playTrack(int trackIndex)
    {
        // The list's current index moves first, so the adapter can highlight the row even when the
        // service is not bound.
        if(playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The service is told to play only when the adapter has an item at that index and the
        // service reference is set; auto start is turned off because the play intent starts
        // playback itself.
        if(((adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // If the bind was lost, the same play intent is used to bind again; the controls are
            // then refreshed by onServiceConnected instead of here.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    private SharedPreferences getPrefs()
    {
        // This file holds REPEAT_MODE and PLAYLIST_MODE.
        return(getSharedPreferences("com.valterio.laguhits2019.offline.AudioActivity", Context.MODE_PRIVATE));
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        // Applies the mode to the service and the shown list, repaints the indicator and stores
        // the mode with commit, a synchronous write.
        if(audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        // Only non-empty text is toasted; options menu choices pass null, so they change the mode
        // silently.
        if((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        // Turning shuffle on reshuffles the shown list; turning it off only changes the mode and
        // leaves the current order.
        if(playlist != null)
        {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist tempList = (audioService != null) ? audioService.getPlaylist() : null;
        if(tempList != null)
        {
            tempList.shuffleMode = newMode;
            // The service's list is reshuffled only when its order differs from the shown list's
            // or no list is shown. When both fields hold the same object, the object shuffled just
            // above already has the same order and is not shuffled twice.
            if((newMode == Playlist.ShuffleMode.SHUFFLE) &&
               ((playlist != null) ? !tempList.hasSameOrder(playlist) : true))
            {
                tempList.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if((toastText != null) && (toastText.length() > 0))
        {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored mode wins. The fallbacks to the list, the service and OFF run only when
        // getPrefs returns null, because getSavedRepeatMode otherwise turns a missing key into
        // OFF.
        Playlist.RepeatMode retValue = getSavedRepeatMode();

        if(retValue == null)
        {
            if(playlist != null)
            {
                retValue = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                retValue = audioService.getRepeatMode();
            }
            else
            {
                retValue = Playlist.RepeatMode.OFF;
            }
        }

        return(retValue);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: stored mode first, SEQUENTIAL for a missing key, other
        // sources only when there are no preferences.
        Playlist.ShuffleMode retValue = getSavedShuffleMode();

        if(retValue == null)
        {
            if(playlist != null)
            {
                retValue = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                retValue = audioService.getShuffleMode();
            }
            else
            {
                retValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return(retValue);
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // A stored name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        return((prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // A stored name that matches no enum constant makes valueOf throw
        // IllegalArgumentException.
        return((prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private void restoreListPosition()
    {
        // getPreferences uses this activity's own private file, separate from the mode file
        // returned by getPrefs; a missing listIndex scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            int firstVisibleItemPosition = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItemPosition);
            }
        }
    }

    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            if(firstVisibleItemPosition == -1)
            {
                firstVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItemPosition);
                    // The player state and current track index are stored next to the scroll
                    // position when a list exists.
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the action bar with the share icon; when
        // disabled it is removed.
        if(shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed, and a progress view requested before the menu
        // existed is started now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument variant.
        return(super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if(subMenu != null)
            {
                // Checks the radio item that matches the current shuffle mode: SEQUENTIAL checks
                // "off", any other mode checks "on".
                MenuItem menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                                     ? R.id.shuffle_mode_off
                                                     : R.id.shuffle_mode_on);
                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Repeat defaults to the "off" item; only ONE_TRACK and ALL_TRACKS pick another.
                switch(mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if(menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // keepPopup true means the item was handled and the method returns true without calling
        // super; false passes the item on to super.onOptionsItemSelected.
        boolean keepPopup;

        switch(item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                keepPopup = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // the same row when the new list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio626952");

                keepPopup = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat choice does nothing and the item goes to super.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    keepPopup = true;
                    break;
                }
                keepPopup = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    keepPopup = true;
                    break;
                }
                keepPopup = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    keepPopup = true;
                    break;
                }
                keepPopup = false;
                break;
            }
            case R.id.share:
            {
                // Prefers the service's now-playing text, followed by the stream uri for remote
                // tracks. Without a loaded track it formats the list's current item, and with no
                // text at all it shares "listening to" with the app name.
                String track = "";
                if((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        track = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.isRemote())
                    {
                        if(track.length() > 0)
                        {
                            track = track + " ";
                        }

                        track = track + currentItem.uri;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    track = getNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = (track.length() == 0)
                                   ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId))
                                   : track;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                keepPopup = true;
                break;
            }
            // Shuffle choices change the mode silently and then still go to super.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                keepPopup = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                keepPopup = false;
                break;
            }
            case R.id.stop:
            {
                // Only the stop action is sent; the controls update when the service broadcasts
                // its new state.
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                keepPopup = true;
                break;
            }
            default:
            {
                keepPopup = false;
                break;
            }
        }

        return(keepPopup || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service is bound and its list matches the shown one; several handlers
        // use it to ignore service state that belongs to another list.
        return((audioService != null) &&
               (playlist != null) &&
               playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Fills the context menu for the list item at {@code listIndex}.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int listIndex)
    {
        // Each item carries the list index as its item id and the action as its group id: 6 track
        // info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected decodes
        // the same pair, and an invalid index adds nothing.
        if((playlist != null) && playlist.isValidIndex(listIndex))
        {
            AudioItem item = playlist.getItem(listIndex);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report telephony.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled)
            {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled)
            {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();

        // An item id of -1 holds no track index, so it goes to super.
        if(menuItemIndex == -1)
        {
            return(super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();
        if(groupId != 6)
        {
            switch(groupId)
            {
                // Ringtone, notification sound and alarm all need the WRITE_SETTINGS grant first.
                // When it is missing, the user is asked and sent to the system screen, and the
                // flow resumes in onActivityResult.
                case 1:
                {
                    if(ringtoneEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestPermissionsThenSet(1, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                    break;
                }
                case 2:
                {
                    if(notificationSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestPermissionsThenSet(2, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                    break;
                }
                case 3:
                {
                    if(alarmSoundEnabled)
                    {
                        if(canWriteSettings())
                        {
                            requestPermissionsThenSet(3, menuItemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                    break;
                }
                case 4:
                {
                    if(shareEnabled)
                    {
                        // Shares the formatted text for the chosen row; a missing row or playlist
                        // only shows a toast.
                        Intent shareIntent = null;

                        if(playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(menuItemIndex);
                            if(selectedItem != null)
                            {
                                String text = getNowPlayingText(selectedItem);
                                String shareText = (text.length() == 0)
                                                   ? getString(R.string.listening_to, ResourceHelper.getAppName(this, appNameResId))
                                                   : text;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // Download the track and play it when done.
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        // Only remote, non-live tracks can be downloaded; live streams and local
                        // files are skipped without a message.
                        if((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive())
                        {
                            int requestId = RequestCodeGenerator.next();
                            Playlist tempList = playlist;
                            String name = selectedItem.title;

                            // The play intent carries the index, player type, playlist id, the
                            // manager's action prefix and a PendingIntent that reloads
                            // Audio626952_playlist.json, so the service can find the list when the
                            // download finishes.
                            Intent playIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", menuItemIndex);
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                            if(tempList != null)
                            {
                                playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", tempList.id);
                            }
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio626952_PlaylistManager.getActionPrefix());
                            if((name != null) && !name.isEmpty())
                            {
                                playIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", name);
                            }

                            Intent loadIntent = Audio626952_PlaylistManager.createLoadIntent(this, "Audio626952_playlist.json");
                            // A fresh request code for each PendingIntent keeps it from matching
                            // an earlier one for an equal intent, which with flags 0 would be
                            // reused instead of created.
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                            if(autoPlayIntent != null)
                            {
                                if(audioCacheService != null)
                                {
                                    // With the cache service bound the download is queued directly
                                    // with the autoplay intent; otherwise the same request goes as
                                    // a DOWNLOAD intent.
                                    audioCacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent cacheIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio626952");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // Download the track without playing it.
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if((selectedItem != null) && selectedItem.isRemote() && !selectedItem.source.isLive())
                        {
                            if(audioCacheService != null)
                            {
                                // Downloads without autoplay, by direct call when the cache
                                // service is bound and by DOWNLOAD intent otherwise.
                                audioCacheService.download(selectedItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if(selectedItem != null)
                        {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                {
                    playTrack(menuItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio626952");
                    break;
                }
                case 15:
                {
                    playTrack(menuItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio626952");
                    break;
                }
                case 16:
                {
                    // Pauses only when the chosen row is the current track of the list the service
                    // is playing.
                    if((audioService != null) && (playlist != null) &&
                       playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    // Stops only when the chosen row is the current track of the list the service
                    // is playing.
                    if((audioService != null) && (playlist != null) &&
                       playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18:
                {
                    // Reset the saved playback position of the track.
                    if((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;

                        // For the current track the player also seeks to 0. For any other track
                        // only the stored progress is reset, which needs the cache service.
                        if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.uriAt(menuItemIndex), 0);
                            }
                            changed = true;
                        }
                        else if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.uriAt(menuItemIndex), 0);
                            changed = true;
                        }

                        // The list is repainted so the row shows its reset progress.
                        if(changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    if(playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if(selectedItem != null)
                        {
                            if(audioCacheService != null)
                            {
                                // Deletes the cached file by direct call when the cache service is
                                // bound and by DELETE intent otherwise.
                                audioCacheService.deleteCache(selectedItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return(super.onContextItemSelected(item));
            }
        }
        else if(playlist != null)
        {
            // Track info: the item is stored and the progress dialog (3) is shown; its
            // onPrepareDialog starts the fetch.
            AudioItem selectedItem = playlist.getItem(menuItemIndex);
            if(selectedItem != null)
            {
                trackInfoItem = selectedItem;
                showDialog(3);
            }
        }

        return(true);
    }

    private void requestPermissionsThenSet(int requestCode, int trackIndex)
    {
        // The pending pair is stored first, since the answer arrives later in
        // onRequestPermissionsResult or in a dialog callback.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When an explanation is due, the request waits for the user's OK. It passes
                // pendingRequestCode as the request code, so onRequestPermissionsResult sees 1, 2
                // or 3; every other button and cancel clear the pair.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which)
                                      {
                                          switch(which)
                                          {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  return;
                                              }
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Audio626952.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                                  return;
                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  return;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Permission has already been granted.
        switch(requestCode)
        {
            case 1:
                setAsRingtoneOrSound(trackIndex, 1);
                break;
            case 2:
                setAsRingtoneOrSound(trackIndex, 2);
                break;
            case 3:
                setAsRingtoneOrSound(trackIndex, 4);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves OK and Cancel and tells them apart by its which argument; the cancel
        // listener covers dismissal by back key or touch outside.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending pair is cleared for every request code, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        // On OK, opens the system write-settings screen for this package with request code 50, and
        // onActivityResult continues from there. The pending pair survives that round trip and is
        // cleared only on decline or cancel.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch(which)
                                  {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          return;
                                      }
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.valterio.laguhits2019.offline"));
                                          Audio626952.this.startActivityForResult(intent, 50);
                                          return;
                                      }
                                      default:
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          return;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from M on; earlier releases have no runtime check, so
        // true is returned.
        return((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    void showTrackInfo(final AudioItem trackGotten, final DownloadResult info)
    {
        // Called from a metadata task's listener: the task state is cleared at once, and the
        // dialog work is posted to the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog(3) discards the progress dialog so the next request builds a
                    // new one. The fields are filled before showDialog(2), because onPrepareDialog
                    // reads them.
                    removeDialog(3);
                    setTrackInfo(trackGotten, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackGotten.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html)
    {
        // A null uri, or one equal to lastBad7Html, counts as not new; onPrepareDialog then shows
        // empty info instead of starting LoadCallbacks.
        return((html != null) && !html.equals(lastBad7Html));
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: the activity keeps each one by id after creation and calls
        // onPrepareDialog before each showing, until removeDialog drops it.
        Dialog retValue;

        switch(id)
        {
            case 2:
            {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retValue = new AlertDialog.Builder(this)
                           .setTitle(R.string.track_info_dialog_title)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int buttonId)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                           .setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public final void onCancel(DialogInterface dialog)
                                  {
                                      showingTrackInfo = false;
                                  }
                              })
                           .create();
                break;
            }
            case 3:
            {
                // Progress dialog while the track info is fetched.
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                retValue = gettingInfoDialog;
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running metadata task and removes the
                // dialog, which is then built again for the next request.
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                retValue = super.onCreateDialog(id);
                break;
            }
        }

        return(retValue);
    }

    /**
     * Gets called every time the dialog is about to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For the info dialog, each optional section (artist, album, year, shoutcast, description)
        // shows its heading, line and text only when the text is non-empty, and hides all three
        // otherwise.
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && (trackInfoView != null))
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    // An empty or missing title shows the "no title" text instead of an empty
                    // field.
                    if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position so orientation changes work.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3)
        {
            // The progress dialog also starts the fetch. Live streams use LoadCallbacks unless
            // isNewHtml says the uri is not new; bundled assets use AssetMetadataTask; anything
            // else uses FileMetadataTask. Every path ends in showTrackInfo.
            final AudioItem trackToGet = trackInfoItem;
            if(trackToGet != null)
            {
                if(trackToGet.source.isLive())
                {
                    if(isNewHtml(trackToGet.uri))
                    {
                        trackInfoItem = trackToGet;
                        MetadataTask.Listener listener = new MetadataTask.Listener()
                        {
                            @Override
                            public void onMetadataLoaded(DownloadResult result)
                            {
                                showTrackInfo(trackToGet, result);
                            }
                        };
                        LoadCallbacks task = new LoadCallbacks(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { trackToGet.uri });
                        return;
                    }

                    // Skipping the fetch still shows the dialog, with empty info, so setTrackInfo
                    // falls back to the item's title only.
                    showTrackInfo(trackToGet, DownloadResult.empty());
                    return;
                }

                trackInfoItem = trackToGet;
                MetadataTask.Listener listener = new MetadataTask.Listener()
                {
                    @Override
                    public void onMetadataLoaded(DownloadResult result)
                    {
                        showTrackInfo(trackToGet, result);
                    }
                };

                if(trackToGet.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String track = trackToGet.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "tracks" and uri "a.mp3" the asset path is "tracks/a.mp3"; a
                        // null or empty folder opens the uri as is.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + track : track;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();

                        // An asset that cannot be opened still shows the dialog, with null info,
                        // so the user sees the title and description.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    showTrackInfo(trackToGet, null);
                                }
                            });
                        }
                        return;
                    }
                }

                FileMetadataTask metaTask = new FileMetadataTask(listener);
                trackInfoTask = metaTask;
                metaTask.execute(new String[] { trackToGet.uri });
                return;
            }

            // With no item to fetch, the progress dialog is removed through the handler rather
            // than inside its own preparation.
            if(handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            // The result code is not used; the grant is checked again with canWriteSettings, and
            // on success the stored action continues to the storage permission step.
            if(canWriteSettings())
            {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestPermissionsThenSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none, which hides the ringtone entry and blocks setting a ringtone.
        return((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        // ringtoneType is 1, 2 or 4. The checks run in order (storage mounted, playlist present,
        // valid index, not a live stream, telephony for ringtones), and each failure shows a toast
        // and stops.
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if(item != null)
                {
                    if(item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && (ringtoneType == 1))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The work runs in SetRingtoneService with the item, the list's folder and the
                    // type; its result comes back as a local broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value, such
        // as the action number 3, throws IllegalArgumentException, so callers must map actions to
        // types first.
        if(ringtoneType != 4)
        {
            switch(ringtoneType)
            {
                case 1:
                    return(getString(R.string.ringtone));
                case 2:
                    return(getString(R.string.notification_sound));
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }

        return(getString(R.string.alarm_sound));
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    private String getNowPlayingText(AudioItem item)
    {
        // "Listening to <title> (<artist>, <album>, <year>) <stream url>"
        String nowPlayingText = "";
        // With title "Song", artist "A" and album "B" the text is "Song (A, B)"; with only a year
        // "Y" it is "Song (Y)". A remote track appends a space and its uri, and a track without a
        // title falls back to its uri alone.
        if(item != null)
        {
            String title = item.title;
            if((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if(haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if(haveArtist)
                    {
                        title += artist;
                        if(haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveAlbum)
                    {
                        title += album;
                        if(haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if(haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;
                if(item.isRemote())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if((url != null) && (url.length() > 0))
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Every path goes through the listening_to format, so a null item produces the format with
        // empty text.
        return(getString(R.string.listening_to, nowPlayingText));
    }

    @Override
    public void onClick(View view)
    {
       if(view != null)
       {
           int id = view.getId();
           if(id == R.id.play)
           {
               if(audioService != null)
               {
                   // Play hands the shown list to the service and starts the current index, or 0
                   // when there is no list, with player type 0.
                   audioService.setPlaylist(playlist);
                   audioService.startIndex = 0;

                   // Start playing the selected song.
                   Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                   serviceIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                   serviceIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                   startService(serviceIntent);

                   getEventName();
                   getActivityTitleForAnalytics();
                   Analytics.trackEvent("Audio", "Play", "Audio626952");
               }
           }
           else if(id == R.id.pause)
           {
               if(audioService != null)
               {
                   startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
           }
           else if(id == R.id.stop)
           {
               if(audioService != null)
               {
                   startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
           }
           else if(id == R.id.prev)
           {
               // When the service plays another list, previous and next only move the shown list's
               // index and repaint the rows; nothing starts playing.
               if(isPlayingCurrentPlaylist())
               {
                   // Play the previous song.
                   startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
               }
               else if(playlist != null)
               {
                   playlist.previous();
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if(adapter != null)
                   {
                       adapter.notifyDataSetChanged();
                   }
               }
               else
               {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
           }
           else if(id == R.id.next)
           {
               if(isPlayingCurrentPlaylist())
               {
                   // Play the next song.
                   startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
               }
               else if(playlist != null)
               {
                   playlist.next(Playlist.AdvanceReason.MANUAL);
                   RecyclerView.Adapter adapter = recyclerView.getAdapter();
                   if(adapter != null)
                   {
                       adapter.notifyDataSetChanged();
                   }
               }
               else
               {
                   Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
           }
           else if(id == R.id.indicator_shuffle)
           {
               // Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
               if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               {
                   setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
               }
               else
               {
                   setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
               }
           }
           else if(id == R.id.indicator_repeat)
           {
               Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
               String toastText = "";
               boolean doChange = false;

               Playlist.RepeatMode mode = getRepeatMode();
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
               // each step; any other mode leaves doChange false.
               switch(mode)
               {
                   case OFF:
                       doChange = true;
                       newMode = Playlist.RepeatMode.ONE_TRACK;
                       toastText = getString(R.string.repeating_current_song);
                       break;
                   case ONE_TRACK:
                       doChange = true;
                       newMode = Playlist.RepeatMode.ALL_TRACKS;
                       toastText = getString(R.string.repeating_all_songs);
                       break;
                   case ALL_TRACKS:
                       doChange = true;
                       newMode = Playlist.RepeatMode.OFF;
                       toastText = getString(R.string.repeat_is_off);
                       break;
                   default:
                       break;
               }

               if(doChange)
               {
                   setRepeatMode(newMode, toastText);
               }
           }
       }
    }

    private void showRefreshAction()
    {
        // Expands the refresh item's action view. Before the menu exists it only records the
        // request in startProgressWhenReady.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }

        startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        // Collapses the action view if it exists and always clears the pending request, so
        // onCreateOptionsMenu does not start it again.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop clears the cached seek bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // With the service on this list the controls show its track. Otherwise they are reset
            // to the no-track state and the rows repainted, so no row stays highlighted.
            if((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown: no cached view,
                    // no status text, or the no-track text.
                    if((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                    {
                        // progressUpdater then keeps the seek bar moving once a second while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                        {
                            // fromUser filters out the setProgress calls made by code, so only a
                            // user's drag seeks, and only when the service plays this list.
                            if(fromUser && (audioService != null))
                            {
                                if(isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(getTimeString(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                        }
                    }
                );

                // The play or pause button is picked from the service's playing flag.
                setPlayButtonsVisible(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtonsVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Refresh the adapter to make sure correct item selected.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load Audio626952_playlist.json, passing maxAgeMillis as the allowed
        // age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.action.LOAD", null, this, Audio626952_PlaylistManager.class);
        loadIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626952_playlist.json");
        loadIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.valterio.laguhits2019.offline.Audio626952.PlaylistManager.action.SAVE", null, this, Audio626952_PlaylistManager.class);
        saveIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626952_playlist.json");
        // The intent carries only the file name, so the list goes to the manager through the
        // static last-playlist slot before the service starts.
        Audio626952_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayButtonsVisible(boolean shouldPlay)
    {
        // Pause shows only when asked for and the service plays this list; otherwise play shows.
        // When both buttons exist, exactly one of them is visible.
        boolean showingPause = shouldPlay && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(showingPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(showingPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
            // mode reset the icon and tint it secondary.
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted primary and
            // OFF secondary.
            switch(mode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // A single Toast is reused and only its text changes, so quick toggles update one toast
        // instead of queueing several.
        if((message != null) && (message.length() > 0))
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeText)
    {
        // The view is looked up once and cached; a missing view makes the call do nothing.
        if(totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        // Cached like the total time view; the blinker and stopBlinking use the same field.
        if(currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when no title view exists, so the title still survives in the
        // instance state.
        statusText = trackTitle;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if(trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the time view has been looked up; otherwise it stops the blinker and
        // leaves the time visible.
        if((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean cacheFileExists(String key)
    {
        // A null or empty name, or an unbound cache service, counts as a missing file, which makes
        // CacheSyncTask clear the flag or reset the entry.
        return((audioCacheService != null) && (key != null) && (key.length() > 0) &&
               new File(audioCacheService.getPath(key)).exists());
    }

    private void setTrackInfo(AudioItem item, DownloadResult info)
    {
        // Info counts only when non-null and not the DownloadResult.empty() instance, which is
        // compared by reference.
        if((info != null) && (info != DownloadResult.empty()))
        {
            String lineBreak = System.getProperty("line.separator");

            if(info.getSongTitle().length() > 0)
            {
                // Title "Radio" with song "X" becomes "Radio", two line breaks, then "X"; an empty
                // song title leaves just "Radio".
                trackInfoTitle = item.title + lineBreak + lineBreak + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // The shoutcast section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                .append(getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineBreak)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineBreak)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineBreak)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineBreak)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are cleared on each call, so those sections stay hidden in the
        // info dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String getTimeString(int milliseconds)
    {
        // Formats a time in milliseconds with TimeFormatter, as used for the elapsed time.
        return(TimeFormatter.format(milliseconds));
    }

    private void resetSeekBarAndTime()
    {
        // Looks the seek bar up again if onStop cleared it, then resets it and the elapsed time to
        // zero.
        if(seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        // Called for a paused player; stopBlinking undoes it.
        if(blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * if the service is already playing from an equivalent list.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing without a bound service or a list. When the service's list is another
        // object that matches the new one, the new list's current index is moved to the track the
        // service is actually on.
        if((audioService != null) && (newList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // A service list that is a different object from the shown list and does not match
                // the new one returns here, leaving the service untouched.
                if(!servicePlaylist.sameAs((Object)playlist))
                {
                    if(!servicePlaylist.matches(newList))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if it points at the service's
                    // current item; otherwise that item is searched in the new list, first by
                    // equality and then by uri.
                    if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if(index == -1)
                            {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the list leaves the new list's current index
                    // unchanged.
                    if(newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }

                // The new list also takes over the player state, so rows show the right playing or
                // paused mark.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    private void updateIndicators()
    {
        // Repaints both indicators from the stored modes, for example after a new list is swapped
        // in.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isPlayingRefreshNeeded()
    {
        return(true);
    }

    private static boolean isSeekBarRefreshNeeded()
    {
        return(false);
    }

    private static boolean isTitleRefreshNeeded()
    {
        return(true);
    }

    private static boolean isCacheRefreshNeeded()
    {
        return(false);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Category name used for this activity in analytics.
        return("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return(false);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    /**
     * Overridden with an empty body, so the base class implementation does not run when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }
}
