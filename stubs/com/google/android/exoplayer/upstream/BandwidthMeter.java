package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's BandwidthMeter (com.google.android.exoplayer.upstream, not served by
 * any registry): the type the player host receives the bandwidth meter as.
 */
public interface BandwidthMeter {
}
