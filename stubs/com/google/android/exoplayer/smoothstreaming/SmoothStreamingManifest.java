package com.google.android.exoplayer.smoothstreaming;

import java.util.UUID;

/**
 * Stand-in for ExoPlayer r1's SmoothStreamingManifest (com.google.android.exoplayer.smoothstreaming,
 * not served by any registry): only the manifest's protection element, null when it has none.
 */
public class SmoothStreamingManifest {

    public final ProtectionElement protectionElement;

    public SmoothStreamingManifest(ProtectionElement protectionElement) {
        this.protectionElement = protectionElement;
    }

    /** The DRM system id and its protection header data. */
    public static class ProtectionElement {

        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }
}
