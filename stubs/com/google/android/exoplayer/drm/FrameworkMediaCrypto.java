package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer r1's FrameworkMediaCrypto (com.google.android.exoplayer.drm, not served
 * by any registry): only the type argument of the DRM session manager.
 */
public final class FrameworkMediaCrypto {
}
