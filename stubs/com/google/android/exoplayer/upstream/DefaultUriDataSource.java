package com.google.android.exoplayer.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1's DefaultUriDataSource (com.google.android.exoplayer.upstream, not
 * served by any registry): a plain holder of what a chunk source's data source is given; it
 * opens nothing.
 */
public class DefaultUriDataSource {

    public final Context context;
    public final BandwidthMeter listener;
    public final String userAgent;

    public DefaultUriDataSource(Context context, BandwidthMeter listener, String userAgent) {
        this.context = context;
        this.listener = listener;
        this.userAgent = userAgent;
    }
}
