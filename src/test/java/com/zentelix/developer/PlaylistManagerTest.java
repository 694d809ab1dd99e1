/*
 * Tests the Audio448836 playlist manager service, which loads a playlist file and reports through
 * local broadcasts, expands a playlist from resource arrays and saves it, and can be cancelled.
 * save writes a playlist file of a chosen age, and load builds the LOAD intent. The recorder set
 * up in setUp collects every manager broadcast for the whole test, so later checks read its newest
 * entries. Two more tests check how a playing AudioService takes up a newly loaded list and how an
 * AudioItem survives a Parcel.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names carry the screen name, while extra keys do not.
     */
    private static final String ACTION = "com.zentelix.developer.Audio448836.PlaylistManager.action.";
    private static final String EXTRA = "com.zentelix.developer.PlaylistManager.extra.";
    private static final String FILE = "Audio448836_playlist.json";
    private final AppHost host = new AppHost();
    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host.boot();
        // One recorder per test, registered after boot, for all five manager broadcasts.
        broadcasts = Broadcasts.listen("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.zentelix.developer.Audio448836.PlaylistManager.broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void save(long age) throws Exception {
        Playlist playlist = PlayerServiceTest.screenPlaylist();
        // The age is in ms back from now, and the load's fresh or stale verdict is judged from
        // this timestamp.
        playlist.timestamp = System.currentTimeMillis() - age;
        // Current index 2 is saved, so a load can be checked to restore Tone E.
        playlist.setCurrentIndex(2);
        // Mode 0 is MODE_PRIVATE, which overwrites any earlier file.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
            new Playlist.PlaylistStorage(playlist).write(out);
        }
    }

    private Intent load() {
        return new Intent(ACTION + "LOAD", null, app, Audio448836_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    private String notLoadedStatus() throws Exception {
        app.startService(load());
        host.settle();
        // Broadcasts pile up over repeated calls, so only the newest is checked; actions and
        // received share their indexes.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.actions().get(broadcasts.received.size() - 1));
        // STATUS names the reason the load failed.
        return broadcasts.last().getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsAFreshPlaylist() throws Exception {
        save(1000);
        app.startService(load());
        host.settle();
        // Exactly one broadcast, so a successful load sends nothing else.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts.actions());
        assertEquals(PlayerServiceTest.SCREEN, broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The manager also records FRESH as its status.
        assertEquals(PlaylistStatus.FRESH, Audio448836_PlaylistManager.readStatus(app));
        Playlist loaded = Audio448836_PlaylistManager.getLastPlaylist();
        assertEquals(3, loaded.size());
        // The saved current index 2 comes back.
        assertEquals("Tone E", loaded.currentItem().title);
        assertEquals("Audio448836/playlist_874940_634419_448836", loaded.folder);
    }

    @Test
    public void aStaleMissingOrBrokenFileIsNotLoaded() throws Exception {
        // Two days old, 172800000 ms, is STALE, while the 1000 ms used in loadsAFreshPlaylist
        // counts as fresh.
        save(2 * 86400000L);
        assertEquals("STALE", notLoadedStatus());
        app.deleteFile(FILE);
        assertEquals("NOT_FOUND", notLoadedStatus());
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // JSON cut off just after the items array opens cannot be parsed.
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", notLoadedStatus());
        try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
            // Well-formed, fresh JSON whose one item has type SHOUTCAST is still expected to give
            // ERROR_LOADING.
            out.write(("{\"timestamp\": " + System.currentTimeMillis()
                    + ", \"items\": [{\"url\": \"http://127.0.0.1/live\", \"type\": \"SHOUTCAST\"}]}").getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", notLoadedStatus());
    }

    @Test
    public void aLoadWhileATrackPlaysKeepsItAndPlaysOnThroughTheLoadedList() throws Exception {
        save(1000);
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(PlayerServiceTest.screenPlaylist());
        // The player starts at track 1 on its own playlist built from the arrays.
        app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra("com.zentelix.developer.extra.TRACK_INDEX", 1));
        host.settle();
        app.startService(load());
        host.settle();
        Playlist loaded = player.getPlaylist();
        // Checks for the same instance, not just equal content: the player has switched to the
        // manager's loaded list.
        assertTrue(loaded == Audio448836_PlaylistManager.getLastPlaylist());
        // The playing index 1 wins over the index 2 stored in the file, and the player state
        // carries over as well.
        assertEquals(1, loaded.currentIndex());
        assertEquals(AudioService.PlayerState.Playing, loaded.playerState);
        // When track 1 ends, playback moves on to index 2 of the loaded list.
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone E", player.getTitle());
        assertTrue(player.isPlaying());
    }

    @Test
    public void expandsFromTheArraysAndSavesTheResult() throws Exception {
        // A skeleton with a folder, a repeat mode and a current track but no tracks; EXPAND fills
        // in the tracks from the arrays.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.folder = "Audio448836/playlist_874940_634419_448836";
        skeleton.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        skeleton.currentTrack = 1;
        Audio448836_PlaylistManager.setLastPlaylist(skeleton.build());
        AudioService player = host.service(AudioService.class);
        // The player shares the skeleton, so the test can see the expansion reach it.
        player.setPlaylist(Audio448836_PlaylistManager.getLastPlaylist());
        app.startService(new Intent(ACTION + "EXPAND", null, app, Audio448836_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio448836_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio448836_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio448836_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio448836_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.settle();
        // EXPANDED is sent before SAVED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        assertEquals(PlaylistStatus.SAVED, Audio448836_PlaylistManager.readStatus(app));
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, FILE);
        // Reads the file back through PlaylistStorage and builds a Playlist from it.
        Playlist saved = new Playlist(storage, app);
        assertEquals(3, saved.size());
        // This is track 1's description, because the skeleton's currentTrack of 1 is kept.
        assertEquals("A 523 Hz tone", saved.currentItem().description);
        assertEquals(skeleton.folder, saved.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertTrue(saved.matches(Audio448836_PlaylistManager.getLastPlaylist()));
        // The player's list now holds all 3 tracks.
        assertEquals(3, player.getPlaylist().size());
    }

    @Test
    public void aCancelStopsTheLoadQueuedBehindIt() throws Exception {
        // Age 0 makes the file fresh, so only the cancel can stop its load.
        save(0);
        // Built directly, so both commands, with start ids 1 and 2, reach the same service
        // instance before anything runs.
        ServiceController<Audio448836_PlaylistManager> manager = Robolectric.buildService(Audio448836_PlaylistManager.class).create();
        manager.withIntent(new Intent(ACTION + "CANCEL", null, app, Audio448836_PlaylistManager.class)).startCommand(0, 1);
        manager.withIntent(load()).startCommand(0, 2);
        host.settle();
        // The load queued after CANCEL gives one ERROR broadcast with CANCELLED_LOADING and no
        // PLAYLIST_LOADED.
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        assertEquals("CANCELLED_LOADING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.url = "http://127.0.0.1/live";
        builder.title = "Radio";
        builder.artist = "Band";
        builder.type = AudioItem.Type.LIVE_STREAM;
        AudioItem item = builder.build();
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at the end, so it must go back to 0 before reading.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy equals the original and keeps its type.
        assertEquals(item, copy);
        assertTrue(copy.type.isLiveStream());
    }
}
