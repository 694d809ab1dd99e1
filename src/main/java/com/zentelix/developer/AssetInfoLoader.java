/*
 * Hands an asset track to the retriever so the TrackInfoLoader base can read its tags.
 */
package com.zentelix.developer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {
    public AssetInfoLoader(MetadataListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) throws Exception {
        try {
            // Offset and length pick the asset's bytes out of the file the descriptor opens; the
            // finally block closes the descriptor even when this call throws.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            descriptor.close();
        }
    }
}
