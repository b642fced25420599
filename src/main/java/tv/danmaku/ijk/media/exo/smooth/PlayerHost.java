package tv.danmaku.ijk.media.exo.smooth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

/**
 * The player a {@link RendererBuilder} builds for: it is handed in by the builder's caller, gives
 * the handler and playback looper, receives the renderers or the error, and listens to the events
 * of the parts the builder makes.
 */
public interface PlayerHost extends DefaultBandwidthMeter.EventListener, ChunkSampleSource.EventListener,
        MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener,
        StreamingDrmSessionManager.EventListener, TextRenderer {

    /** Builds the renderers for a player host. */
    interface RendererBuilder {
        void buildRenderers(PlayerHost player);

        void cancel();
    }

    Handler getHandler();

    Looper getPlaybackLooper();

    void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter);

    void onRenderersError(Exception e);
}
