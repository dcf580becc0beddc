/*
 * Fetches and parses a SHOUTcast status page off the main thread and gives the outcome to one
 * TrackListener. doInBackground resolves "/7.html" against the stream uri, reads the body and
 * parses it, and stores an error code in a field whenever it ends without a TrackInfo.
 * onPostExecute then calls onTrackInfoLoaded, or onError with the stored uri and that code.
 * Because uri and error hold the state of a single run, each instance serves one request.
 */
package com.torlelor.cymbalsounds;

import android.text.Html;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast (v1) server for its status page "7.html" at the server's root,
 * whose body is one comma line:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * Executed with the stream's uri.
 */
public class RemoteTrackInfoTask extends AudioInfoTask<String, TrackInfo> {
    /*
     * onError status codes. -1 and -3 mean the server has no usable status page, so asking it
     * again is pointless: the listener may keep the uri and skip it. -2 is a passing network
     * fault, worth another try.
     */
    /** The page came but holds no status line. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the read failed. */
    public static final int ERROR_NETWORK = -2;
    /** The server answered with an HTTP error instead of the page. */
    public static final int ERROR_HTTP = -3;

    private final TrackInfoRequest.TrackListener listener;
    private String uri;
    /**
     * Set only on the paths that return null, so onPostExecute reads it just when info is null.
     */
    private int error;

    public RemoteTrackInfoTask(TrackInfoRequest.TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        HttpURLConnection connection = null;
        try {
            // An absolute path replaces the stream's own path, so host:port/stream becomes
            // host:port/7.html; a malformed uri throws MalformedURLException, an IOException, and
            // so ends as ERROR_NETWORK.
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // The server sends its stream rather than the page to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request; a non-200 answer is reported without reading the
            // body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            TrackInfo info = parse(read(connection.getInputStream()));
            if (info == null)
                error = ERROR_BAD_PAGE;
            return info;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null)
            listener.onTrackInfoLoaded(info);
        else
            listener.onError(uri, error);
    }

    /**
     * Reads the stream to its end into memory, decodes it as UTF-8 and closes it in finally, even
     * when a read throws.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's status line as a TrackInfo, or null when the page has none. */
    static TrackInfo parse(String page) {
        // Only the tag search ignores case; the text is cut from the original page, so the title
        // keeps its case.
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0)
            return null;
        // The song title is html-escaped and may itself hold commas.
        String[] values = Html.fromHtml(page.substring(start + 6, end)).toString().split(",", 7);
        if (values.length < 7)
            return null;
        try {
            // Values map by position: [1] status, [0] current, [2] peak, [5] bitrate, [6] title;
            // maxlisteners [3] fills both listenerCapacity and maxListeners, and [4] is dropped.
            // The example gives status 1, 12 of 100 listeners, peak 40, 128 kbit/s.
            int max = Integer.parseInt(values[3].trim());
            return new TrackInfo(Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()), max, Integer.parseInt(values[2].trim()),
                    max, Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric count makes the whole page count as having no status line.
            return null;
        }
    }
}
