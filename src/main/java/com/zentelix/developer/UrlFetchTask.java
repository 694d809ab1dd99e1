package com.zentelix.developer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a url.
 */
public class UrlFetchTask extends TrackInfoLoader<String> {
    public UrlFetchTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
