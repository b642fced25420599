package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

/**
 * Stand-in for ExoPlayer r1's FormatEvaluator (com.google.android.exoplayer.chunk, not served by
 * any registry): the type of a chunk source's evaluator, and AdaptiveEvaluator, a plain holder of
 * the bandwidth meter it is given.
 */
public interface FormatEvaluator {

    final class AdaptiveEvaluator implements FormatEvaluator {

        public final BandwidthMeter bandwidthMeter;

        public AdaptiveEvaluator(BandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
