package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;

/**
 * Stand-in for ExoPlayer r1's ChunkSampleSource (com.google.android.exoplayer.chunk, not served by
 * any registry): a plain holder of what a renderer's sample source is given; it loads nothing.
 */
public class ChunkSampleSource {

    /** Marker for the sample source's listener; the builder calls none of its methods. */
    public interface EventListener {
    }

    public final SmoothStreamingChunkSource chunkSource;
    public final DefaultLoadControl loadControl;
    public final int bufferSizeContribution;
    public final Handler eventHandler;
    public final EventListener eventListener;
    public final int eventSourceId;

    public ChunkSampleSource(SmoothStreamingChunkSource chunkSource, DefaultLoadControl loadControl,
            int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
            int eventSourceId) {
        this.chunkSource = chunkSource;
        this.loadControl = loadControl;
        this.bufferSizeContribution = bufferSizeContribution;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }
}
