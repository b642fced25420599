package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

/**
 * Stand-in for ExoPlayer r1's DefaultLoadControl (com.google.android.exoplayer, not served by any
 * registry): a plain holder of the allocator it is given.
 */
public class DefaultLoadControl {

    public final DefaultAllocator allocator;

    public DefaultLoadControl(DefaultAllocator allocator) {
        this.allocator = allocator;
    }
}
