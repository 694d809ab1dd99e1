/*
 * A sound-board audio service built on AudioService that names its own intent actions, plays on
 * the system stream and takes transient, duckable audio focus. onStartCommand maps each incoming
 * action to a playback call. The focus methods change focusState only when the helper reports
 * success, and use the request-based API on Android O and newer. The playback event hooks are
 * final no-ops, and playing a sound that is already playing restarts it.
 */
package com.zentelix.developer;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public final String getPlayAction() {
        return "com.zentelix.developer.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.zentelix.developer.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.zentelix.developer.soundboard.action.STOP";
    }
    @Override
    public final String getSkipAction() {
        return "com.zentelix.developer.soundboard.action.SKIP";
    }
    @Override
    public final String getRewindAction() {
        return "com.zentelix.developer.soundboard.action.REWIND";
    }
    @Override
    final int getStreamType() { return AudioManager.STREAM_SYSTEM; }
    @Override
    final int getFocusType() { return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT; }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, so the abandon call receives the same request object that the
        // request call used.
        if (audioFocusRequest == null) {
            // Accepting delayed gain lets the system grant focus later instead of refusing it;
            // pausing when ducked makes the system notify the listener instead of lowering the
            // volume itself.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }
    @Override
    final void abandonAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older devices take the branch that does
        // not use it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // State becomes NO_FOCUS only when focus was held and the helper reports that the
            // abandon succeeded; otherwise it is left as it is.
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NO_FOCUS;
            }
        } else {
            if (focusState == FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skips the request when focus is already held, so repeated plays do not request it
            // again.
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else {
            if (focusState != FocusState.FOCUSED && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and an unknown action falls through without effect.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.zentelix.developer.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.zentelix.developer.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.zentelix.developer.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Runs once the player is prepared: it marks the state Playing, shows the title with the
     * localized playing label in the notification, then starts playback.
     */
    public void onPrepared(MediaPlayer player) {
        setPlayerState(PlayerState.Playing);
        String msg = getCurrentTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")";
        updateNotification(msg);
        startPlayback();
    }

    @Override
    protected final void onSourceChanged(String url) {
    }
    @Override
    protected final void onTrackProgress(String url, long position) {
    }
    @Override
    protected final void onPlaybackStarted() {
    }
    @Override
    protected final void onPlaybackPaused() {
    }
    @Override
    protected final void onPlaybackStopped() {
    }
    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    final void play(Intent intent) {
        // restart the current sound from the beginning when it is already playing
        if (playerState == PlayerState.Playing && playbackController != null) {
            // Without SEEK_TO support no rewind happens, and the base play runs directly.
            if (playbackController.supportsCommand(PlaybackControl.PlayerCommand.SEEK_TO)) {
                playbackController.seekTo(0);
            }
        }
        super.play(intent);
    }
}
