package com.google.android.exoplayer.upstream;

/**
 * Stand-in for ExoPlayer r1's DefaultAllocator (com.google.android.exoplayer.upstream, not served
 * by any registry): a plain holder of the allocation size it is given; it allocates nothing.
 */
public class DefaultAllocator {

    public final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
