package com.google.android.exoplayer.text;

import android.os.Looper;

import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;

/**
 * Stand-in for ExoPlayer r1's TextTrackRenderer (com.google.android.exoplayer.text, not served by
 * any registry): a plain holder of what the text renderer is given; it renders nothing.
 */
public class TextTrackRenderer extends TrackRenderer {

    public final ChunkSampleSource source;
    public final TextRenderer textRenderer;
    public final Looper textRendererLooper;

    public TextTrackRenderer(ChunkSampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
        this.source = source;
        this.textRenderer = textRenderer;
        this.textRendererLooper = textRendererLooper;
    }
}
