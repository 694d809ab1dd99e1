/*
 * Fetches a live stream's status page on the AsyncTask background thread, parses it into a
 * StreamInfo and answers the TrackInfoTaskListener on the main thread. doInBackground returns
 * either the StreamInfo or the IOException or ParseException it caught, and onPostExecute tells
 * them apart by type. The url field is set in doInBackground and read again in onPostExecute,
 * which AsyncTask runs after it.
 */
package com.zentelix.developer;

import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;

/**
 * Reads a live stream's status from its server's /7.html page, whose body is the line
 * "current,status,peak,max,unique,bitrate,title".
 */
public class StreamInfoLoader extends TrackInfoLoader<String> {
    private final TrackInfoTaskListener listener;
    private String url;

    public StreamInfoLoader(TrackInfoTaskListener listener) {
        // No MetadataListener is passed, because doInBackground below replaces the base class's
        // tag reading.
        super(null);
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        throw new UnsupportedOperationException("a live stream has no tags to read");
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The server answers a browser with the page, anything else with the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops at the end of the stream or once the page holds at least 64 KB, so
                // a body that never ends can't fill memory.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 65536; ) {
                    page.write(buffer, 0, n);
                }
            }
            // The regex keeps only the text between the body tags, so
            // "<html><body>5,1,9,100,7,128,Song</body></html>" gives "5,1,9,100,7,128,Song"; a
            // page without body tags is kept whole.
            String line = page.toString("UTF-8").replaceAll("(?is).*<body[^>]*>(.*)</body>.*", "$1").trim();
            // The limit of 7 leaves commas in the title inside the last field:
            // "5,1,9,100,7,128,Rock, Live" has the title "Rock, Live".
            String[] fields = line.split(",", 7);
            if (fields.length < 7) {
                throw new ParseException(line, 0);
            }
            try {
                return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
            } catch (NumberFormatException e) {
                // A field that is not a number is reported as a ParseException, the same as a
                // short line, so both reach onHtmlResponse.
                throw new ParseException(line, 0);
            }
        } catch (IOException | ParseException e) {
            // The exception is returned rather than thrown, so onPostExecute can hand it to the
            // listener.
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamInfo) {
            listener.onStreamInfo((StreamInfo) result, null);
        } else {
            if (result instanceof ParseException) {
                // A ParseException means the page was not the stats line, so the listener first
                // gets the url; every failure then gets onStreamInfo with a null info.
                listener.onHtmlResponse(url);
            }
            listener.onStreamInfo(null, (Exception) result);
        }
    }
}
