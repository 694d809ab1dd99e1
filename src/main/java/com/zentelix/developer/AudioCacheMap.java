package com.zentelix.developer;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file, keyed by url. Files are downloaded into the app's external
 * music folder; the map is written to and read from the app's files as JSON.
 */
public class AudioCacheMap {
    /**
     * Told whether a downloaded file that the map dropped was deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String sourceUri, String destPath, boolean deleted);
    }

    /** A shared map that holds nothing; no listener is ever attached to it. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    CacheStore.StatusListener statusListener;
    /**
     * A ConcurrentHashMap takes no null keys, so hasItem and getItem check for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The entry, or an empty one when the map has none.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty entry is not stored, so reading never adds an entry.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        // Every setter goes through here, so setting any field makes hasItem true for that key.
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public String pathOf(String key) {
        return getItem(key).filePath;
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // The listener hears only real changes; setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setFlag(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setPath(String key, String path) {
        obtain(key).filePath = path;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * The folder the files are downloaded into: the app's external music files.
     */
    public String getDirectory() {
        // DIRECTORY_MUSIC is "Music", so this ends in ".../files/Music".
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zentelix.developer/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in the cache's folder named after the url's last segment, numbered when another
     * entry or file already has that name.
     */
    public String allocatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores: a
        // last segment "My Song!.mp3" gives "My_Song_.mp3". A url with no path gives "audio".
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name such as ".mp3" whole as the base, with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        // Numbering starts at 1: a taken "a.mp3" gives "a-1.mp3", then "a-2.mp3".
        for (int i = 1; isTaken(path, key); i++) {
            path = new File(getDirectory(), base + "-" + i + extension).getPath();
        }
        return path;
    }

    private boolean isTaken(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Another url's entry or any file already on disk blocks a name; the key's own entry
            // does not, but its existing file does.
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return new File(path).exists();
    }

    /**
     * Takes the other map's entries that this one lacks, or has not downloaded. A file the other
     * downloaded for a url that this one holds elsewhere is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Ours is kept unless only theirs is downloaded; a taken entry is the same CacheItem
            // object, so both maps then share it.
            if (mine == null || (!mine.downloaded && theirs.downloaded)) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.downloaded && !theirs.filePath.equals(mine.filePath)) {
                boolean deleted = new File(theirs.filePath).delete();
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(entry.getKey(), theirs.filePath, deleted);
                }
            }
        }
    }

    /**
     * Reads the app's file of that name; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads until read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            AudioCacheMap map = new AudioCacheMap(null);
            // Each key is a url mapping to an object with downloaded, status, path and an optional
            // progress (0 when absent).
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = CacheItem.empty();
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.filePath = entry.getString("path");
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces the whole file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Uses the field names read() expects.
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("path", item.filePath).put("progress", item.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
