/*
 * Holds an immutable track description built through Builder, whose empty-string defaults also
 * make the shared EMPTY item, and carries it between components as a Parcelable. The predicates
 * sort a url into remote, asset or neither. Equality compares every field, while sameTrack and
 * hashCode use the url alone.
 */
package com.zentelix.developer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path under the playlist's folder, or a url.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track; the playlist arrays name them.
     */
    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from Builder's defaults: every text field empty and type FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String url;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final Type type;

    AudioItem(Builder builder) {
        url = builder.url;
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        description = builder.description;
        // A null type falls back to FILE, so type is never null and isDownloadable can call it.
        type = builder.type != null ? builder.type : Type.FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A relative path, read from the app's assets under the playlist's folder.
     */
    public boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://") && !url.startsWith("/");
    }

    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * The url without its http or https scheme and trailing slash, so two spellings of one address
     * compare alike.
     */
    public static String normalizeUrl(String url) {
        String normalized = url.replaceFirst("(?i)^https?://", "");
        return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
    }

    /**
     * True when both are tracks at the same url.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && ObjectUtils.equal(a.url, b.url);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title) && ObjectUtils.equal(artist, item.artist)
                && ObjectUtils.equal(album, item.album) && ObjectUtils.equal(year, item.year)
                && ObjectUtils.equal(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Uses the url alone, which stays consistent with equals because equal items have equal
        // urls.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this order, and createFromParcel must read them back in the same
        // order.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.url = in.readString();
            builder.title = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.description = in.readString();
            // The type travels by name, so valueOf needs the exact name that writeToParcel wrote.
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * Empty-string defaults mean fields left unset are empty rather than null.
         */
        String url = "";
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String description = "";
        Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
