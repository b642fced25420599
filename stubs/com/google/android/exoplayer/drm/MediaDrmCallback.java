package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer r1's MediaDrmCallback (com.google.android.exoplayer.drm, not served by
 * any registry): the type of the key request callback the builder is given and passes on.
 */
public interface MediaDrmCallback {
}
