package com.zentelix.developer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the play order that the shuffle and
 * repeat modes give.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How the playlist is built: AUTOMATIC from the screen's resource arrays.
     */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked (MANUAL), or the current track ended (COMPLETED).
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * Shared by all playlists; refresh replaces it.
     */
    private static Random random = new Random();

    /** The owning screen's class name: one playlist a screen. */
    String id;
    String name;
    String ownerClass;
    /** The asset folder that the items' relative paths are under. */
    String folder;
    LoadMode loadMode = LoadMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** The index of the current track, or -1. */
    int currentTrack = -1;
    /** Where playback stood in the current track, in ms. */
    int position;
    /** The seed of shuffleOrder, so that a rebuilt playlist of the same size keeps its order. */
    long shuffle;
    /** How often the current track has been repeated in ONE_TRACK mode. */
    int repeats;

    Playlist() {
    }

    /**
     * The playlist that storage has loaded.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // With nothing loaded, this stays empty with no current track.
        if (storage.playlist != null) {
            copy(storage.playlist);
        }
    }

    private void copy(Playlist from) {
        id = from.id;
        name = from.name;
        ownerClass = from.ownerClass;
        folder = from.folder;
        loadMode = from.loadMode;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        timestamp = from.timestamp;
        // The lists are shared with from, not copied; items is never null afterwards.
        items = from.items != null ? from.items : new ArrayList<AudioItem>();
        shuffleOrder = from.shuffleOrder;
        currentTrack = from.currentTrack;
        position = from.position;
        shuffle = from.shuffle;
        repeats = from.repeats;
    }

    /**
     * Draws the shuffle order's seeds from a new generator.
     */
    public static void refresh() {
        random = new Random();
    }

    /**
     * Whether the screen's playlist file (its class name + "_playlist.json") has been saved.
     */
    public static boolean hasSaved(Context context) {
        // Only the simple class name is used, so this matches the name the screen's file is saved
        // under.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        // items is null in an expander until setTracks makes some.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The audio cache's key of an item: its url.
     */
    public String keyAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public int currentIndex() {
        // A stored currentTrack may be out of range, e.g. after loading; it then reads as -1.
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex());
    }

    public void setCurrentIndex(int index) {
        // Selecting the current track again keeps its position and repeat count.
        if (index != currentTrack) {
            position = 0;
            repeats = 0;
        }
        currentTrack = index;
    }

    public boolean isSelectedIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    /**
     * True when other is this screen's playlist too.
     */
    public boolean matches(Playlist other) {
        // Only ids are compared; two null ids match.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new play order for SHUFFLE mode.
     */
    public void shuffle() {
        shuffle = random.nextLong();
        shuffleOrder = orderOf(shuffle, size());
    }

    private static List<Integer> orderOf(long seed, int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        // Same seed and size always give the same order, which is what lets build() restore it.
        Collections.shuffle(order, new Random(seed));
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when a track that ended
     * was the last one and the playlist does not repeat. A manual move wraps round at the end.
     */
    public int advance(AdvanceReason reason) {
        // ONE_TRACK repeats only on completion; a manual advance still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack)) {
            repeats++;
            position = 0;
            return currentTrack;
        }
        return step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    /**
     * Moves to the previous track in play order, wrapping round at the start.
     */
    public int previous() {
        return step(-1, true);
    }

    private int step(int delta, boolean wrap) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // A missing order, or one made for another size, is redrawn with a new seed, so the old
        // order is lost.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }
        // place is where the current track stands in play order, or -1 when there is none.
        int place = shuffled ? shuffleOrder.indexOf(currentTrack) : currentIndex();
        // With no current track, forward starts at the first place and backward at the last, e.g.
        // 3 of 4.
        int next = place < 0 ? (delta > 0 ? 0 : count - 1) : place + delta;
        if (next < 0 || next >= count) {
            if (!wrap) {
                return -1;
            }
            // E.g. count 4: -1 becomes 3 and 4 becomes 0.
            next = (next + count) % count;
        }
        int index = shuffled ? shuffleOrder.get(next) : next;
        // Resets position and repeats unless the index is unchanged, as when a one-track playlist
        // wraps.
        setCurrentIndex(index);
        return index;
    }

    /**
     * A playlist file, written and read as JSON.
     */
    public static class PlaylistStorage {
        public enum StorageState {
            PENDING,
            RUNNING,
            COMPLETED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a state set on another thread is seen by the read loop.
         */
        volatile StorageState state = StorageState.PENDING;
        /** The playlist's timestamp, read with it. */
        long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        /**
         * Reads the app's file of that name; FileNotFoundException when there is none, an
         * IOException when it is no playlist or names a mode or track type that is not known.
         */
        public void load(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops reading; the method then returns with playlist and timestamp
                // unchanged.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                // valueOf throws IllegalArgumentException for an unknown mode or type name.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.timestamp;
                state = StorageState.COMPLETED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                state = StorageState.FAILED;
                // State is FAILED before the throw; JSON and enum errors are wrapped so callers
                // catch only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes UTF-8 JSON with no length prefix or terminator.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                // Only these item fields are saved.
                items.put(new JSONObject().put("url", item.url).put("title", item.title).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("description", item.description)
                        .put("type", item.type.name()));
            }
            JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("ownerClass", playlist.ownerClass).put("folder", playlist.folder)
                    .put("loadMode", playlist.loadMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("timestamp", playlist.timestamp)
                    .put("currentTrack", playlist.currentTrack).put("position", playlist.position)
                    .put("shuffle", playlist.shuffle).put("repeats", playlist.repeats).put("items", items);
            // Left out when null; fromJson then leaves it null too.
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // Missing keys become null rather than empty.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.folder = json.optString("folder", null);
            playlist.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // timestamp and items are required; their absence throws JSONException.
            playlist.timestamp = json.getLong("timestamp");
            playlist.currentTrack = json.optInt("currentTrack", -1);
            playlist.position = json.optInt("position");
            playlist.shuffle = json.optLong("shuffle");
            playlist.repeats = json.optInt("repeats");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.url = item.getString("url");
                builder.title = item.optString("title");
                builder.artist = item.optString("artist");
                builder.album = item.optString("album");
                builder.year = item.optString("year");
                builder.description = item.optString("description");
                // A missing type reads as FILE.
                builder.type = AudioItem.Type.valueOf(item.optString("type", AudioItem.Type.FILE.name()));
                playlist.items.add(builder.build());
            }
            // Not checked against the items; step() redraws it when its size differs.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from the screen's resource arrays; cancel() stops a build that is running.
     */
    public static class PlaylistExpander extends Playlist {
        public enum State {
            PENDING,
            RUNNING,
            CANCELLED,
            DONE
        }

        volatile State state = State.PENDING;

        /**
         * The playlist of the screen that context is.
         */
        public PlaylistExpander(Context context) {
            // id is the full class name, name the simple one.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            // null until setTracks, which size() reads as 0.
            items = null;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Makes an item of each file, with its title, description and type (an AudioItem.Type
         * name). The four arrays must be the same length; otherwise no items are made.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            items = null;
            // On a length mismatch items stays null, yet timestamp is set and state becomes DONE.
            if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
                    && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                // A cancel leaves the items made so far, and state stays CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of setTracks.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Set even when nothing was made or the build was cancelled.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.copy(this);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Rebuilt from the kept seed, so the same seed and size give back the same order.
                playlist.shuffleOrder = orderOf(shuffle, playlist.size());
            }
            return playlist;
        }
    }
}
