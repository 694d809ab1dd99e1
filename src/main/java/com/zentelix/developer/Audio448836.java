/*
 * Runs a screen that lists one playlist of audio tracks and lets the user play them, change
 * shuffle and repeat, manage cached downloads, view track details, share tracks or set one as a
 * ringtone, notification or alarm sound. Playback is delegated to a bound AudioService and
 * downloads to a bound AudioCacheService, and both answer through local broadcasts caught by the
 * inner receivers. The playlist either comes back asynchronously from Audio448836_PlaylistManager
 * (load, expand and save requests, answered by PlaylistManagerReceiver) or is built at once from
 * four string-array resources in onCreate. The `playlist` field and the service's playlist are
 * kept in step by syncServicePlaylist, setPlaylist calls and matching checks, and most UI updates
 * first ask isPlayingThisPlaylist. onStart binds the services and registers the receivers, onStop
 * saves, unbinds and unregisters them, and shuffle and repeat modes persist in a named
 * SharedPreferences file.
 */
package com.zentelix.developer;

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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import java.util.ArrayList;

public class Audio448836 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectionListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavHelper navHelper = new AndromoActivity.NavHelper();
    /**
     * Background colour from the last onToolbarSwatchReady call whose swatch was not -1; it is
     * painted onto the music_controls layout.
     */
    private int swatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Set only by playerConnection when the service connects and cleared only in onDestroy, so
     * after an unbind it can still refer to the old service while serviceBound is false. Every use
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's connection callback and onStop's unbind or a disconnect;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2) and then read by
     * onPrepareDialog and onSaveInstanceState to fill the text and save its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is reset to 0 for each new track, saved
     * only while the dialog is showing, and restored by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The info* strings are the contents of the track info dialog. applyStreamInfo or the metadata
     * listener writes them, onPrepareDialog(2) shows them, and they go through the instance-state
     * bundle so a recreated dialog shows the same text.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose details are being fetched; non-null means progress dialog 3 is in use.
     * onSaveInstanceState saves it as "GettingTrackInfo" so a recreated screen can start the fetch
     * again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem. The progress dialog's cancel listener and onDestroy cancel
     * it, and the completion paths set it back to null.
     */
    TrackInfoLoader pendingTask;
    /**
     * Url of the last live stream whose info request answered with html. Live streams with this
     * url skip the fetch and show the dialog without stream details. Volatile keeps a write from
     * the loader's callback visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.hasSaved found a saved playlist. It turns on the refresh menu item, the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks to start track 0 once both the playlist and the player service are present; whichever
     * of onServiceConnected and refreshPlaylistAdapter runs with both in place consumes it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedOnConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a busy indicator; null until the options
     * menu is built or when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation that was asked for before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved in the instance state.
     */
    private boolean progressStarting;
    /**
     * Whether the options menu keeps the refresh item; set together with playlistExpandable and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be visible; its OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It is replaced by the loaded or expanded playlist from the manager,
     * or by the service's own instance when that matches, so code must not keep an older
     * reference.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    /**
     * Views found lazily by id and kept. onStop sets titleView and seekBar back to null, and
     * playTrack clears titleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet; onCreate fills it from AccentUtils.currentIndex, and the share
     * fallback text passes it to AccentUtils.nameOf.
     */
    int accentIndex = -1;
    /**
     * A pending sound request: 1 ringtone, 2 notification, 3 alarm, with the track index in
     * pendingTrack. -1 in either field means nothing is pending. Both are cleared after each
     * outcome so a later permission answer cannot act on a stale track.
     */
    private int permissionRequest = -1;
    private int pendingTrack = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built here pass 0 as PLAYER_TYPE.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, with its text replaced for each new message.
     */
    private Toast toast = null;
    /**
     * Placeholder colours until applyToolbarTheme, called from onCreate, replaces them with
     * theme-derived values.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives. Checking both in onStart keeps it from asking for a second binding while
     * the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: true means the next tick shows the current time label, false
     * means it hides it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on the UI thread even when a loader calls back from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once and reset after the playlist and service are both ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. The binder carries a serviceRef, and getting the service through
     * it is the only way audioService is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on connect: it shows the service's state, blinks the time if this playlist is
        // paused, then brings the two playlists together. A service playlist that matches ours is
        // adopted, and a missing or empty one is given ours. The service is left waiting without
        // auto-play (pendingTrackIndex 0, setPlayOnReady false) before any autoplay request is
        // honoured.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // Needs both sides: with no playlist yet, the PLAYLIST_LOADED or PLAYLIST_EXPANDED
            // receiver or refreshPlaylistAdapter reconciles them later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The field now refers to the service's playlist, so the adapter is pointed at
                    // it too; the list and the player then read the same selection and order.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.pendingTrackIndex = 0;
                        audioService.setPlayOnReady(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is simply replaced by ours.
                    audioService.setPlaylist(playlist);
                    audioService.pendingTrackIndex = 0;
                    audioService.setPlayOnReady(false);
                }

                // An explicit track from the intent takes precedence over the plain autoplay flag;
                // both flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService stays set, and onStart uses serviceBound to
        // decide whether to bind again.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it settles which cache file the service uses,
     * merges an older screen-specific cache file, and syncs the playlist's cache entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The service must use "audio_cache.dat". A cache under another non-empty name is stored
        // with putCache and saved before switching. A cache with no name is replaced through
        // switchCache with true, and an absent one through switchCache with false.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            AudioCacheService service = cacheService;
            if ("audio_cache.dat".length() > 0) {
                if (service.currentCache != null) {
                    if (!"audio_cache.dat".equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.putCache(service.currentFilename, service.currentCache);
                            service.saveCache(service.currentFilename);
                            service.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    service.switchCache("audio_cache.dat", false);
                }
            }

            // When a separate "Audio448836_cache.dat" exists and is not the active file,
            // AudioCacheLoader is started to merge it in and delete it (MERGE_AND_DELETE true).
            AudioCacheService mergeService = cacheService;
            if ("Audio448836_cache.dat".length() > 0
                    && !AudioCacheService.isNotFound(mergeService, "Audio448836_cache.dat")
                    && !"Audio448836_cache.dat".equals(mergeService.currentFilename)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.zentelix.developer.extra.FILENAME", "Audio448836_cache.dat");
                intent.putExtra("com.zentelix.developer.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // Reconciles entries as soon as the cache service is available; a later LOADED
            // broadcast runs the sync again.
            syncCache();
        }

        // Clears the bound flag so onStart binds again, and drops cacheStore.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Only the flag is flipped here. Whether another tick follows is decided by
                // BlinkTimer and by stopBlinking, not by this runnable.
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the position once a second. It reposts itself only while the service reports
     * isPlaying, so a pause or stop ends the loop until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time label then reads 0:00 instead
                    // of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio448836.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" share line for a track: the title followed, in parentheses, by the
     * non-empty artist, album and year joined with ", ". Remote items also get their url after a
     * space, and an item with no title falls back to the url alone. A null item leaves the text
     * empty. Example: title "Song", artist "Ann", no album, year "2001" gives "Song (Ann, 2001)".
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one detail is present, so a bare title
                // stays "Song" rather than "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For remote items the url is appended after a space when the title is non-empty,
                // e.g. "Song (Ann)" becomes "Song (Ann) " followed by the url; local items share
                // only the title text.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                // With no title, the url stands in, or the text stays empty when the url is empty
                // too.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The final text is always formatted into the listening_to string, including when it is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is allowed. It records the
     * request code and track first, because the storage permission answer comes back later through
     * the dialog or onRequestPermissionsResult. With storage write access already granted, it sets
     * the sound at once and clears the pending state.
     */
    private void setTrackAsSoundWithPermission(int request, int track) {
        this.permissionRequest = request;
        this.pendingTrack = track;
        // A result other than PERMISSION_GRANTED means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the user first sees a confirm dialog,
            // and the system prompt is requested only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cancel clears the pending request so a stale track index is not
                            // reused later.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                pendingTrack = -1;
                                return;
                            }
                            // On OK the stored permissionRequest is passed as the request code,
                            // so the answer arrives under 1, 2 or 3.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio448836.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
                                return;
                            }
                            // Any other button value is treated like Cancel.
                            default: {
                                permissionRequest = -1;
                                pendingTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back or outside the dialog also drops the pending request.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // No explanation needed: the system prompt is shown directly, with the request code 1,
            // 2 or 3 that onRequestPermissionsResult maps back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Request codes map to sound types: 1 gives the ringtone, 2 the notification sound, 3
        // the alarm sound, matching soundTypeName.
        switch (request) {
            case 1: {
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }
        // The request finished synchronously, so nothing remains pending.
        this.permissionRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the age limit. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.zentelix.developer.Audio448836.PlaylistManager.action.LOAD", null, this, Audio448836_PlaylistManager.class);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", "Audio448836_playlist.json");
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With real stream info the title gets the
     * stream's own title after a blank line, and the stream section lists status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Example: item "Radio" and stream
     * title "News" give "Radio", two line separators, then "News".
     */
    private void applyStreamInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // StreamInfo.none() is a shared "no info" value, checked by reference, which the error
        // paths pass in place of real data.
        if (info != null && info != StreamInfo.none()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty stream title leaves infoTitle as the item title alone, without the blank
            // line.
            infoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.listeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those sections for streams.
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Completes a stream info request. It clears the pending fetch at once, then posts the dialog
     * switch to the main-thread handler, because the loader callback may arrive outside the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before showing the info dialog. showDialog(2)
                    // then runs onPrepareDialog, which copies the info fields just set into the
                    // views.
                    removeDialog(3);
                    applyStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the neutral tintColor. SHUFFLE keeps the current
     * drawable and recolours it with accentColor, and any other mode falls back to the neutral
     * look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, then updates
     * the icon, stores the mode name under "PLAYLIST_MODE" and shows the message if there is one.
     * Shuffling reorders this playlist first, so its order can be copied to the service's.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        // The service copy gets our order when the sizes agree or the service has no items.
        // Example: our order holds 10 entries and the service lists 10 tracks, so the order is
        // copied; with 12 service tracks it shuffles on its own instead.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedOrder = false;
                Playlist own = this.playlist;
                if (own != null && own.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0
                        || own.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(own.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // commit writes synchronously, so a mode read straight afterwards through readShuffleMode
        // already sees the new value.
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending in accentColor because the last setColorFilter
     * replaces earlier filters.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.colorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service, copies it into this screen's playlist, updates the
     * icon, stores the name under "REPEAT_MODE" and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one listener, so that listener must switch on the button id; the cancel
     * listener covers back and outside taps, which press neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button appears only when the service is playing this screen's playlist; playback
     * of another playlist shows the play button here. Exactly one of the two buttons is visible
     * when both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs the bound cache service to map a url to its file path; with no service, or a null or
     * empty url, it returns false without touching storage.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * A null url returns false, so a live stream without a url is never fetched and gets the plain
     * dialog.
     */
    private boolean isDifferentFromLastBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of setting a sound where WRITE_SETTINGS is missing. That permission is granted on
     * a system settings screen rather than through the runtime prompt, so OK opens that screen for
     * this package and onActivityResult continues the request on return.
     */
    private void requestWriteSettingsWithPermission(int request, int track) {
        this.permissionRequest = request;
        this.pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequest = -1;
                        pendingTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.zentelix.developer"));
                        // Request code 50 is what onActivityResult checks before re-entering
                        // setTrackAsSoundWithPermission with the stored request and track.
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        permissionRequest = -1;
                        pendingTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over; the service keeps its
        // current playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            // If the service has no playlist yet, the new one is handed over directly, keeping
            // whatever selection it already has.
            if (current != null) {
                Playlist.refresh();
                Playlist own = this.playlist;
                // The playlists count as the same when they are one object or when all ten
                // compared fields are equal; then no matching check and no selection search run.
                boolean same = true;
                if (own != current) {
                    if (own != null) {
                        if (!ObjectUtils.equal(current.name, own.name) || !ObjectUtils.equal(current.ownerClass, own.ownerClass)
                                || !ObjectUtils.equal(current.loadMode, own.loadMode) || !ObjectUtils.equal(current.folder, own.folder)
                                || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.timestamp, own.timestamp)
                                || !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.position, own.position)
                                || !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that does not match the new one is left in place; the
                    // method returns without setting anything.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when its item is the same
                    // track the service is playing. Otherwise the playing item is searched for in
                    // the new list, first with equals and then by url ignoring case.
                    int index = current.currentIndex();
                    if (index == -1 || !AudioItem.sameTrack(current.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Example: the playing item moved from position 3 to 5 and no longer
                            // equals any entry, but its url matches entry 5 ignoring case, so
                            // index becomes 5.
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries over the service's current player state so the list
                // shows the right play or pause marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // pendingTrackIndex is reset each time the service receives a playlist from this
            // screen.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingTrackIndex = 0;
        }
    }

    /**
     * Null or empty messages show nothing. The first call creates the Toast with empty text, and
     * later calls only replace the text and show it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Colours the player controls. A color of -1 means none was supplied, so the primary colour of
     * the toolbar_theme attribute is used; if that attribute is 0, accentColor keeps its previous
     * value. Play, pause, previous, next, the title and both time labels get accentColor, and the
     * shuffle and repeat indicators get tintColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.primaryColorOf(ThemeUtils.themeOf(this, theme));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // tintColor starts as the accent and, when a toolbar theme exists, becomes
        // ThemeUtils.tintedColorOf that theme and the accent.
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.tintedColorOf(ThemeUtils.themeOf(this, toolbarTheme), this.accentColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }

        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.accentColor);
        }

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.accentColor);
        }
    }

    /**
     * Last step of setting a sound, after both permissions. It checks in order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and, for ringtones only,
     * telephony. Each failure shows a long toast and stops. On success SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type, and answers with RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setTrackAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An invalid index, such as -1 from a cleared pendingTrack, leaves item null and
                // ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.itemAt(index);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone needs telephony. Notification and alarm sounds work on devices
                    // without a phone.
                    if (!deviceHasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.zentelix.developer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.zentelix.developer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.zentelix.developer.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the total time label up once and keeps it; a layout without the label is tolerated
     * silently.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index. It selects the index in this screen's playlist, reads the item from
     * the adapter's playlist, hands this screen's playlist to the service and sends it the play
     * action with TRACK_INDEX. Nothing is sent when the item or service is missing;
     * onServiceConnected replays autoplay requests once the service arrives.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.itemAt(index);
        }

        // The service gets this screen's playlist before the play intent, so the index in
        // TRACK_INDEX refers to that list.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.pendingTrackIndex = 0;
            this.audioService.setPlayOnReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.zentelix.developer.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi load the title from the
            // service again on its next run.
            this.titleView = null;
            // When not bound yet, it binds with the same intent, and playerConnection then calls
            // updatePlaybackUi; when bound, the UI is refreshed now.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Looks the current time label up once and keeps it; stopBlinking and the blink runnable need
     * this cached view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the fixed "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sound types map to names: ringtone, notification or alarm sound. Any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int soundType) {
        int nameRes;
        // TYPE_ALARM is tested first; ringtone and notification go through the switch, and any
        // other value throws.
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons see the latest title.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from resources in the background. The template playlist is filled with
     * folder, automatic load mode, the saved shuffle and repeat modes and this class name, then
     * stored with setLastPlaylist before the manager service is started. The manager gets the four
     * track resource arrays and saves afterwards; PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast ends the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zentelix.developer.Audio448836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio448836_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio448836/playlist_874940_634419_448836";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = readShuffleMode();
        expander.repeatMode = readRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio448836_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio448836_track_files);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio448836_track_titles);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio448836_track_descriptions);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio448836_track_types);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", "Audio448836_playlist.json");
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or is remembered in progressStarting when the menu item is not
        // built yet.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first call and swapping its
     * playlist afterwards. It then scrolls to the "listIndex" saved by savePlaybackState and
     * consumes any autoplay request when the service is already connected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's private file, separate from getAppPrefs that holds the
        // modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Both are needed to play; without a service, onServiceConnected performs the same
        // autoplay step later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                // && binds before ||: it plays when the service is preparing, or when it is paused
                // on a different playlist. Example: paused on this same playlist, so nothing
                // starts, but the request is still cleared.
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !matches) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No explicit track and no autoplay flag: nothing to start, and the flag is left
                // as it is.
                if (!this.pendingAutoPlay) {
                    return;
                }
                boolean matches = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Reached from both branches, so an explicit track also clears the general autoplay
            // flag.
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes, opened in private mode.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.zentelix.developer.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as default. Enum.valueOf never returns null and throws
     * IllegalArgumentException for an unknown stored name, so the playlist, service and OFF
     * fallbacks below run only if the preferences object is null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences preferences = getAppPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as readRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences preferences = getAppPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes the first fully visible list row, plus the playlist's player state name and current
     * index, to the activity's private preferences. Nothing is written while the layout manager is
     * missing. Called from onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, for example on an empty list. It is
            // saved as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        // Player state and current track are written only when a playlist exists;
                        // the list position is always written.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    // commit is synchronous, so the values are on disk before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reconciles the playlist's cache entries in the background, in place of a sync that is still
     * running.
     */
    private void syncCache() {
        if (this.cacheService != null) {
            if (this.cacheSyncTask != null) {
                this.cacheSyncTask.cancel(true);
            }
            // The new task is told which activity to read before execute, because it reads the
            // playlist and both services through that reference in the background.
            this.cacheSyncTask = new CacheSyncTask();
            this.cacheSyncTask.activity = this;
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Gate for nearly all playback UI: true only when the service is known and reports a playlist
     * that matches this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission needs no runtime grant, so the answer is true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean deviceHasPhone() {
        // A null manager counts as having a phone. PHONE_TYPE_NONE means no telephony.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Without a menu item yet, the
     * request is kept in progressStarting and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressStarting = false;
        } else {
            this.progressStarting = true;
        }
    }

    /**
     * Puts the seek bar to 0 and the time label to "0:00", used when playback stops.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build does not restart
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStarting = false;
    }

    /**
     * Redraws the whole player area from the service. When this playlist is playing it enables
     * seeking, sets the maximum to the duration, refreshes title and times, restarts the
     * one-second progress loop if playing, and shows the right button. Otherwise it resets
     * everything to "no track", stops the blink and redraws the list. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop clears the cached reference.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view is not cached, no status is known,
                    // or it still reads no_track, so a newer broadcast title is not overwritten by
                    // an older service title.
                    if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTitle());
                    }

                    int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The progress loop is scheduled here; progressUpdater stops reposting once
                    // the service is no longer playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call. User drags move the time label in any
                // case but seek the service only while it plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Not this playlist, or no service: the controls show an idle state with both times at
            // "0:00".
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager with setLastPlaylist and asks it to save the
     * playlist file; a PLAYLIST_SAVED or ERROR broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zentelix.developer.Audio448836.PlaylistManager.action.SAVE", null, this, Audio448836_PlaylistManager.class);
        intent.putExtra("com.zentelix.developer.PlaylistManager.extra.FILENAME", "Audio448836_playlist.json");
        // The playlist is stored before the service starts, so it is already set when the save
        // runs.
        Audio448836_PlaylistManager.setLastPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The running flag makes repeated calls harmless; the first tick comes after the timer's
     * delayMillis.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            BlinkTimer timer = this.blinkTimer;
            if (!timer.running) {
                timer.handler.postDelayed(timer.task, timer.delayMillis);
                timer.running = true;
            }
        }
    }

    /**
     * Stops the blink timer. It leaves the time label visible so blinking never ends on the hidden
     * phase.
     */
    private void stopBlinking() {
        // Does nothing until the current time label has been looked up once, since it has to make
        // that label visible again.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            BlinkTimer timer = this.blinkTimer;
            timer.handler.removeCallbacks(timer.task);
            timer.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode indicators from the stored modes, not from the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(readShuffleMode());
        updateRepeatIcon(readRepeatMode());
    }

    /**
     * Called by the adapter when a row is tapped; a negative index, as a row without a position
     * would report, is ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) and its item id carries the row index, which
     * onContextItemSelected reads back. An invalid index adds nothing, and a null item gets the
     * generic header and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.itemAt(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setTrackAsSound.
            if (this.ringtoneEnabled && deviceHasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared navHelper with the "material" key whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the WRITE_SETTINGS screen. The result code is not read;
     * canWriteSettings is checked again, and when it now passes, the stored request continues to
     * the storage-permission step. When it does not pass, the pending request is dropped. super
     * runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must still be set; a Cancel in the earlier dialog would have
                // cleared them.
                if (this.permissionRequest != -1 && this.pendingTrack != -1) {
                    setTrackAsSoundWithPermission(this.permissionRequest, this.pendingTrack);
                }
            } else {
                this.permissionRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents, previous and next use the service only while it plays this playlist, and the two
     * indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play sends this screen's playlist and its current index, or 0 with no playlist;
                // without a bound service the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.pendingTrackIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.zentelix.developer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.zentelix.developer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, or nothing is, previous and next only move
                // this playlist's selection and redraw the list without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes based on the stored mode, not on the
                // playlist field.
                if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = readRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles context menu choices. The item id is the row index and the group id selects the
     * action. An item id of -1 goes to the superclass; every other choice is consumed and returns
     * true, except groups outside the listed ones, which reach the superclass through the inner
     * default.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the else branch further down; every other group
            // goes through this switch.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // Each sound type first needs WRITE_SETTINGS; without it the system
                        // settings screen is opened, and the request resumes in onActivityResult.
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsWithPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsWithPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (canWriteSettings()) {
                                setTrackAsSoundWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsWithPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        // Share uses getShareText for the row's track and falls back to a line
                        // built from the accent name when that text is empty; no intent is sent
                        // when the track or playlist is missing.
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem track = this.playlist.itemAt(itemId);
                                if (track != null) {
                                    String text = getShareText(track);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AccentUtils.nameOf(this, accentIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            // Group 11 downloads a track and plays it when done. It builds a
                            // PendingIntent that starts AudioService's PLAY action for this row,
                            // carrying the playlist id, the manager's action prefix, the title and
                            // a second PendingIntent that reloads the saved playlist. That bundle
                            // goes to the bound cache service, or to AudioCacheService through a
                            // DOWNLOAD intent with AUTOPLAY true.
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.itemAt(itemId);
                                    // Only downloadable, non-live tracks can be cached; others
                                    // fall through to the final return true with nothing done.
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestIdGenerator, so the play and load intents stay
                                        // distinct.
                                        int requestId = RequestIdGenerator.nextId();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.zentelix.developer.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.zentelix.developer.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.zentelix.developer.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.zentelix.developer.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                                        }
                                        playIntent.putExtra("com.zentelix.developer.extra.PLAYLIST_MANAGER_PREFIX", Audio448836_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.zentelix.developer.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio448836_PlaylistManager.createLoadIntent(this, "Audio448836_playlist.json");
                                        playIntent.putExtra("com.zentelix.developer.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestIdGenerator.nextId(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (this.cacheService != null) {
                                                this.cacheService.download(track.url, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.zentelix.developer.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.zentelix.developer.extra.FROM_URI", track.url);
                                            downloadIntent.putExtra("com.zentelix.developer.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.zentelix.developer.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Group 12 queues a download without autoplay, through the bound
                            // service or a DOWNLOAD intent with AUTOPLAY false.
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.itemAt(itemId);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.startDownload(track.url);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.zentelix.developer.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.zentelix.developer.extra.FROM_URI", track.url);
                                        downloadIntent.putExtra("com.zentelix.developer.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Group 13 cancels a download, only when the cache lists the url as
                            // QUEUED or DOWNLOADING; FileDownloader gets the url, the current time
                            // and the active cache file name.
                            case 13:
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem track = this.playlist.itemAt(itemId);
                                    if (track != null) {
                                        AudioCacheService service = this.cacheService;
                                        String url = track.url;
                                        if (service.currentCache != null && url != null && url.length() > 0) {
                                            CacheItem.Status status = service.currentCache.getStatus(url);
                                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                                Intent cancelIntent = new Intent("com.zentelix.developer.FileDownloader.action.CANCEL",
                                                        null, service.getApplicationContext(), FileDownloader.class);
                                                cancelIntent.putExtra("com.zentelix.developer.extra.FROM_URI", url);
                                                cancelIntent.putExtra("com.zentelix.developer.extra.TIMESTAMP", System.currentTimeMillis());
                                                cancelIntent.putExtra("com.zentelix.developer.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                                service.startService(cancelIntent);
                                                return true;
                                            }
                                        }
                                    }
                                }
                                return true;
                            // Groups 14 and 15 both play the row; they and a successful group 11
                            // reach the shared analytics calls after the inner switch.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            // Pause (16) and stop (17) act only when the service plays this
                            // playlist and the row is its selected track; otherwise the choice is
                            // consumed with no effect.
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectedIndex(itemId)) {
                                    this.audioService.pendingTrackIndex = 0;
                                    this.audioService.setPlayOnReady(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectedIndex(itemId)) {
                                    this.audioService.pendingTrackIndex = 0;
                                    this.audioService.setPlayOnReady(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            // Group 18 restarts a track. For the current track the service seeks
                            // to 0; in every case with a cache service, the saved progress under
                            // the row's key is reset to 0, and the list is redrawn when anything
                            // changed.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isSelectedIndex(itemId)) {
                                        this.audioService.pendingTrackIndex = 0;
                                        this.audioService.setPlayOnReady(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.keyAt(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.keyAt(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            // Group 19 deletes the row's cached file, through the bound service or
                            // a DELETE intent to AudioCacheService.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem track = this.playlist.itemAt(itemId);
                                    if (track != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteItem(track.url);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.zentelix.developer.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.zentelix.developer.extra.FROM_URI", track.url);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                // Storing the track and showing dialog 3 is the whole step; onPrepareDialog(3)
                // reads pendingItem and starts the fetch.
                AudioItem track = this.playlist.itemAt(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    this.pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen, restores saved dialog and menu state, reads an autoplay track from the
     * intent, and decides where the playlist comes from. If the manager is still loading or
     * expanding, the screen waits for its broadcast. Otherwise a saved playlist is loaded
     * asynchronously, or, when none exists, a playlist is built at once from the four track
     * arrays.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Local broadcasts stay inside this process; onStart registers every receiver through this
        // manager and onStop unregisters them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio448836_activity_title);
        // The music controls come from a ViewStub; a failed inflate hides the stub instead of
        // leaving an empty area.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the inflated layout's own id, which
            // onToolbarSwatchReady finds as music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in the layout: later code such as updatePlaybackUi calls it
        // without a null check.
        this.recyclerView = findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        // Read only once per instance; a value already set is kept.
        if (this.accentIndex == -1) {
            this.accentIndex = AccentUtils.currentIndex(this);
        }

        int index = 0;
        boolean restoringTrackInfo;
        // These keys mirror onSaveInstanceState; the title is shown again right away from
        // StatusText.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running, so the screen is treated as restoring
            // track info even if the dialog itself was not showing.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressStarting = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // onCreate always starts with no pending autoplay; only the "AutoPlayTrack" extra can ask
        // for a track here.
        this.pendingAutoPlay = false;
        // While the manager is busy, its PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers
        // the playlist instead.
        if (!Audio448836_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.hasSaved(this);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The age limit is 86400000 ms, 24 hours, normally, and 0 while the track info
                // dialog is showing or being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // No saved playlist: the playlist is built synchronously here from the resource
                // arrays, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio448836/playlist_874940_634419_448836";
                expander.state = Playlist.PlaylistExpander.State.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio448836_track_files);
                String[] titles = resources.getStringArray(R.array.Audio448836_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio448836_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio448836_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.RUNNING;
                buildItems:
                {
                    // All four arrays must exist and have equal length; otherwise items stays
                    // null. Example: 5 files but 4 titles leaves no items, and the playlist is
                    // still built and shown.
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (; index < length; index++) {
                            if (expander.state == Playlist.PlaylistExpander.State.CANCELLED) {
                                break buildItems;
                            }
                            String file = files[index];
                            // AudioItem.Type.valueOf throws IllegalArgumentException if a type
                            // string names no constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[index]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.url = file;
                            builder.title = titles[index];
                            builder.description = descriptions[index];
                            builder.type = type;
                            AudioItem track = builder.build();
                            expander.items.add(track);
                        }
                    }
                    // The timestamp and DONE state are set after the loop, also when the arrays
                    // did not line up.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.DONE;
                }
                // The built playlist takes the stored shuffle and repeat modes and this class's
                // name as owner, like the one expandPlaylist sends.
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = readShuffleMode();
                expander.repeatMode = readRepeatMode();
                expander.ownerClass = getClass().getName();
                // refreshPlaylistAdapter then shows the list and, if the service is already bound,
                // handles an autoplay request.
                this.playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state, the refresh flags come from whether a saved playlist exists; a
            // recreated screen keeps the values restored from the bundle.
            if (bundle == null) {
                this.needRefresh = this.playlistExpandable = Playlist.hasSaved(this);
            }
            // A running expand means a refresh is in progress, so the spinner is shown until the
            // manager broadcasts.
            if (Audio448836_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
        // The current rotation is read once from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch colour yet, so the theme's colours apply until onToolbarSwatchReady
        // supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * The platform builds each managed dialog once per id until removeDialog, and calls
     * onPrepareDialog before each showing. Dialog 2 is the track info view, and dialog 3 is the
     * indeterminate progress shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // labels and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // the next request builds it fresh.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar or removed, and refresh is kept only
     * when needRefresh holds, in which case a spinner requested earlier is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStarting) {
                startRefreshAnimation();
            }
        } else {
            // Without refresh, refreshItem is cleared so later animation requests only set
            // progressStarting.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items it fully handles return true; the rest, including the two
     * shuffle choices after they are applied, go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Jumping to the current track needs this playlist to be playing and the service's
            // item to be the same track as the playlist's selection; otherwise a toast says there
            // is none.
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && this.audioService.hasTrack()
                        && AudioItem.sameTrack(this.audioService.getCurrentItem(), this.playlist.currentItem())) {
                    this.layoutManager.scrollToPosition(this.playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Saves the list position and state before re-expanding the playlist from resources.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat menu choices are ignored without a playlist and then passed to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's live title, adding the url for remote items; with
            // nothing playing it uses the playlist's selected item.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    // A service title equal to no_track is not worth sharing, so it leaves the
                    // text empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    text = getShareText(this.playlist.currentItem());
                }
                // Empty text falls back to a "listening to" line built from the accent name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AccentUtils.nameOf(this, accentIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedOnConfig = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. For the info dialog (2) each section
     * shows only when its text is non-empty, otherwise its heading, divider and text are all
     * hidden. For the progress dialog (3) it starts the fetch of details for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when the description section is
                        // visible.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted instead of called directly, so the scroll happens after this
                            // prepare call returns and the dialog is on screen.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Fetch details for pendingItem: live streams go to StreamInfoLoader, asset tracks to
            // AssetInfoLoader and others to UrlFetchTask, each kept in pendingTask so cancellation
            // can reach it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose url equals lastBadHtml is not fetched again; the dialog opens
                    // at once with only its title and description.
                    if (isDifferentFromLastBadHtml(item.url)) {
                        this.pendingItem = item;
                        StreamInfoLoader loader = new StreamInfoLoader(new TrackInfoLoader.TrackInfoTaskListener() {
                            @Override
                            public void onHtmlResponse(String url) {
                                // The url that answered with html is recorded so it is not
                                // fetched again.
                                lastBadHtml = url;
                            }

                            @Override
                            public void onStreamInfo(StreamInfo info, Exception error) {
                                // An error is turned into StreamInfo.none(), so a failed stream
                                // request still shows the dialog, only without stream details.
                                showTrackInfo(item, error != null ? StreamInfo.none() : info);
                            }
                        });
                        this.pendingTask = loader;
                        loader.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.none());
                    return;
                }
                this.pendingItem = item;
                // Shared by the asset and url fetches: it closes the progress dialog, shows a
                // toast on error, or fills the info fields with empty stream details and opens
                // dialog 2.
                TrackInfoLoader.MetadataListener listener = new TrackInfoLoader.MetadataListener() {
                    @Override
                    public void onMetadata(String title, String album, String artist, String year, Exception error) {
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        if (error != null) {
                            Toast.makeText(Audio448836.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            return;
                        }
                        infoTitle = title;
                        infoAlbum = album;
                        infoArtist = artist;
                        infoYear = year;
                        infoShoutcast = "";
                        infoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks are opened from the APK's assets by file descriptor, which can
                // throw IOException when the path does not exist.
                if (item.isAsset()) {
                    AssetInfoLoader loader = new AssetInfoLoader(listener);
                    this.pendingTask = loader;
                    try {
                        String url = item.url;
                        // After a restart the saved playlist may still be loading: this screen's
                        // folder holds its assets.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio448836/playlist_874940_634419_448836";
                        // The path joins folder and file name with "/", or uses the file name
                        // alone for a null or empty folder; e.g. folder "F" and url "a.mp3" give
                        // "F/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        loader.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // The failure is reported on the handler, so the toast and dialog removal
                        // run after this prepare call returns.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Toast.makeText(Audio448836.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset, non-stream tracks read their metadata from the url.
                UrlFetchTask task = new UrlFetchTask(listener);
                this.pendingTask = task;
                task.execute(item.url);
                return;
            }
            // No pending item: the progress dialog is removed again with an error toast.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio448836.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries from the stored modes; an unexpected repeat
     * mode falls back to checking Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = readRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage prompt. Codes 1, 2 and 3 match the sound types from
     * setTrackAsSoundWithPermission and use the stored pendingTrack; a denied permission only
     * drops the request. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, for example from an interrupted request, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the answer, including codes this screen did not
        // ask for.
        this.permissionRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Coming back to a stopped screen with a saved playlist asks the manager's status. EXPANDED
     * expands again; SAVED reloads with the 24-hour limit; other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio448836_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated with retained state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedOnConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fields onCreate restores, under the same keys, including the fetch in progress and
     * the info dialog's text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is measured only while the dialog is showing; otherwise
        // TrackInfoScrollY is not written and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarting);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Picks up the player type, binds the player and cache services if not already bound or
     * pending, registers the four local receivers if they are not registered yet, and redraws the
     * player area.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // Binding with the START action and BIND_AUTO_CREATE creates the player service if
            // needed; playerConnection then finishes the setup.
            Intent intent = new Intent("com.zentelix.developer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.zentelix.developer.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; its connection callback selects
        // the cache file and starts a sync.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while its field is null; onStop unregisters it and sets
        // the field back to null, so a start and stop cycle registers each receiver once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentelix.developer.broadcast.STATE_CHANGED");
            filter.addAction("com.zentelix.developer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zentelix.developer.broadcast.POSITION_CHANGED");
            filter.addAction("com.zentelix.developer.broadcast.TRACK_CHANGED");
            filter.addAction("com.zentelix.developer.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentelix.developer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zentelix.developer.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zentelix.developer.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
        }
        // Redrawn right away from whatever audioService still holds; playerConnection redraws
        // again when the binding completes.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist when a saved one is in use and the manager is not already saving or
     * expanding, stops the cache sync, unbinds both services, unregisters all receivers, and drops
     * cached views and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio448836_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding resets both flags so onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The title view and seek bar are looked up again on next use.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the colour is
     * applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.swatchColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zentelix.developer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zentelix.developer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED bring in the new playlist
     * with the stored modes, sync it to the service and the cache and redraw; NOT_LOADED starts an
     * expand; an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and either has no playlist or has one
                // matching this screen's current playlist. Example: a service playing another
                // screen's playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                // The playlist object itself comes from the manager's static holder, not from the
                // intent.
                Playlist loaded = Audio448836_PlaylistManager.getLastPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the playing track's position before the
                    // adapter and icons are refreshed.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    syncCache();
                    savePlaylist();
                    // updateService is false whenever audioService is null, so this call never
                    // runs without a service.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A playlist that could not be loaded is rebuilt from resources.
            if ("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handling as LOADED, except the playlist is not saved again and the spinner is
            // stopped even when no playlist came back.
            if ("com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = readRepeatMode();
                Playlist.ShuffleMode shuffleMode = readShuffleMode();
                Playlist expanded = Audio448836_PlaylistManager.getLastPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIcons();
                    syncCache();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.pendingTrackIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action; only ERROR reads the status extra.
            if (!"com.zentelix.developer.Audio448836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zentelix.developer.Audio448836.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.zentelix.developer.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws IllegalArgumentException if the status names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file has been read: its entries are reconciled with the playlist.
            syncCache();
        }
    }

    /**
     * Updates the player area from the service's broadcasts, but only while the service plays this
     * screen's playlist; broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.zentelix.developer.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.zentelix.developer.extra.STATE");
                intent.getIntExtra("com.zentelix.developer.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // While preparing, the pause button is already shown and the time reads 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi restarts the one-second progress loop for the new playback.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // On pause the current time starts blinking until another state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra counts as position 0.
            if ("com.zentelix.developer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.zentelix.developer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.zentelix.developer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.zentelix.developer.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. While the player is stopped, new text is
                // replaced by "" unless the title already reads no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR changes the title here; TRACK_CHANGED is received but no branch acts on
            // it.
            if (!"com.zentelix.developer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zentelix.developer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.zentelix.developer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache entries of the playlist with the files on storage and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the background pass reads the playlist and both
         * services through it.
         */
        Audio448836 activity;

        /**
         * Walks the playlist and fixes each cached entry: a downloaded flag without a readable
         * file is cleared, and a DOWNLOADED status becomes a flag when the file exists or NONE
         * when it does not. With the player service known it also starts queued downloads, marks
         * stale PLAYING or STREAMING entries STOPPED, and gives the current track its live status.
         * The result is true when anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only external storage still counts as available for reading cached files.
                boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
                boolean canDownload = NetworkState.isConnected();
                // Without a player service, only the downloaded-flag check in the else branch
                // runs.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, no track here is current, so any PLAYING
                    // or STREAMING entry is marked STOPPED.
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The loop checks isCancelled each step, so a newer sync or onStop ends it
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent;
                            // Tracks are compared by normalized url ignoring case; a missing url
                            // on either side means not current.
                            if (currentItem != null && track.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                // Example: a track flagged downloaded while storage is unmounted
                                // loses the flag and the pass reports a change.
                                if (cached.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cached.status;
                                // Queued entries start downloading only with a network connection,
                                // and only for downloadable, non-live tracks.
                                if (canDownload && status == CacheItem.Status.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.startDownload(track.url);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track follows the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; in any other state it is left as it
                            // is.
                            if (playingThis && isCurrent) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service-less pass: only the downloaded flag and DOWNLOADED status are
                    // reconciled; tracks that already agree are skipped with continue.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.itemAt(index);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cached = activity.cacheService.getItem(url);
                                if (cached.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cached.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed into the Boolean that onPostExecute unwraps.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the pass; the list is redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
