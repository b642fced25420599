package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer r1's UnsupportedDrmException (com.google.android.exoplayer.drm, not
 * served by any registry): thrown when protected content cannot be played.
 */
public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
