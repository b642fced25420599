package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

/**
 * Stand-in for ExoPlayer r1's SmoothStreamingChunkSource
 * (com.google.android.exoplayer.smoothstreaming, not served by any registry): a plain holder of
 * what a renderer's chunk source is given; it loads no chunks.
 */
public class SmoothStreamingChunkSource {

    public final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;
    public final DefaultSmoothStreamingTrackSelector trackSelector;
    public final DefaultUriDataSource dataSource;
    public final FormatEvaluator adaptiveFormatEvaluator;
    public final long liveEdgeLatencyMs;

    public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
            DefaultSmoothStreamingTrackSelector trackSelector, DefaultUriDataSource dataSource,
            FormatEvaluator adaptiveFormatEvaluator, long liveEdgeLatencyMs) {
        this.manifestFetcher = manifestFetcher;
        this.trackSelector = trackSelector;
        this.dataSource = dataSource;
        this.adaptiveFormatEvaluator = adaptiveFormatEvaluator;
        this.liveEdgeLatencyMs = liveEdgeLatencyMs;
    }
}
