package com.google.android.exoplayer.drm;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for ExoPlayer r1's StreamingDrmSessionManager (com.google.android.exoplayer.drm, not
 * served by any registry): it supports no DRM scheme, so making one always fails.
 */
public final class StreamingDrmSessionManager<T> {

    /** Marker for the DRM listener; the builder calls none of its methods. */
    public interface EventListener {
    }

    private StreamingDrmSessionManager() {
    }

    public static StreamingDrmSessionManager<FrameworkMediaCrypto> newFrameworkInstance(UUID uuid,
            Looper playbackLooper, MediaDrmCallback callback, HashMap<String, String> optionalKeyRequestParameters,
            Handler eventHandler, EventListener eventListener) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }
}
