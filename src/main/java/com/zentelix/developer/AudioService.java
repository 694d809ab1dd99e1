/*
 * Runs a playlist player as a Service driven by action intents: onStartCommand dispatches each
 * action, and playItem replaces any MediaPlayer with a new one wrapped in PlaybackControl, picks
 * its source and prepares it asynchronously. The prepared callback starts playback through
 * startPlayback, which plays only while audio focus is held, and the completion callback advances
 * the playlist or stops. Every state change goes through setPlayerState, which mirrors it into the
 * playlist and broadcasts it locally. A PLAY for a playlist not yet held waits until handOn,
 * reaching services through the static running set, passes the loaded playlist on the main thread.
 */
package com.zentelix.developer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer: an asset under the playlist's folder, a file
 * that the shared audio cache holds as downloaded, else the url. It holds audio focus while it
 * plays, shows a notification and broadcasts its state locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlayerState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    enum FocusState {
        NO_FOCUS,
        FOCUSED
    }

    private static final String EXTRA = "com.zentelix.developer.extra.";
    private static final String BROADCAST = "com.zentelix.developer.broadcast.";
    private static final String CHANNEL = "audio_player";
    /**
     * Skip moves forward 30 s and rewind moves back 10 s, both capped at the track's bounds.
     */
    private static final int SKIP_MILLIS = 30000;
    private static final int REWIND_MILLIS = 10000;
    /** The running services, told of a playlist the manager has loaded or expanded. */
    private static final Set<AudioService> running = Collections.newSetFromMap(new WeakHashMap<AudioService, Boolean>());

    /**
     * Mirrored into the playlist and broadcast by setPlayerState; hasTrack treats Stopped as no
     * track.
     */
    protected PlayerState playerState = PlayerState.Stopped;
    /**
     * Changes only when a request or abandon succeeds, or when the focus listener reports a
     * change.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    AudioFocusHelper audioFocusHelper;
    /**
     * Null whenever no player exists; releasePlayer clears it, and startPlayback, pause and seekTo
     * do nothing without it.
     */
    PlaybackControl playbackController;
    /** The track a PLAY waits to play until its playlist arrives. */
    int pendingTrackIndex;
    /**
     * Set when a PLAY waits for a playlist; cleared once handOn plays the waiting track or the
     * load PendingIntent turns out to be cancelled.
     */
    private boolean playOnReady;
    private String pendingPlaylistId;
    /**
     * True only while paused for lack of focus, so a focus gain resumes that pause and not one the
     * user asked for.
     */
    private boolean pausedForFocus;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set in playItem: true only when the track comes from an http or https url.
     */
    private boolean streaming;
    /**
     * Kept across PLAY intents that omit it and sent with every state broadcast.
     */
    private int playerType;
    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcaster;

    public String getPlayAction() {
        return "com.zentelix.developer.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.zentelix.developer.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.zentelix.developer.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.zentelix.developer.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.zentelix.developer.audio.action.NEXT";
    }

    public String getSkipAction() {
        return "com.zentelix.developer.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.zentelix.developer.audio.action.REWIND";
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Built once and kept, so abandoning focus passes the same request object that was used to ask
     * for it.
     */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusType())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        // Asks only when not already focused; Android O and later use the request object, older
        // versions the stream-based call. The state turns FOCUSED only when the request is
        // granted.
        if (focusState != FocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(getFocusType()))) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Focus is given up only when held, and the state drops to NO_FOCUS only when the abandon
        // succeeds.
        if (focusState == FocusState.FOCUSED && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Joining running lets handOn reach this service; the set's weak keys let an instance that
        // is never removed still be collected.
        running.add(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // The channel must exist on Android O and later before updateNotification posts on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Leaving running first keeps later hand-ons from choosing this service while it is torn
        // down.
        running.remove(this);
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and so is any action not listed here.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPrevAction().equals(action)) {
                // A negative index from the playlist, or -1 when none is held, plays nothing.
                moveTo(playlist != null ? playlist.previous() : -1);
            } else if (getNextAction().equals(action)) {
                moveTo(playlist != null ? playlist.advance(Playlist.AdvanceReason.MANUAL) : -1);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.zentelix.developer.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.zentelix.developer.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.zentelix.developer.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not restart the service after killing it unless start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Plays the TRACK_INDEX item of the playlist, or resumes it when it is the paused track. A PLAY
     * for a playlist (PLAYLIST_ID) that the service does not hold waits for it: the load
     * PendingIntent is sent, and onPlaylistLoaded or onPlaylistExpanded play the track.
     */
    void play(Intent intent) {
        // An intent without PLAYER_TYPE keeps the last type.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // Without TRACK_INDEX the playlist's current index is used, or 0 when no playlist is held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY naming a playlist other than the held one only records what to play: PLAYLIST_ID
        // "b" with TRACK_INDEX 3 while "a" is held stores "b" and 3, and handOn plays track 3 when
        // "b" arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            playOnReady = true;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                updateNotification(title);
            }
            // The sender supplies the PendingIntent that loads the playlist; without one the
            // service still waits for some other load to be handed on.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load can never deliver, so the wait is dropped; the pending id
                    // and index stay but no longer trigger playback.
                    playOnReady = false;
                }
            }
            return;
        }
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An out-of-range index falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // Play on the track already selected and loaded only resumes it from a pause; while it is
        // playing or preparing nothing changes.
        if (playlist.isSelectedIndex(index) && AudioItem.sameTrack(currentItem, playlist.itemAt(index)) && hasTrack()) {
            playIfPaused(intent);
            return;
        }
        playlist.setCurrentIndex(index);
        playItem(playlist.currentItem());
    }

    void playUrl(Intent intent) {
        // URL plays a single track outside the playlist, titled by TITLE or else by the url
        // itself.
        String url = intent.getDataString();
        if (url != null) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = url;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            builder.title = title != null ? title : url;
            playItem(builder.build());
        }
    }

    /**
     * The index only signals whether the playlist has a track to move to; the item played is
     * whatever the playlist now calls current.
     */
    private void moveTo(int index) {
        if (index >= 0) {
            playItem(playlist.currentItem());
        }
    }

    private void playItem(final AudioItem item) {
        // The old player is released first, so at most one MediaPlayer is held at a time.
        releasePlayer();
        currentItem = item;
        MediaPlayer player = new MediaPlayer();
        // The listeners capture this controller, so the prepared flag lands on the controller of
        // the player that actually prepared.
        final PlaybackControl controller = new PlaybackControl(player, item.type.isLiveStream());
        playbackController = controller;
        // Listeners hear Preparing, the track change and the new title before the source is
        // opened, so a later failure reaches them as Stopped followed by ERROR.
        setPlayerState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
        updateNotification(getCurrentTitle());
        onSourceChanged(item.url);
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                controller.prepared = true;
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // A finished track that is not the playlist's current item, such as one played
                // through URL, stops; so does a playlist whose advance returns a negative index.
                boolean fromPlaylist = playlist != null && AudioItem.sameTrack(currentItem, playlist.currentItem());
                if (fromPlaylist && playlist.advance(Playlist.AdvanceReason.COMPLETED) >= 0) {
                    playItem(playlist.currentItem());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                fail(item);
                return true;
            }
        });
        try {
            // Source order is asset, then a downloaded file in the shared cache, then the url
            // itself.
            String cachedPath = cachedPathOf(item);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // An asset path is joined under the playlist's folder: folder "music" with url
                // "a.mp3" opens "music/a.mp3"; with no folder the url is opened as is.
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                // Only an http or https url counts as streaming; a url with another scheme is
                // still handed to the player but not flagged.
                streaming = item.isRemote();
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void fail(AudioItem item) {
        // Stopping first releases the player and drops focus and the notification before listeners
        // hear the error naming the track's title.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.title)));
    }

    /**
     * The file of a track that the shared audio cache holds as downloaded, or null.
     */
    private static String cachedPathOf(AudioItem item) {
        // Only the map AudioCacheService holds for audio_cache.dat is consulted; a recorded path
        // whose file no longer exists falls back to the url.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null && item.url != null && cache.isDownloaded(item.url)) {
            String path = cache.pathOf(item.url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Playing is set before startPlayback, which turns it into Paused when focus cannot be
        // had.
        setPlayerState(PlayerState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Starts the player while the service holds audio focus; without it the track waits paused
     * until the focus listener's gain resumes it.
     */
    void startPlayback() {
        if (playbackController != null) {
            requestAudioFocus();
            if (focusState != FocusState.FOCUSED) {
                // Marks this pause as one that a focus gain may end.
                pausedForFocus = true;
                setPlayerState(PlayerState.Paused);
                updateNotification(getCurrentTitle());
                return;
            }
            playbackController.player.start();
            onPlaybackStarted();
        }
    }

    private void resume() {
        pausedForFocus = false;
        setPlayerState(PlayerState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /**
     * Pauses the track, giving up audio focus when asked to; a pause for a transient focus loss
     * keeps it.
     */
    void pause(boolean abandonFocus) {
        // Cleared first so a focus gain after a user pause does not restart playback; nothing else
        // happens unless the track is playing.
        pausedForFocus = false;
        if (playerState == PlayerState.Playing && playbackController != null) {
            playbackController.player.pause();
            // The paused position is stored in the playlist and reported through onTrackProgress.
            int position = getPosition();
            if (playlist != null) {
                playlist.position = position;
            }
            setPlayerState(PlayerState.Paused);
            updateNotification(getCurrentTitle());
            if (abandonFocus) {
                abandonAudioFocus();
            }
            onTrackProgress(currentItem.url, position);
            onPlaybackPaused();
        }
    }

    void stop() {
        // Release comes first, so getPosition and getDuration return -1 once the state is Stopped;
        // focus and the foreground notification are dropped after.
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
    }

    void skip() {
        int position = getPosition();
        // A position of -1 before preparing means no seek. At 50000 ms of a 60000 ms track, skip
        // seeks to min(80000, 60000) = 60000.
        if (position >= 0) {
            seekTo(Math.min(position + SKIP_MILLIS, getDuration()));
        }
    }

    void rewind() {
        int position = getPosition();
        // At 4000 ms, rewind seeks to max(-6000, 0) = 0, the track's start.
        if (position >= 0) {
            seekTo(Math.max(position - REWIND_MILLIS, 0));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * The intent is not read; only a paused track is resumed.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            resume();
        }
    }

    public void seekTo(int millis) {
        // Seeks only when the controller reports SEEK_TO support; listeners get the requested
        // position, not one read back from the player.
        if (playbackController != null && playbackController.supportsCommand(PlaybackControl.PlayerCommand.SEEK_TO)) {
            playbackController.seekTo(millis);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
            onTrackProgress(currentItem.url, millis);
        }
    }

    private void releasePlayer() {
        if (playbackController != null) {
            playbackController.player.release();
            playbackController = null;
            onPlaybackReset();
        }
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every state change is broadcast with the state's name and the current player type.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        // Every category on the intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shows the player's notification with the given text, opening the playlist's screen.
     */
    void updateNotification(String text) {
        // setOnlyAlertOnce keeps the frequent updates from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true);
        try {
            if (playlist != null && playlist.ownerClass != null) {
                Intent intent = new Intent(this, Class.forName(playlist.ownerClass)).putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, replacing its
                // extras each time.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        } catch (ClassNotFoundException e) {
            // no screen to open
        }
        Notification notification = builder.build();
        // Calling startForeground on each update keeps the service in the foreground and replaces
        // the notification under the same id.
        startForeground(R.id.audio_notification, notification);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayOnReady(boolean playOnReady) {
        this.playOnReady = playOnReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        handOn(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /**
     * Called on the playlist manager's thread: on the main thread each running service takes a
     * playlist that matches its own or that a PLAY waits for, and plays the waiting track.
     */
    private static void handOn(final Playlist loaded) {
        // The playlist swap and any playback start happen on the main thread rather than the
        // caller's.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A copy is iterated so the set can change during the loop.
                for (AudioService service : new ArrayList<>(running)) {
                    boolean waiting = service.playOnReady && ObjectUtils.equal(service.pendingPlaylistId, loaded.id);
                    if (waiting || loaded.matches(service.playlist)) {
                        // A matching playlist replacing a live one first gets the playing track
                        // selected, so the selection follows playback.
                        if (!waiting && service.hasTrack()) {
                            service.selectCurrentTrack(loaded);
                        }
                        service.playlist = loaded;
                        // A waiting index the loaded playlist does not have keeps the wait, and
                        // nothing plays until a later hand-on.
                        if (waiting && loaded.isValidIndex(service.pendingTrackIndex)) {
                            service.playOnReady = false;
                            loaded.setCurrentIndex(service.pendingTrackIndex);
                            service.playItem(loaded.currentItem());
                        }
                    }
                }
            }
        });
    }

    /**
     * Selects the playing track in a playlist that replaces the service's own, found as the same
     * item, else by its url; a track that is not in it leaves the selection as loaded.
     */
    private void selectCurrentTrack(Playlist loaded) {
        int index = loaded.items != null ? loaded.items.indexOf(currentItem) : -1;
        for (int i = 0; index < 0 && i < loaded.size() && currentItem.url != null; i++) {
            if (currentItem.url.equalsIgnoreCase(loaded.itemAt(i).url)) {
                index = i;
            }
        }
        if (index >= 0) {
            loaded.setCurrentIndex(index);
        }
        // The new playlist also takes the service's state, as setPlayerState would have set it.
        loaded.playerState = playerState;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * True while the track plays from its url rather than from an asset or a downloaded file.
     */
    public boolean isStreaming() {
        return streaming && hasTrack();
    }

    public boolean hasTrack() {
        return currentItem != null && playerState != PlayerState.Stopped;
    }

    /**
     * The title to show: the current track's, or the no-track text.
     */
    public String getTitle() {
        return hasTrack() ? getCurrentTitle() : getString(R.string.no_track);
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * The position in the track in ms, or -1 before it is prepared.
     */
    public int getPosition() {
        // The prepared flag keeps the player from being asked for a position before prepareAsync
        // finishes.
        return playbackController != null && playbackController.prepared ? playbackController.player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return playbackController != null && playbackController.prepared ? playbackController.player.getDuration() : -1;
    }

    protected void onSourceChanged(String url) {
    }

    protected void onTrackProgress(String url, long position) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackReset() {
    }

    /**
     * Asks for audio focus and follows it: a loss pauses the track, a transient loss until focus
     * comes back.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Created in onCreate, once the service can fetch system services.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int focusGain) {
            // Before Android O the helper registers itself as the listener, with the service's
            // stream type.
            return audioManager.requestAudioFocus(this, getStreamType(), focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // A gain resumes only a pause that was made for focus.
                if (pausedForFocus && isPaused()) {
                    resume();
                }
            } else {
                if (isPlaying()) {
                    // Any other change pauses a playing track: a permanent loss also gives up
                    // focus, a transient one keeps it. pausedForFocus is set after pause, which
                    // clears it, so only a transient loss is resumed by a later gain.
                    pause(change == AudioManager.AUDIOFOCUS_LOSS);
                    pausedForFocus = change != AudioManager.AUDIOFOCUS_LOSS;
                }
                focusState = FocusState.NO_FOCUS;
            }
        }
    }
}
