/*
 * Plays a Playlist through one MediaPlayer at a time, chosen by the action of each start command.
 * A play request for a different playlist that carries a load PendingIntent waits in
 * pendingPlaylistId and pendingTrackIndex until a PlaylistManager calls onPlaylistLoaded. That
 * callback hops to the main thread to swap in the playlist and play. play prepares a fresh player
 * asynchronously; onPrepared starts it, onCompletion asks the playlist for the next track, and
 * setup failures or onError stop playback. Every state change goes through setState, which mirrors
 * it into playlist.playerState, refreshes the foreground notification and broadcasts it.
 */
package com.valterio.laguhits2019.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist a screen hands over. Screens bind to it and start it with the
 * play, pause, stop, next and prev actions; it tells them of every change with local broadcasts,
 * after updating the shared playlist's state and current index.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped also follows every setup or
     * playback failure.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.example.laguhits2019.offline.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running instance, for the PlaylistManagers' hooks.
    private static volatile AudioService instance;
    // Screen class of each playlist id, for the notification; expanded playlists don't carry it.
    private static final Map<String, String> activityClassNames = new HashMap<String, String>();

    /**
     * Milliseconds to seek to when the next prepared track starts. onPrepared applies it once and
     * then resets it to 0, so only values above 0 have an effect.
     */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    private String nowPlayingText;
    /**
     * True only between onPrepared and the next releasePlayer. It guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * When true, handing over a playlist while stopped starts that playlist's current track at
     * once.
     */
    private boolean autoStart;
    /**
     * Id of a playlist requested by ACTION_PLAY that has not loaded yet; null when nothing is
     * waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that onPlaylistLoaded can reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only if it still points to this object, so a newer instance created in between
        // is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a screen binds again, instead of
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so the command is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is loaded first only when the request names a playlist other than the
            // current one and also carries a load intent. In every other case the index plays
            // within the current playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the manager has loaded the playlist (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id turns any later onPlaylistLoaded for it into a
                    // no-op.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // next returns false when there is nothing to advance to, and then playback stays as
            // it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager, on its worker thread, with a freshly loaded playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main looper, so the playlist, the player and the pending fields are
            // touched on the main thread, as they are in the other callbacks.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A loaded playlist whose id is not the awaited one is dropped, including one
                    // that arrives after a failed send or a newer request.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** Called by a PlaylistManager with the template of a playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist template) {
        rememberActivity(template);
    }

    /**
     * Keyed by playlist id, so a later entry replaces an earlier one. The map is static and also
     * read by updateNotification, hence the lock.
     */
    private static void rememberActivity(Playlist p) {
        if (p != null && p.id != null && p.activityClassName != null) {
            synchronized (activityClassNames) {
                activityClassNames.put(p.id, p.activityClassName);
            }
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        rememberActivity(playlist);
        // Starts only from Stopped and only with a current index of 0 or more, so a running track
        // is never interrupted.
        if (autoStart && state == State.Stopped && playlist != null && playlist.getCurrentIndex() >= 0) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A song is either loaded or playing. */
    public boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    public boolean isStreaming() {
        // An item counts as streaming only when it is not an asset and reports itself as remote.
        return currentItem != null && !currentItem.isAsset() && currentItem.isRemote();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds played, or -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in milliseconds, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        if (prepared) {
            // The broadcast carries the requested time, not the position the player actually lands
            // on.
            player.seekTo(milliseconds);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, milliseconds);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored in the playlist itself, so the next call to next() on that playlist sees it.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        // Covers both a missing playlist and a bad index. For example, index 5 on a three-item
        // list broadcasts the error and changes nothing else.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // The current index is set before loading, so the adapter and next/previous follow it even
        // if preparation later fails.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same item while paused resumes the existing player instead of reloading it.
        if (item == currentItem && state == State.Paused) {
            player.start();
            setState(State.Playing);
            return;
        }
        // The same item while already playing or preparing does nothing, so repeated taps do not
        // restart it.
        if (item == currentItem && (state == State.Playing || state == State.Preparing)) {
            return;
        }
        // Releasing sets prepared to false, so getPosition and getDuration return -1 until the new
        // track is prepared.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "songs" with uri "a.mp3" gives "songs/a.mp3". A null or empty folder uses
                // the uri alone.
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // onPrepared or onError follows later; until then the state stays Preparing.
            player.prepareAsync();
        } catch (IOException e) {
            fail(e.toString());
        } catch (RuntimeException e) {
            // Runtime exceptions from the player's setup calls end the same way as I/O errors:
            // Stopped, plus an error broadcast.
            fail(e.toString());
        }
    }

    private void pause() {
        // Only Playing can be paused; a pause while Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes. If the same item comes
        // back, the existing player is rewound instead of being rebuilt.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            if (playlist.getCurrentItem() == currentItem) {
                // Repeat one: play the same track again from the start.
                mp.seekTo(0);
                mp.start();
                setState(State.Playing);
            } else {
                play(playlist.getCurrentIndex());
            }
        } else {
            // At the end of the playlist the player is released and the state becomes Stopped.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Release first, then Stopped, which removes the notification, and then the error
        // broadcast.
        releasePlayer();
        setState(State.Stopped);
        broadcastError(message);
    }

    private void releasePlayer() {
        // Cleared even when there is no player, so getPosition and getDuration never reach a null
        // player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        updateNotification();
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type sent here is 0 on every broadcast.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // LocalBroadcastManager matches categories, so a receiver's IntentFilter must list
        // CATEGORY_DEFAULT to get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // While a track plays or is paused, a notification reopens its screen.
    private void updateNotification() {
        if (state == State.Stopped) {
            // true also removes the notification when foreground state ends.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, and creating an existing channel again
        // does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        String className;
        synchronized (activityClassNames) {
            // A playlist never passed through rememberActivity gets a notification without a
            // content intent.
            className = playlist != null ? activityClassNames.get(playlist.id) : null;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(state != State.Paused);
        if (className != null) {
            Intent open = new Intent().setClassName(this, className).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with
            // those of this intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Runs on every change to a non-stopped state and reposts under the same id, so one
        // notification is updated.
        startForeground(NOTIFICATION_ID, notification);
    }
}
