/*
 * Drives AudioService and SoundboardService under Robolectric by starting them with action
 * intents, then checks player state, titles, positions and broadcasts. setUp boots the AppHost and
 * binds AudioService to get the running instance. Every intent is followed by host.settle, so the
 * service has handled it before the asserts run, and host.play moves playback on by the given
 * number of milliseconds. screenPlaylist builds the three-track playlist that these tests and
 * PlaylistManagerTest share.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * The Audio448836 screen's class name, used as the playlist id and as the playlist's owner
     * class.
     */
    static final String SCREEN = Audio448836.class.getName();
    private final AppHost host = new AppHost();
    private Application app;
    /**
     * Stays null until onServiceConnected runs.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.boot();
        app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds the service through serviceRef, and its get returns the running
                // instance.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Settling after the bind lets the connection callback set service before any test reads
        // it.
        host.settle();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** The screen's playlist, built from its arrays as the playlist manager builds it. */
    static Playlist screenPlaylist() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Audio448836");
        // The folder is set as saved playlists carry it, and PlaylistManagerTest checks that it
        // survives a load.
        expander.folder = "Audio448836/playlist_874940_634419_448836";
        expander.ownerClass = SCREEN;
        // The four string arrays run in parallel with one entry per track: index 0 is Tone A, 1 is
        // Tone C and 2 is Tone E.
        return expander.setTracks(resources.getStringArray(R.array.Audio448836_track_files),
                resources.getStringArray(R.array.Audio448836_track_titles),
                resources.getStringArray(R.array.Audio448836_track_descriptions),
                resources.getStringArray(R.array.Audio448836_track_types)).build();
    }

    private void send(String action, int track) throws Exception {
        // TRACK_INDEX picks the playlist entry the action applies to.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra("com.zentelix.developer.extra.TRACK_INDEX", track));
        host.settle();
    }

    @Test
    public void playsATrackOfItsPlaylist() throws Exception {
        // Registered before the play, so the first state change is caught.
        Broadcasts broadcasts = Broadcasts.listen("com.zentelix.developer.broadcast.STATE_CHANGED",
                "com.zentelix.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone C", service.getTitle());
        assertEquals(AppHost.TRACK_MILLIS, service.getDuration());
        assertFalse(service.isStreaming());
        // One play gives three broadcasts: a state change, the new now-playing text, then a second
        // state change that ends at Playing.
        assertEquals(Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED"), broadcasts.actions());
        assertEquals("Playing", broadcasts.last().getStringExtra("com.zentelix.developer.extra.STATE"));
        // Index 1 is the NOW_PLAYING_TEXT_CHANGED broadcast.
        assertEquals("Tone C", broadcasts.received.get(1).getStringExtra("com.zentelix.developer.extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), 0);
        host.play(500);
        send(service.getPauseAction(), 0);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(500, service.getPosition());
        // Pausing stores the 500 ms position in the playlist as well as in the player.
        assertEquals(500, service.getPlaylist().position);
        // A play for the paused current track resumes at 500 rather than starting again at 0.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(500, service.getPosition());
        send(service.getStopAction(), 0);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        // Stop drops the track, so the title falls back to the no_track string and the position
        // reads -1.
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getTitle());
        assertEquals(-1, service.getPosition());
    }

    /** Plays the track to its end and returns the index playing then, or -1 once stopped. */
    private int afterTheEndOf(int track, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) throws Exception {
        Playlist playlist = screenPlaylist();
        playlist.repeatMode = repeat;
        playlist.shuffleMode = shuffle;
        // In shuffle mode tracks are visited in the order 2, 0, 1; sequential mode ignores this
        // order.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), track);
        // Running 100 ms past the track's length makes sure its end has been reached.
        host.play(AppHost.TRACK_MILLIS + 100);
        // Reads the index from the playlist passed in, so the result holds only while the service
        // keeps that same instance.
        return service.isPlaying() ? playlist.currentIndex() : -1;
    }

    @Test
    public void aTrackEndAdvancesByTheModes() throws Exception {
        // Sequential: 0 goes on to 1, and 2 is last, so OFF stops, ONE_TRACK replays 2 and
        // ALL_TRACKS wraps to 0. With the shuffle order 2, 0, 1: 0 comes after 2; 1 is last in the
        // order, so OFF stops and ALL_TRACKS wraps to the order's first, 2.
        assertEquals(1, afterTheEndOf(0, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        assertEquals(-1, afterTheEndOf(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        assertEquals(2, afterTheEndOf(2, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL));
        assertEquals(0, afterTheEndOf(2, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL));
        assertEquals(0, afterTheEndOf(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE));
        assertEquals(-1, afterTheEndOf(1, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE));
        assertEquals(2, afterTheEndOf(1, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilTheManagerLoadsIt() throws Exception {
        Playlist saved = screenPlaylist();
        // A current timestamp keeps the saved playlist fresh, so the manager will load it.
        saved.timestamp = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio448836_playlist.json", 0))) {
            new Playlist.PlaylistStorage(saved).write(out);
        }
        // The manager's load intent goes to the service inside a PendingIntent, and the service,
        // which has no playlist set in this test, is expected to end up playing track 2 of the
        // loaded list.
        Intent load = Audio448836_PlaylistManager.createLoadIntent(app, "Audio448836_playlist.json");
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.zentelix.developer.extra.TRACK_INDEX", 2)
                .putExtra("com.zentelix.developer.extra.PLAYLIST_ID", SCREEN)
                .putExtra("com.zentelix.developer.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals("Tone E", service.getTitle());
        // The service ends up on the list read from the file, at the requested index 2.
        assertTrue(saved.matches(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().currentIndex());
    }

    @Test
    public void aTrackWaitsPausedUntilTheSystemGrantsAudioFocus() throws Exception {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Only the next focus request fails, so the later grant has to come from the listener call
        // below.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.setPlaylist(screenPlaylist());
        send(service.getPlayAction(), 0);
        host.play(500);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        // Without focus the track waits paused, so 500 ms of host time leave the position at 0.
        assertEquals(0, service.getPosition());
        // The foreground notification already names the waiting track.
        assertEquals("Tone A", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // Gives the listener the service registered a focus gain, after which the next 500 ms move
        // the position to 500.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.play(500);
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void soundboardRestartsASoundThatIsPlaying() throws Exception {
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(screenPlaylist());
        Intent play = new Intent(soundboard.getPlayAction(), null, app, SoundboardService.class)
                .putExtra("com.zentelix.developer.extra.TRACK_INDEX", 1);
        app.startService(play);
        host.settle();
        host.play(800);
        assertEquals(800, soundboard.getPosition());
        // A second play of the sound that is already playing rewinds it to 0 and keeps it playing,
        // rather than pausing it.
        app.startService(play);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, soundboard.getPlayerState());
        assertEquals(0, soundboard.getPosition());
        assertEquals("Tone C", soundboard.getTitle());
    }

    @Test
    public void soundboardAnswersItsOtherIntents() throws Exception {
        SoundboardService soundboard = host.service(SoundboardService.class);
        String action = "com.zentelix.developer.soundboard.action.";
        // URL plays the intent's data as a stream, titled from the TITLE extra.
        app.startService(new Intent(action + "URL", Uri.parse("http://127.0.0.1/jingle.mp3"), app, SoundboardService.class)
                .putExtra("com.zentelix.developer.extra.TITLE", "Jingle"));
        host.settle();
        host.play(1000);
        assertEquals("Jingle", soundboard.getTitle());
        assertTrue(soundboard.isStreaming());
        // Both intents are queued before a single settle and handled in order: pause first, then
        // rewind to 0.
        app.startService(new Intent(action + "PAUSE_IF_PLAYING", null, app, SoundboardService.class));
        app.startService(new Intent(action + "REWIND", null, app, SoundboardService.class));
        host.settle();
        assertTrue(soundboard.isPaused());
        assertEquals(0, soundboard.getPosition());
        // PLAY_IF_PAUSED is sent twice: the first resumes, and the second finds the sound playing
        // and leaves it so.
        app.startService(new Intent(action + "PLAY_IF_PAUSED", null, app, SoundboardService.class));
        app.startService(new Intent(action + "PLAY_IF_PAUSED", null, app, SoundboardService.class));
        host.settle();
        assertTrue(soundboard.isPlaying());
        // SKIP is expected to leave the soundboard stopped.
        app.startService(new Intent(action + "SKIP", null, app, SoundboardService.class));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, soundboard.getPlayerState());
    }
}
