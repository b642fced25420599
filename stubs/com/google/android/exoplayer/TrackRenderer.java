package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's TrackRenderer (com.google.android.exoplayer, not served by any registry): the common base type of the
 * renderers the SmoothStreaming builder hands to its player host.
 */
public abstract class TrackRenderer {
}
