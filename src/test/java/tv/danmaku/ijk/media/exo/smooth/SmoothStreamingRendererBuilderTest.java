/*
 * Tests SmoothStreamingRendererBuilder against a loopback HTTP server that answers every path with
 * one fixed status and body. Each test starts the server and runs buildRenderers with a TestHost
 * whose handler and playback looper are the main looper. It then pumps that looper until the host
 * holds renderers or an error. The cases cover the manifest URL the builder requests, the renderer
 * array it hands back, a failed fetch, a protected manifest and a cancelled build.
 */
package tv.danmaku.ijk.media.exo.smooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SmoothStreamingRendererBuilderTest {

    /**
     * A manifest with no stream elements, which is still enough for the builder to return
     * renderers.
     */
    private static final String MANIFEST = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\"/>";
    private static final String PROTECTED_MANIFEST = "<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\">"
        + "<Protection><ProtectionHeader SystemID=\"{9A04F079-9840-4286-AB92-E65BE0885F95}\">AAECAw==</ProtectionHeader>"
        + "</Protection></SmoothStreamingMedia>";

    /**
     * A new server is made for each test by serve and stopped after it.
     */
    private HttpServer server;
    /**
     * The handler runs on the server's threads, so these records use thread-safe types.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final AtomicInteger answered = new AtomicInteger();

    /** Serves every path on loopback with the given status and body; returns the base URL. */
    private String serve(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 uses the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // Incremented after close, so a count above 0 means a whole response was sent.
            answered.incrementAndGet();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each pass runs whatever other threads have posted to the main looper. On timeout it returns
     * without failing, so the assertions that follow decide the result.
     */
    private static void waitFor(BooleanSupplier condition, long limitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMs;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static SmoothStreamingRendererBuilder builder(String url) {
        return new SmoothStreamingRendererBuilder(RuntimeEnvironment.getApplication(), "test-agent", url, null);
    }

    /** Runs the job for the URL and waits until the host has its result. */
    private static TestHost build(String url) throws InterruptedException {
        TestHost host = new TestHost();
        builder(url).buildRenderers(host);
        // The host's callbacks run on the main looper, so the host only gets a result while
        // waitFor pumps it.
        waitFor(host::done, 5000);
        return host;
    }

    @Test
    public void buildsRenderersFromTheFetchedManifest() throws Exception {
        String base = serve(200, MANIFEST);
        TestHost host = build(base + "/video.ism");

        // The builder appended "/Manifest" to the given path, and it made exactly one request.
        assertEquals(List.of("/video.ism/Manifest"), paths);
        assertNull(host.error);
        // Four slots: video, audio and text renderers, with the fourth left null.
        assertEquals(4, host.renderers.length);
        assertTrue(host.renderers[0] instanceof MediaCodecVideoTrackRenderer);
        assertTrue(host.renderers[1] instanceof MediaCodecAudioTrackRenderer);
        assertTrue(host.renderers[2] instanceof TextTrackRenderer);
        assertNull(host.renderers[3]);
        assertTrue(host.bandwidthMeter instanceof DefaultBandwidthMeter);

        // A URL already ending in "/manifest" (any case) is fetched as given.
        assertNotNull(build(base + "/video.ism/MANIFEST").renderers);
        // The second request, from the second build, kept the path's own case.
        assertEquals("/video.ism/MANIFEST", paths.get(1));
    }

    @Test
    public void fetchFailureReachesOnRenderersError() throws Exception {
        TestHost host = build(serve(404, "not found") + "/video.ism");
        // The 404 answer reaches the host as an IOException instead of renderers.
        assertTrue(host.error instanceof IOException);
    }

    @Test
    public void protectedManifestReachesOnRenderersErrorWithUnsupportedDrm() throws Exception {
        TestHost host = build(serve(200, PROTECTED_MANIFEST) + "/video.ism");
        assertTrue(host.error instanceof UnsupportedDrmException);
        // The Protection element makes the build fail with the unsupported-scheme reason.
        assertEquals(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME, ((UnsupportedDrmException) host.error).reason);
    }

    @Test
    public void cancelledBuildReportsNothing() throws Exception {
        TestHost host = new TestHost();
        SmoothStreamingRendererBuilder builder = builder(serve(200, MANIFEST) + "/video.ism");
        builder.buildRenderers(host);
        // Cancelled right after the start, while the fetch is still in flight.
        builder.cancel();
        waitFor(() -> answered.get() > 0, 5000); // the server has answered,
        // The condition never holds, so this pumps the looper for the full 500 ms.
        waitFor(() -> false, 500); // and the looper has run whatever the fetch posted

        // The manifest was fetched once and answered, so the silence on the host comes from the
        // cancel, not from a fetch that never ran.
        assertEquals(1, answered.get());
        assertFalse(host.done()); // neither renderers nor an error
    }

    /** Records what the builder hands back; its callbacks run on the main looper. */
    private static final class TestHost implements PlayerHost {
        TrackRenderer[] renderers;
        BandwidthMeter bandwidthMeter;
        Exception error;

        boolean done() {
            return renderers != null || error != null;
        }

        @Override
        public Handler getHandler() {
            // A new main-looper handler on each call; the builder's events are posted through it.
            return new Handler(Looper.getMainLooper());
        }

        @Override
        public Looper getPlaybackLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
            this.renderers = renderers;
            this.bandwidthMeter = bandwidthMeter;
        }

        @Override
        public void onRenderersError(Exception e) {
            this.error = e;
        }
    }
}
