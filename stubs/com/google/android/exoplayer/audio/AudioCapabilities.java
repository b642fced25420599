package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1's AudioCapabilities (com.google.android.exoplayer.audio, not served by
 * any registry): the device's audio output capabilities, here a plain value with nothing in it.
 */
public final class AudioCapabilities {

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
