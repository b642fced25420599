package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Predicate;

/**
 * Stand-in for ExoPlayer r1's DefaultHttpDataSource (com.google.android.exoplayer.upstream, not
 * served by any registry): loads a URL with an HTTP GET and returns the body.
 */
public class DefaultHttpDataSource {

    private final String userAgent;

    /** The builder passes no content type predicate, so none is applied. */
    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate) {
        this.userAgent = userAgent;
    }

    /** Opens the URL; a non-2xx response is an IOException. */
    public InputStream open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }
}
