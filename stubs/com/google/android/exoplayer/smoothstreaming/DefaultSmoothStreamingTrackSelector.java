package com.google.android.exoplayer.smoothstreaming;

import android.content.Context;

/**
 * Stand-in for ExoPlayer r1's DefaultSmoothStreamingTrackSelector
 * (com.google.android.exoplayer.smoothstreaming, not served by any registry): a plain holder of the
 * stream type ("video", "audio" or "text") and the options its factory is given.
 */
public final class DefaultSmoothStreamingTrackSelector {

    public final String type;
    public final Context context;
    public final boolean filterVideoRepresentations;
    public final boolean filterProtectedHdContent;

    private DefaultSmoothStreamingTrackSelector(String type, Context context,
            boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        this.type = type;
        this.context = context;
        this.filterVideoRepresentations = filterVideoRepresentations;
        this.filterProtectedHdContent = filterProtectedHdContent;
    }

    public static DefaultSmoothStreamingTrackSelector newVideoInstance(Context context,
            boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        return new DefaultSmoothStreamingTrackSelector("video", context, filterVideoRepresentations,
            filterProtectedHdContent);
    }

    public static DefaultSmoothStreamingTrackSelector newAudioInstance() {
        return new DefaultSmoothStreamingTrackSelector("audio", null, false, false);
    }

    public static DefaultSmoothStreamingTrackSelector newTextInstance() {
        return new DefaultSmoothStreamingTrackSelector("text", null, false, false);
    }
}
