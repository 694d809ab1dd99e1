package com.zentelix.developer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information in the background and answers its listener on the main thread,
 * unless it was cancelled. This base reads the tags of the source that a subclass hands to the
 * MediaMetadataRetriever.
 */
public abstract class TrackInfoLoader<Source> extends AsyncTask<Source, Void, Object> {
    /**
     * Answers a live stream's status lookup.
     */
    public interface TrackInfoTaskListener {
        /** The stream's status page was not the stats line. */
        void onHtmlResponse(String url);

        /**
         * On the shown path exactly one of info and error is non-null.
         */
        void onStreamInfo(StreamInfo info, Exception error);
    }

    /**
     * Answers a tag lookup: the tags, or the error.
     */
    public interface MetadataListener {
        /**
         * A tag is null when the source lacks it. error is null on success.
         */
        void onMetadata(String title, String album, String artist, String year, Exception error);
    }

    private final MetadataListener listener;

    TrackInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the source. Anything it throws reaches the listener as the error.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws Exception;

    @Override
    protected Object doInBackground(Source... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first source is read.
            setDataSource(retriever, sources[0]);
            // The order title, album, artist, year must match the indices in onPostExecute.
            return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            // Returned, not thrown, so the error is reported on the main thread.
            return e;
        } finally {
            // release runs even after a failure. Its own exception is dropped so the result
            // already chosen stands.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            listener.onMetadata(null, null, null, null, (Exception) result);
        } else {
            String[] tags = (String[]) result;
            listener.onMetadata(tags[0], tags[1], tags[2], tags[3], null);
        }
    }
}
