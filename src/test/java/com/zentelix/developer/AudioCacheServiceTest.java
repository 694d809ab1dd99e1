/*
 * Exercises the audio cache service under Robolectric: each test binds to it, serves audio from a
 * local HTTP server, starts its actions by intent and checks the broadcasts it sends, its entries
 * and the files on storage. The setup binds first, points the service at "audio_cache.dat" and
 * only then starts recording broadcasts, so each list of actions holds only what a test caused.
 * The host's settle call runs the started services and their queued work, so every intent a test
 * sends is followed by it before anything is asserted. The tests cover a download, an answer from
 * the cache, a failure, a cancel, a delete, save and load, a merge and a download recorded for
 * another cache file.
 */
package com.zentelix.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action prefix of the cache service; the broadcast names are made from it by swapping
     * "action." for "broadcast.".
     */
    private static final String ACTION = "com.zentelix.developer.AudioCache.action.";
    private static final String EXTRA = "com.zentelix.developer.extra.";
    /**
     * Served as the audio body; only its length, 100000, is checked against the file on storage.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final AppHost host = new AppHost();
    private final LocalServer server;
    private Application app;
    private AudioCacheService cache;
    private Broadcasts broadcasts;

    public AudioCacheServiceTest() throws IOException {
        server = new LocalServer();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host.boot();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to the service; keeping the instance lets the tests
                // call its methods and read its state directly.
                cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                // Every test works against the cache file "audio_cache.dat", which is also the
                // name read back from storage below.
                cache.switchCache("audio_cache.dat", true);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Runs the bind to the end, so the cache is set before any test uses it.
        host.settle();
        // Listening starts after the bind has settled, so anything the service broadcast while
        // binding is left out of the lists; each name is built as, for example,
        // "com.zentelix.developer.AudioCache.broadcast.DOWNLOADING".
        broadcasts = Broadcasts.listen(ACTION.replace("action.", "broadcast.") + "DOWNLOADING", ACTION.replace("action.", "broadcast.") + "DOWNLOADED",
                ACTION.replace("action.", "broadcast.") + "ALREADY_IN_CACHE", ACTION.replace("action.", "broadcast.") + "ERROR",
                ACTION.replace("action.", "broadcast.") + "DELETED", ACTION.replace("action.", "broadcast.") + "SAVED",
                ACTION.replace("action.", "broadcast.") + "LOADED");
    }

    @After
    public void tearDown() {
        host.shutdown();
        server.stop();
    }

    private void start(String action, String url) throws Exception {
        // Sends the action with the url as its FROM_URI extra and settles, so the work it starts
        // has finished on return.
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        host.settle();
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCacheAndTheTrackPlaysFromItsFile() throws Exception {
        String url = server.serve("/song.mp3", "audio/mpeg", AUDIO);
        AudioService player = host.service(AudioService.class);
        AudioItem.Builder track = new AudioItem.Builder();
        track.url = url;
        track.title = "Song";
        Playlist playlist = new Playlist.PlaylistExpander("screen", "Screen").build();
        playlist.items.add(track.build());
        player.setPlaylist(playlist);
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0);
        // The AUTOPLAY extras hand over a pending intent that plays track 0, so the player is
        // expected to start from the downloaded file rather than stream it.
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
        File file = new File(cache.getFilePath(url));
        assertEquals(AUDIO.length, file.length());
        assertTrue(cache.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertFalse(player.isStreaming());

        // The same url asked for again: three broadcasts came before it, so the answer from the
        // cache is at index 3 and carries the file's path as TO_PATH.
        start("DOWNLOAD", url);
        assertEquals("ALREADY_IN_CACHE", broadcasts.actions().get(3));
        assertEquals(file.getPath(), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aDownloadAnsweredFromTheCacheHoldsNoCount() throws Exception {
        String kept = server.url("/kept.mp3");
        // An empty file marked as downloaded makes the first DOWNLOAD answer straight from the
        // cache, before a real download runs.
        keepADownloadedFile(kept);
        start("DOWNLOAD", kept);
        String url = server.serve("/later.mp3", "audio/mpeg", AUDIO);
        start("DOWNLOAD", url);
        assertEquals(Arrays.asList("ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.actions());
        assertTrue(AudioCacheMap.read(app, "audio_cache.dat").isDownloaded(url));
        // After the answer from the cache and the download that follows, the service is expected
        // out of the foreground with no notification left.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerOrA404EndsInError() throws Exception {
        // The server answers with an HTML page; the error extra is expected to name its content
        // type, and a path with nothing served gives a 404 and leaves no file.
        String page = server.serve("/page", "text/html", "<html></html>".getBytes("UTF-8"));
        start("DOWNLOAD", page);
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "SAVED"), broadcasts.actions());
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        String missing = server.url("/missing.mp3");
        start("DOWNLOAD", missing);
        assertTrue(broadcasts.last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(new File(cache.getFilePath(missing)).exists());
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        final CountDownLatch halfSent = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Sends the first 20000 bytes, signals that, then waits up to ten seconds for the cancel
        // before sending the rest; a write that fails because the client has gone is swallowed.
        String url = server.serve("/slow.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 20000);
                    out.flush();
                    halfSent.countDown();
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 20000, AUDIO.length - 20000);
                } catch (InterruptedException | IOException e) {
                    // the client has gone
                }
            }
        });
        cache.startDownload(url);
        // The download runs in a separate service: its start intent is taken and fed to
        // onStartCommand directly, so the test can cancel it partway.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(download, 0, 1);
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // The cancel names the url, the current cache file and a time, and uses a later start id
        // than the download.
        downloader.onStartCommand(new Intent("com.zentelix.developer.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cache.currentFilename)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        cancelled.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(cache.isDownloaded(url));
        String path = download.getStringExtra(EXTRA + "TO_PATH");
        // Neither the target file nor its ".part" file may remain after the cancel.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    /** Puts a file of the url in the cache, held as downloaded, and returns it. */
    private File keepADownloadedFile(String url) throws IOException {
        // The file is created empty at the path the cache allocates for the url, and both the path
        // and the downloaded flag are recorded, as a finished download would leave them.
        File file = new File(cache.currentCache.allocatePath(url));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.currentCache.setPath(url, file.getPath());
        cache.setItemFlag(url, true);
        return file;
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = server.url("/kept.mp3");
        File file = keepADownloadedFile(url);
        start("DELETE", url);
        assertEquals(Arrays.asList("DELETED"), broadcasts.actions());
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void aSavedCacheLoadsBack() throws Exception {
        String url = server.url("/saved.mp3");
        cache.currentCache.setPath(url, "/music/saved.mp3");
        cache.setItemFlag(url, true);
        cache.setItemStatus(url, CacheItem.Status.READY);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        // Drops the in-memory map and the static entry for the file name, so LOAD_CACHE has to
        // read the saved file from storage.
        cache.currentCache = new AudioCacheMap(null);
        AudioCacheService.putCache("audio_cache.dat", null);
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class));
        host.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts.actions());
        assertTrue(cache.isDownloaded(url));
        assertEquals("/music/saved.mp3", cache.getFilePath(url));
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
    }

    @Test
    public void aChangeOrALoadDuringASaveIsNotLostToIt() throws Exception {
        String url = server.url("/saved.mp3");
        // A QUEUED status is saved first; the save intent is handled by hand, so the change to
        // READY comes after that save has run.
        cache.setItemStatus(url, CacheItem.Status.QUEUED);
        cache.saveCache("audio_cache.dat");
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Moves the clock on so the status change below happens at a later time than the save just
        // handled.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        cache.setItemStatus(url, CacheItem.Status.READY);
        host.settle();
        // With ONLY_IF_CHANGED the change must still be written; reading the file back must give
        // READY.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();
        assertEquals(CacheItem.Status.READY, AudioCacheMap.read(app, "audio_cache.dat").getItem(url).status);

        cache.saveCache("audio_cache.dat");
        Intent save = shadowOf(app).getNextStartedService();
        // Loading while the save intent is still pending starts no service of its own, which is
        // checked on the next line.
        cache.loadCache("audio_cache.dat");
        assertNull(shadowOf(app).peekNextStartedService());
        host.service(AudioCacheSaver.class).onHandleIntent(save);
        host.settle();
        // The three saves come before the load, so the load is expected to wait for the held save
        // rather than be lost to it.
        assertEquals(Arrays.asList("SAVED", "SAVED", "SAVED", "LOADED"), broadcasts.actions());
    }

    @Test
    public void anotherCacheFileIsMergedInAndDeleted() throws Exception {
        // A second cache file holding one downloaded entry, merged into the current one by the
        // loader with MERGE_AND_DELETE.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://127.0.0.1/other.mp3", "/music/other.mp3");
        other.setFlag("http://127.0.0.1/other.mp3", true);
        other.write(app, "Audio448836_cache.dat");
        cache.setItemStatus("http://127.0.0.1/mine.mp3", CacheItem.Status.QUEUED);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio448836_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.settle();
        assertTrue(cache.isDownloaded("http://127.0.0.1/other.mp3"));
        // The merge keeps the current map's own entry and leaves the static entry for
        // "audio_cache.dat" pointing at the same map.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem("http://127.0.0.1/mine.mp3").status);
        assertTrue(AudioCacheService.getCache("audio_cache.dat") == cache.currentCache);
        assertFalse(app.getFileStreamPath("Audio448836_cache.dat").exists());
        // After the merge the other file is removed from storage and reported as not found.
        assertTrue(AudioCacheService.isNotFound(app, "Audio448836_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = server.serve("/elsewhere.mp3", "audio/mpeg", AUDIO);
        String path = new File(app.getCacheDir(), "elsewhere.mp3").getPath();
        // The downloader is given another cache file name, so the finished download is expected in
        // "other_cache.dat", with its DOWNLOADED broadcast last, and not in the current cache.
        app.startService(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other_cache.dat"));
        host.settle();
        AudioCacheMap other = AudioCacheMap.read(app, "other_cache.dat");
        assertTrue(other.isDownloaded(url));
        assertEquals(path, other.pathOf(url));
        assertEquals("DOWNLOADED", broadcasts.actions().get(broadcasts.received.size() - 1));
        assertFalse(cache.isCached(url));
    }
}
