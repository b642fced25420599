package com.google.android.exoplayer.upstream;

import android.os.Handler;

/**
 * Stand-in for ExoPlayer r1's DefaultBandwidthMeter (com.google.android.exoplayer.upstream, not
 * served by any registry): a plain holder of the handler and listener it is given; it measures
 * nothing.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {

    /** Marker for the bandwidth listener; the builder calls none of its methods. */
    public interface EventListener {
    }

    public final Handler eventHandler;
    public final EventListener eventListener;

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }
}
