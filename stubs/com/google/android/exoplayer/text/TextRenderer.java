package com.google.android.exoplayer.text;

/**
 * Stand-in for ExoPlayer r1's TextRenderer (com.google.android.exoplayer.text, not served by any
 * registry): marker for the receiver of text cues; the builder calls none of its methods.
 */
public interface TextRenderer {
}
