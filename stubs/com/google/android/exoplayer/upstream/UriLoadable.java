package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for ExoPlayer r1's UriLoadable (com.google.android.exoplayer.upstream, not served by
 * any registry): only its Parser interface, which turns a loaded body into an object.
 */
public final class UriLoadable {

    private UriLoadable() {
    }

    public interface Parser<T> {
        T parse(InputStream inputStream) throws IOException;
    }
}
