package com.google.android.exoplayer.util;

import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for ExoPlayer r1's Util (com.google.android.exoplayer.util, not served by any
 * registry): only the SDK level and the locale-independent lower-casing the builder uses.
 */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }

    public static String toLowerInvariant(String text) {
        return text == null ? null : text.toLowerCase(Locale.US);
    }
}
