package com.zentelix.developer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: opens the audio screen under Robolectric and writes what it shows to
 * target/screen.png and target/screen.txt (mvn -q test -Dtest=AppHost). It plays only Android's
 * part, which Robolectric leaves to its user: it starts and binds the services the app asks for,
 * runs their worker threads and the app's background tasks, and is the device that gives the
 * media player each track's length, has its storage mounted and a Wi-Fi connection. The tests use it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /** How long every track plays, in ms. */
    public static final int TRACK_MILLIS = 1500;

    /**
     * One controller per service class, as Android keeps one running instance of each.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each delivered start gets a higher id, as Android numbers them.
     */
    private int startId;

    /**
     * Sets up the device and makes the player and cache services bindable.
     */
    public AppHost boot() {
        // Every source reports a length of TRACK_MILLIS, so a track ends after 1.5 s of looper
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
        // Code that checks external storage finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The active network is a connected Wi-Fi connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Background work runs on the caller's thread inside execute instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // The screen binds the cache service by its class and the player by its actions.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Binding with the cache intent hands back the cache service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
        Intent playerIntent = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(playerIntent.getComponent(), service(AudioService.class).onBind(playerIntent));
        return this;
    }

    /**
     * The running service of that class, created as Android creates it when first asked for.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once, the first time the class is asked for.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers the services' start requests and runs the main thread and the services' worker
     * threads until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    public void settle() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Each pass can queue more work, so the loop repeats until a pass finds nothing left.
        while (true) {
            main.idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A worker thread that has quit is skipped, because its looper cannot be run.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // A service that has stopped itself, its work done, is destroyed.
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // Removed from the map, so a later start creates a fresh instance, as Android
                // would.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                }
            }
            // Takes one pending start per pass.
            Intent intent = shadowOf(app).getNextStartedService();
            // Ends only when no start is pending and the main thread is idle.
            if (intent == null && main.isIdle()) {
                return;
            }
            // Robolectric lists the screen's binds among the started services: the player's with
            // START, the cache's with no action. A bind starts nothing.
            String action = intent != null ? intent.getAction() : null;
            boolean bind = intent != null && (action == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : action.equals("com.zentelix.developer.audio.action.START"));
            if (intent != null && !bind) {
                // A start intent must name its component. The class comes from that name.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type);
                // startCommand is called with flags 0 and the next start id.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Lets time pass on the main thread, as a track plays. */
    public void play(long millis) throws ClassNotFoundException {
        // Advances the clock and runs the messages that fall due. settle then handles what they
        // triggered.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * Ends the app's process: destroys its services and drops what it held in static fields.
     */
    public void shutdown() {
        // Services are destroyed first, before the static state they may touch is reset.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Static state outlives a test in the same JVM, so it is cleared for the next one.
        AudioCacheService.putCache("audio_cache.dat", null);
        Audio448836_PlaylistManager.setLastPlaylist(null);
        // The singleton holds the old application and its receivers. Clearing it gives the next
        // run a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void start() throws Exception {
        boot();
        // setup runs create, start and resume, and visible attaches the window so the root view
        // has a size.
        Activity screen = Robolectric.buildActivity(Audio448836.class).setup().visible().get();
        settle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must exist, as it does in a Maven build.
        File target = new File("target");
        try (OutputStream out = new FileOutputStream(new File(target, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        try (OutputStream out = new FileOutputStream(new File(target, "screen.txt"))) {
            out.write(texts.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.print(texts);
        shutdown();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // isShown also checks the ancestors, so a hidden subtree is skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped. Each text takes one line, depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
