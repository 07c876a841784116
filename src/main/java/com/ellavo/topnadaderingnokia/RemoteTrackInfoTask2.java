/*
 * Fetches a Shoutcast status page on a worker thread and turns the comma-separated values in its
 * body into a TrackInfo for the listener. loadInfo resolves the page against the stream URL, reads
 * a bounded amount of it and parses it, recording a failure code in error. onPostExecute then
 * reports that code, if any, and always hands over a TrackInfo. The url and error fields are set
 * on the worker thread and read on the main thread after it finishes.
 */
package com.ellavo.topnadaderingnokia;

import android.util.Log;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's values from the Shoutcast status page (/7.html) on the stream's host and
 * port. The page body holds "current listeners,status,peak,max,unique listeners,bitrate,song".
 */
public class RemoteTrackInfoTask2 extends TrackInfoTask<String, TrackInfo> {

    /** Receives the stream's values on the main thread. */
    public interface RemoteTrackInfoListener {

        /** Called once per lookup, after any onError, with TrackInfo.empty() when nothing was read. */
        void onTrackInfo(TrackInfo info);

        /**
         * url is the stream URL that was looked up. status -1: the page holds no status values;
         * -3: the server refused the page; -2: the server could not be reached or read.
         */
        void onError(String url, int status);
    }

    private static final String TAG = "RemoteTrackInfoTask2";
    private static final int TIMEOUT_MS = 10000;
    // A server that sends the stream itself instead of the page is read no further than this
    private static final int MAX_PAGE_CHARS = 8192;
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final RemoteTrackInfoListener listener;
    private String url;
    private int error;

    public RemoteTrackInfoTask2(RemoteTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo loadInfo(String streamUrl) {
        url = streamUrl;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast answers a browser with the page and anything else with the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any final response code but 200 ends the lookup as -3 without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            TrackInfo info = parse(readPage(connection));
            // parse yields null for a page with no body or fewer than seven values, reported as
            // -1; onTrackInfo then still receives empty().
            if (info == null) {
                error = -1;
            }
            return info;
        } catch (IOException e) {
            // MalformedURLException, connect and read timeouts are all IOExceptions, so each of
            // them ends as -2.
            Log.w(TAG, "Unable to read the status page of " + url, e);
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // error stays 0 on success, so onError is sent only for a failed lookup, and always before
        // onTrackInfo.
        if (error != 0) {
            listener.onError(url, error);
        }
        listener.onTrackInfo(info != null ? info : TrackInfo.empty());
    }

    private static String readPage(HttpURLConnection connection) throws IOException {
        StringBuilder page = new StringBuilder();
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            char[] buffer = new char[1024];
            int count;
            // The limit is checked before each read, so the page can pass MAX_PAGE_CHARS by up to
            // one 1024-char buffer; read returning -1 at end of stream ends the loop.
            while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) > 0) {
                page.append(buffer, 0, count);
            }
        }
        return page.toString();
    }

    /** The values in the page's body, or null when it holds none. The song title may contain commas. */
    private static TrackInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // A limit of 7 keeps any commas in the song inside the last value: "5,1,9,100,7,128,A, B"
        // gives the title "A, B".
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            // The six numbers are trimmed before parsing while the title keeps its spaces; one
            // non-number among them makes the whole page count as holding none.
            return new TrackInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
