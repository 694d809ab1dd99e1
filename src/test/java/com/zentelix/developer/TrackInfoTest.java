/*
 * Tests the loaders that fetch stream status and audio tags, and the service that sets an asset as
 * a system sound. The two listeners append each callback's result to the shared answers list in
 * arrival order, so each test reads answers by index after host.settle has let the background
 * tasks finish. Stream status comes from a LocalServer page, and tags come from metadata
 * registered with Robolectric's ShadowMediaMetadataRetriever. setSound starts SetRingtoneService
 * and returns the broadcasts it sent.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String FOLDER = "Audio448836/playlist_874940_634419_448836";
    private final AppHost host = new AppHost();
    /**
     * Shared by both listeners; JUnit makes a new test instance, and so a new list, for each test.
     */
    private final List<Object> answers = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host.boot();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private final TrackInfoLoader.TrackInfoTaskListener streamListener = new TrackInfoLoader.TrackInfoTaskListener() {
        @Override
        public void onHtmlResponse(String url) {
            // The url given to onHtmlResponse lands here as a plain String.
            answers.add(url);
        }

        @Override
        public void onStreamInfo(StreamInfo info, Exception error) {
            // Holds either the parsed StreamInfo or the error, whichever is non-null.
            answers.add(info != null ? info : error);
        }
    };

    private final TrackInfoLoader.MetadataListener metadataListener = new TrackInfoLoader.MetadataListener() {
        @Override
        public void onMetadata(String title, String album, String artist, String year, Exception error) {
            // Tags go in title, album, artist, year order, or the error alone.
            answers.add(error != null ? error : Arrays.asList(title, album, artist, year));
        }
    };

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        LocalServer radio = new LocalServer();
        LocalServer website = new LocalServer();
        try {
            // Only /7.html is served while the loader is given /live, so the status is read from
            // that page on the stream's host and port.
            radio.serve("/7.html", "text/html", "<html><body>12,1,30,500,9,128,Morning Show</body></html>".getBytes("UTF-8"));
            new StreamInfoLoader(streamListener).execute(radio.url("/live"));
            host.settle();
            StreamInfo info = (StreamInfo) answers.get(0);
            // The six numbers map in order to listeners, status, peak, max, unique listeners and
            // bitrate, and the seventh field is the title.
            assertEquals(Arrays.asList(12, 1, 30, 500, 9, 128), Arrays.asList(info.listeners, info.status, info.peakListeners,
                    info.maxListeners, info.uniqueListeners, info.bitrate));
            assertEquals("Morning Show", info.getTitle());

            // A page without the comma-separated list.
            website.serve("/7.html", "text/html", "<html><body><h1>Welcome</h1></body></html>".getBytes("UTF-8"));
            String stream = website.url("/live");
            new StreamInfoLoader(streamListener).execute(stream);
            host.settle();
            // onHtmlResponse with the stream url comes first, then onStreamInfo with an exception.
            assertEquals(stream, answers.get(1));
            assertTrue(answers.get(2) instanceof Exception);
        } finally {
            // Stopped in finally, so a failed assert does not leave the servers running.
            radio.stop();
            website.stop();
        }
    }

    @Test
    public void readsTheTagsOfAnAssetOrAUrl() throws Exception {
        AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/tone_a.wav");
        // The shadow keys its metadata by data source, so this descriptor, offset and length
        // identify the asset.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Concert A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1939");
        new AssetInfoLoader(metadataListener).execute(asset);
        String url = "http://127.0.0.1/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        new UrlFetchTask(metadataListener).execute(url);
        String broken = "http://127.0.0.1/broken.mp3";
        // Registers a failure for this url, which the task reports as its error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("not audio"));
        new UrlFetchTask(metadataListener).execute(broken);
        // Cancelled at once; it is expected to call back nothing, which leaves three answers.
        new UrlFetchTask(metadataListener).execute(url).cancel(true);
        host.settle();
        assertEquals(3, answers.size());
        // Unset keys come back null, since only the title and year were registered for the asset.
        assertEquals(Arrays.asList("Concert A", null, null, "1939"), answers.get(0));
        assertEquals(Arrays.asList(null, "First", "The Band", null), answers.get(1));
        assertTrue(answers.get(2) instanceof IllegalArgumentException);
    }

    private Broadcasts setSound(String file) throws Exception {
        Broadcasts broadcasts = Broadcasts.listen("com.zentelix.developer.SetRingtoneService.RINGTONE_SET",
                "com.zentelix.developer.SetRingtoneService.ERROR");
        AudioItem.Builder item = new AudioItem.Builder();
        // A file name inside FOLDER, not a full path.
        item.url = file;
        item.title = "Tone A";
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.zentelix.developer.SetRingtoneService.AUDIO_ITEM", item.build())
                .putExtra("com.zentelix.developer.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.zentelix.developer.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.settle();
        return broadcasts;
    }

    @Test
    public void anAssetBecomesTheAlarmSound() throws Exception {
        Broadcasts broadcasts = setSound("tone_a.wav");
        assertEquals(Arrays.asList("RINGTONE_SET"), broadcasts.actions());
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // relative_path, _display_name and is_alarm are MediaStore columns of the copied file.
        try (Cursor cursor = app.getContentResolver().query(alarm, new String[]{"relative_path", "_display_name", "is_alarm"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(Environment.DIRECTORY_ALARMS, cursor.getString(0));
            assertEquals("tone_a.wav", cursor.getString(1));
            assertEquals(1, cursor.getInt(2));
        }
        long length = 0;
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // Counts the bytes of the copy; read returns -1 at the end, which ends the loop.
            for (int n; (n = copy.read(new byte[8192])) > 0; ) {
                length += n;
            }
        }
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/tone_a.wav")) {
            // The copy is as long as the asset.
            assertEquals(asset.getLength(), length);
        }
        // The ringtone setting is left unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aMissingAssetIsAnError() throws Exception {
        Broadcasts broadcasts = setSound("gone.wav");
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());
        // The error broadcast carries a message, and no alarm sound is set.
        assertNotNull(broadcasts.last().getStringExtra("com.zentelix.developer.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
