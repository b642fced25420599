/*
 * Stores each constructor argument in a public final field and does nothing else, whereas
 * ExoPlayer r1's MediaCodecVideoTrackRenderer decodes video through MediaCodec and renders the
 * frames to a surface.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

/**
 * Stand-in for ExoPlayer r1's MediaCodecVideoTrackRenderer (com.google.android.exoplayer, not
 * served by any registry): a plain holder of what the video renderer is given; it decodes nothing.
 */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /** Marker for the video renderer's listener; the builder calls none of its methods. */
    public interface EventListener {
    }

    public final Context context;
    public final ChunkSampleSource source;
    public final MediaCodecSelector mediaCodecSelector;
    public final int videoScalingMode;
    public final long allowedJoiningTimeMs;
    public final StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    public final boolean playClearSamplesWithoutKeys;
    public final Handler eventHandler;
    public final EventListener eventListener;
    public final int maxDroppedFrameCountToNotify;

    public MediaCodecVideoTrackRenderer(Context context, ChunkSampleSource source,
            MediaCodecSelector mediaCodecSelector, int videoScalingMode, long allowedJoiningTimeMs,
            StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        this.context = context;
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.videoScalingMode = videoScalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }
}
