/*
 * Drives the Audio448836 screen under Robolectric through its list rows, buttons, menus and
 * context menu dialogs, and checks what the audio service plays, what the controls show and what
 * is stored in shared preferences. Each test opens the activity through an ActivityController and
 * calls the host's settle after each interaction, so the services and posted work it started have
 * run before anything is asserted. Without a saved playlist the screen shows three tones from its
 * arrays; savePlaylist writes "Audio448836_playlist.json" first, and the screen is expected to
 * load that file instead. Other tests cover track tags read from an asset, the alarm sound,
 * sharing, refreshing a saved playlist and reconciling the audio cache with files on storage.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Asset folder that holds the tone files used by the tracks.
     */
    private static final String FOLDER = "Audio448836/playlist_874940_634419_448836";
    private final AppHost host = new AppHost();
    private Application app;
    private ActivityController<Audio448836> controller;
    private Audio448836 screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private void open() throws Exception {
        // Builds the activity through create, start, resume and visible, then settles, so the list
        // and the player are bound before a test looks at them.
        controller = Robolectric.buildActivity(Audio448836.class).setup().visible();
        screen = controller.get();
        host.settle();
    }

    /** Saves a playlist file of count tracks, "Track 01" on, that play the three tones in turn. */
    private void savePlaylist(int count) throws Exception {
        // Four arrays of equal length, one entry per track, as setTracks takes them.
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] descriptions = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Cycles the three tones by index: 0 gives tone_a, 1 tone_c, 2 tone_e and 3 tone_a
            // again.
            files[i] = new String[]{"tone_a.wav", "tone_c.wav", "tone_e.wav"}[i % 3];
            // Numbers are one-based and padded to two digits, so index 25 gives "Track 26".
            titles[i] = String.format("Track %02d", i + 1);
            descriptions[i] = "";
            types[i] = "FILE";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio448836.class.getName(), "Audio448836");
        expander.ownerClass = Audio448836.class.getName();
        expander.folder = FOLDER;
        // Written to the app's private files under the name the screen loads its playlist from.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio448836_playlist.json", 0))) {
            new Playlist.PlaylistStorage(expander.setTracks(files, titles, descriptions, types).build()).write(out);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // The holder is null for a row that is not laid out, so a caller must scroll a far row
        // into view first or this throws.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the view and settles, so the service call the click starts has finished on return.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTheTracksOfItsArrays() throws Exception {
        open();
        assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone C", ((TextView) row(1).findViewById(R.id.title)).getText());
        assertEquals("A 523 Hz tone", ((TextView) row(1).findViewById(R.id.description)).getText());
        // The music controls are expected to sit in a SlidingPanel; with nothing played yet, play
        // is shown, pause is hidden and the title reads the no-track string.
        assertTrue(screen.findViewById(R.id.music_controls) instanceof SlidingPanel);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        open();
        row(1).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The tone's length is shown as "0:01" once it plays, and the tapped row's state view is
        // activated.
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.state).isActivated());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Acts as a user drag to 1200 ms; the player must seek there, and the current time shows
        // whole seconds, "0:01".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        host.settle();
        assertEquals(1200, player().getPosition());
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        int paused = player().getPosition();
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Resuming after a pause must continue within 100 ms of where it stopped, not from the
        // start.
        assertTrue(player().getPosition() >= paused && player().getPosition() < paused + 100);

        // Pausing the activity stores the player state and the current track index, here 1, in its
        // own preferences.
        controller.pause();
        assertEquals("Playing", screen.getPreferences(0).getString("playerState", null));
        assertEquals(1, screen.getPreferences(0).getInt("currentTrack", -1));
        controller.resume();
        // Stop from the menu leaves the player Stopped, shows play again and clears the title.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThePlayer() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        // From track 0, next gives 1; prev twice goes 1 to 0, then wraps to the last track, Tone
        // E.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Tone E", player().getTitle());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreSavedShownAndFollowed() throws Exception {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // When off, the shuffle icon is tinted with the accent as the toolbar theme tints it; when
        // on, with the plain accent.
        int offColor = ThemeUtils.tintedColorOf(ThemeUtils.themeOf(screen, R.style.ToolbarTheme), screen.getColor(R.color.accent));
        assertEquals(new android.graphics.PorterDuffColorFilter(offColor, android.graphics.PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        assertEquals(new android.graphics.PorterDuffColorFilter(screen.getColor(R.color.accent), android.graphics.PorterDuff.Mode.SRC_IN),
                shuffle.getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // The repeat button steps from off to ONE_TRACK, then ALL_TRACKS, each time saving the
        // mode and changing the icon.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).getString("REPEAT_MODE", null));
        // Under ALL_TRACKS, playing past the end of the last track, Tone E, wraps to Tone A.
        row(2).performClick();
        host.settle();
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone A", player().getTitle());
        // With repeat off the end of Tone A still moves on to Tone C, and the next click on the
        // button starts the cycle again at ONE_TRACK.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_off));
        host.play(AppHost.TRACK_MILLIS + 100);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void aLoadedPlaylistUnderASavedShuffleModePlaysAShuffledOrder() throws Exception {
        savePlaylist(6);
        // The shuffle mode is stored before the screen opens, so it is read at start.
        app.getSharedPreferences("com.zentelix.developer.AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        open();
        // A fixed seed makes the shuffled order the same on every run.
        ReflectionHelpers.setStaticField(Playlist.class, "random", new Random(1));
        row(0).performClick();
        host.settle();
        List<String> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            click(R.id.next);
            played.add(player().getTitle());
        }
        // Five next presses over six tracks must give five different titles, never the starting
        // Track 01 and not the plain order.
        assertEquals(5, new HashSet<>(played).size());
        assertFalse(played.contains("Track 01"));
        assertNotEquals(Arrays.asList("Track 02", "Track 03", "Track 04", "Track 05", "Track 06"), played);
    }

    @Test
    public void goToCurrentTrackShowsThePlayingRowOfALongList() throws Exception {
        savePlaylist(30);
        open();
        // Row 25 is scrolled into view so its holder exists to click; scrolling back to 0 detaches
        // it, as the null check shows.
        list().scrollToPosition(25);
        host.play(100);
        row(25).performClick();
        list().scrollToPosition(0);
        host.play(100);
        assertNull(list().findViewHolderForAdapterPosition(25));
        // Go to current track must bring the playing row back into view, with its state shown as
        // activated.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        host.play(100);
        assertEquals("Track 26", ((TextView) row(25).findViewById(R.id.title)).getText());
        assertTrue(row(25).findViewById(R.id.state).isActivated());
    }

    /**
     * Chooses the item and settles, so what it starts has finished.
     */
    private void choose(int position, int title) throws Exception {
        startChoosing(position, title);
        host.settle();
    }

    /** Chooses from a row's context menu, with what that starts left to run. */
    private void startChoosing(int position, int title) throws Exception {
        // The long click opens the context menu as an AlertDialog; the item whose text matches the
        // given string is clicked, and if none matches nothing happens.
        row(position).performLongClick();
        host.settle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(app.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void showsTheTagsOfAnAssetTrack() throws Exception {
        // The device's retriever knows an asset by the file and offset that its descriptor opens.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor descriptor, long offset) {
                try {
                    // Reads the descriptor's private number and resolves it through /proc/self/fd,
                    // so the key is the opened file's path followed by "@" and the offset.
                    Field fd = FileDescriptor.class.getDeclaredField("fd");
                    fd.setAccessible(true);
                    return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))) + "@" + offset;
                } catch (ReflectiveOperationException | IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Tags are registered under the same key that the transform gives for the asset's
        // descriptor, its offset and its length.
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/tone_a.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        }
        open();
        choose(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Concert A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("1939", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // The year heading shows because a year is set, the artist stays hidden because none is,
        // and the description comes from the screen's arrays.
        assertEquals(View.VISIBLE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A 440 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // Turned while the tags are read, with a saved playlist to load again: they still come.
        info.cancel();
        // A saved playlist makes the recreated screen load from the file; startChoosing leaves the
        // tag reading running while the screen is recreated.
        savePlaylist(3);
        startChoosing(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        // Android restores the progress dialog it managed; Robolectric leaves that to its user.
        screen.showDialog(3);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Concert A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void setsATrackAsTheAlarmSound() throws Exception {
        open();
        // The screen's option for the alarm sound, off in this build of it.
        ReflectionHelpers.setField(screen, "alarmEnabled", true);
        // Both permissions are granted so setting the alarm sound can write the settings and the
        // media store.
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS", "android.permission.WRITE_EXTERNAL_STORAGE");
        choose(0, R.string.audio_context_menu_alarm_sound);
        // The default alarm sound must now point at a media entry titled after the chosen track,
        // Tone A.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        try (Cursor cursor = app.getContentResolver().query(alarm, new String[]{"title"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Tone A", cursor.getString(0));
        }
    }

    @Test
    public void sharesWhatIsPlayingOrTheChosenTrack() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        // The menu shares the playing track, while the context menu shares the row chosen, Tone E,
        // even with Tone A playing.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsASavedPlaylistFromTheArrays() throws Exception {
        // A saved playlist of one track, "Old E", is shown instead of the screen's three arrays
        // until refresh.
        Playlist.PlaylistExpander old = new Playlist.PlaylistExpander(Audio448836.class.getName(), "Audio448836");
        old.ownerClass = Audio448836.class.getName();
        old.folder = FOLDER;
        Playlist saved = old.setTracks(new String[]{"tone_e.wav"}, new String[]{"Old E"}, new String[]{""}, new String[]{"FILE"}).build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio448836_playlist.json", 0))) {
            new Playlist.PlaylistStorage(saved).write(out);
        }
        open();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Old E", ((TextView) row(0).findViewById(R.id.title)).getText());
        // Refresh rebuilds the list from the arrays, writes it back to the playlist file, which
        // then reads back three tracks, and hands it to the player, so row 1 plays Tone C.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) row(0).findViewById(R.id.title)).getText());
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "Audio448836_playlist.json");
        assertEquals(3, new Playlist(storage, app).size());
        row(1).performClick();
        host.settle();
        assertEquals("Tone C", player().getTitle());
        assertTrue(player().isPlaying());
    }

    /** A cache whose Tone A is flagged with its file gone, and whose Tone C is DOWNLOADED with its file there. */
    private AudioCacheMap cacheOfAGoneAndAKeptFile() throws IOException {
        // Tone A has the flag but its path names a file that is never created; Tone C has an empty
        // file on storage and DOWNLOADED status without the flag.
        AudioCacheMap cache = new AudioCacheMap(null);
        File kept = new File(app.getFilesDir(), "tone_c.wav");
        new FileOutputStream(kept).close();
        cache.setPath("tone_a.wav", new File(app.getFilesDir(), "gone.wav").getPath());
        cache.setFlag("tone_a.wav", true);
        cache.setPath("tone_c.wav", kept.getPath());
        cache.setStatus("tone_c.wav", CacheItem.Status.DOWNLOADED);
        return cache;
    }

    private void assertReconciled() {
        // Once reconciled, Tone A's flag is gone while Tone C counts as downloaded, its file being
        // there.
        AudioCacheService service = host.service(AudioCacheService.class);
        assertFalse(service.isDownloaded("tone_a.wav"));
        assertTrue(service.isDownloaded("tone_c.wav"));
    }

    @Test
    public void theCacheSyncDropsTheFlagOfAFileThatIsGone() throws Exception {
        // Placed in the in-memory registry, so opening the screen reconciles a map that is already
        // loaded.
        AudioCacheService.putCache("audio_cache.dat", cacheOfAGoneAndAKeptFile());
        open();
        assertReconciled();
    }

    @Test
    public void aColdStartReconcilesTheCacheFileOnStorage() throws Exception {
        // Written only to storage, so the map must be read from the file when the screen opens and
        // reconciled the same way.
        cacheOfAGoneAndAKeptFile().write(app, "audio_cache.dat");
        open();
        assertReconciled();
    }
}
