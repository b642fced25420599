/*
 * Builds ExoPlayer renderers for a SmoothStreaming stream. buildRenderers starts a one-shot
 * manifest fetch, and when the parsed manifest arrives on the host's handler thread,
 * ManifestLoader sets up DRM if the manifest asks for it and creates video, audio and text
 * renderers that share one load control and one bandwidth meter. Results go back to the PlayerHost
 * through onRenderers, and failures through onRenderersError. cancel does not stop the request; it
 * only makes the loader's callbacks return without reporting.
 */
package tv.danmaku.ijk.media.exo.smooth;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.smoothstreaming.DefaultSmoothStreamingTrackSelector;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifestParser;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

/**
 * A {@link PlayerHost.RendererBuilder} for SmoothStreaming.
 */
public class SmoothStreamingRendererBuilder implements
        PlayerHost.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String manifestUrl;
    private final MediaDrmCallback drmCallback;

    /**
     * Loader of the current build; null before buildRenderers and after cancel, and replaced on
     * each buildRenderers call.
     */
    private ManifestLoader manifestLoader;

    public SmoothStreamingRendererBuilder(Context context, String userAgent, String url,
                                          MediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        // The check ignores case, so a URL ending in /manifest or /Manifest is kept as given;
        // otherwise /Manifest is appended, e.g. one ending in video.ism becomes
        // video.ism/Manifest.
        this.manifestUrl = Util.toLowerInvariant(url).endsWith("/manifest") ? url
            : url + "/Manifest";
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(PlayerHost player) {
        manifestLoader = new ManifestLoader(context, userAgent, manifestUrl, drmCallback, player);
        manifestLoader.start();
    }

    @Override
    public void cancel() {
        // A call before buildRenderers, or a second call, does nothing.
        if (manifestLoader != null) {
            manifestLoader.cancel();
            manifestLoader = null;
        }
    }

    /**
     * Fetches the manifest once and, on success, assembles the renderers; its fetcher is reused by
     * all three chunk sources.
     */
    private static final class ManifestLoader implements ManifestFetcher.ManifestCallback<SmoothStreamingManifest> {

        private final Context context;
        private final String userAgent;
        private final PlayerHost builderCallback;
        private final MediaDrmCallback drmCallback;
        private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;

        /**
         * Set by cancel; both callbacks check it first, so a canceled build never reports to the
         * host.
         */
        private boolean canceled;

        public ManifestLoader(Context context, String userAgent, String url, MediaDrmCallback drmCallback,
                                PlayerHost builderCallback) {
            this.context = context;
            this.userAgent = userAgent;
            this.drmCallback = drmCallback;
            this.builderCallback = builderCallback;
            SmoothStreamingManifestParser parser = new SmoothStreamingManifestParser();
            manifestFetcher = new ManifestFetcher<>(url, new DefaultHttpDataSource(userAgent, null), parser);
        }

        public void start() {
            // singleLoad delivers onSingleManifest or onSingleManifestError on the looper of the
            // host's handler, the same handler the renderers post their events to.
            manifestFetcher.singleLoad(builderCallback.getHandler().getLooper(), this);
        }

        public void cancel() {
            canceled = true;
        }

        // ManifestFetcher.ManifestCallback implementation

        @Override
        public void onSingleManifestError(IOException e) {
            if (canceled) {
                return;
            }

            builderCallback.onRenderersError(e);
        }

        @Override
        public void onSingleManifest(SmoothStreamingManifest manifest) {
            if (canceled) {
                return;
            }

            Handler mainHandler = builderCallback.getHandler();
            DefaultLoadControl loadControl =
              new DefaultLoadControl(new DefaultAllocator(65536));
            // The meter reports to the host and feeds every data source and the video's adaptive
            // evaluator.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, builderCallback);

            // Fixed slots in the array the host receives: video at 0, audio at 1, text at 2.
            int audioRendererIndex = 1;
            int videoRendererIndex = 0;
            int textRendererIndex = 2;

            SmoothStreamingManifest.ProtectionElement protectionElement = manifest.protectionElement;

            // Stays null for unprotected content, and the renderers are then built without DRM.
            StreamingDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;
            if (protectionElement != null) {
                // Framework DRM needs API 18 or higher; on older devices protected content is
                // reported as an unsupported scheme and no renderers are built.
                if (Util.SDK_INT < 18) {
                    builderCallback.onRenderersError(
                        new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME));
                    return;
                }
                try {
                    // Uses the manifest's protection system UUID; key requests go through
                    // drmCallback on the playback looper, and DRM events are posted to the host's
                    // handler.
                    drmSessionManager =
                        StreamingDrmSessionManager.newFrameworkInstance(protectionElement.uuid,
                            builderCallback.getPlaybackLooper(), drmCallback, null,
                                builderCallback.getHandler(), builderCallback);
                } catch (UnsupportedDrmException e) {
                    builderCallback.onRenderersError(e);
                    return;
                }
            }

            TrackRenderer[] renderers = new TrackRenderer[4];

            // Build the video renderer.
            DefaultUriDataSource videoDataSourceFactory = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            // Video switches tracks by measured bandwidth through the AdaptiveEvaluator; 30000 is
            // the live edge latency in milliseconds.
            SmoothStreamingChunkSource videoChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newVideoInstance(context, true, false),
                    videoDataSourceFactory, new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter), 30000L);
            // 13107200 bytes is 200 allocator segments of 65536; the last argument, 0, is the
            // event source id the host sees for video loads.
            ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl, 13107200,
                mainHandler, builderCallback, 0);
            // Scales frames to fit, allows 5000 ms for joining, plays clear samples before keys
            // arrive, and notifies dropped frames once 50 accumulate.
            renderers[videoRendererIndex] = new MediaCodecVideoTrackRenderer(context, videoSampleSource,
                MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L, drmSessionManager,
                    true, mainHandler, builderCallback, 50);

            // Build the audio renderer.
            DefaultUriDataSource audioDataSourceFactory = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            // Audio and text pass no format evaluator, unlike video.
            SmoothStreamingChunkSource audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newAudioInstance(),
                    audioDataSourceFactory, null, 30000L);
            // 3538944 bytes is 54 segments of 65536; event source id 1.
            ChunkSampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                3538944, mainHandler, builderCallback, 1);
            renderers[audioRendererIndex] = new MediaCodecAudioTrackRenderer(audioSampleSource,
                MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler,
                    builderCallback, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

            // Build the text renderer.
            DefaultUriDataSource textDataSourceFactory = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
            SmoothStreamingChunkSource textChunkSource = new SmoothStreamingChunkSource(manifestFetcher,
                    DefaultSmoothStreamingTrackSelector.newTextInstance(),
                    textDataSourceFactory, null, 30000L);
            // 131072 bytes is two segments of 65536; event source id 2.
            ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl,
                131072, mainHandler, builderCallback, 2);
            // Text output is delivered on the main handler's looper.
            renderers[textRendererIndex] = new TextTrackRenderer(textSampleSource,
                builderCallback, mainHandler.getLooper());

            // Invoke the callback.
            builderCallback.onRenderers(renderers, bandwidthMeter);
        }

    }

}
