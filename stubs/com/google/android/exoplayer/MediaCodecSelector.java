package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer r1's MediaCodecSelector (com.google.android.exoplayer, not served by any
 * registry): only the DEFAULT selector the renderers are given.
 */
public final class MediaCodecSelector {

    public static final MediaCodecSelector DEFAULT = new MediaCodecSelector();

    private MediaCodecSelector() {
    }
}
