package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;

/**
 * Stand-in for ExoPlayer r1's MediaCodecAudioTrackRenderer (com.google.android.exoplayer, not
 * served by any registry): a plain holder of what the audio renderer is given; it decodes nothing.
 */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {

    /** Marker for the audio renderer's listener; the builder calls none of its methods. */
    public interface EventListener {
    }

    public final ChunkSampleSource source;
    public final MediaCodecSelector mediaCodecSelector;
    public final StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    public final boolean playClearSamplesWithoutKeys;
    public final Handler eventHandler;
    public final EventListener eventListener;
    public final AudioCapabilities audioCapabilities;
    public final int streamType;

    public MediaCodecAudioTrackRenderer(ChunkSampleSource source, MediaCodecSelector mediaCodecSelector,
            StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        this.source = source;
        this.mediaCodecSelector = mediaCodecSelector;
        this.drmSessionManager = drmSessionManager;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.audioCapabilities = audioCapabilities;
        this.streamType = streamType;
    }
}
