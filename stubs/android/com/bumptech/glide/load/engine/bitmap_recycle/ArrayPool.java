// Stand-in for Glide's ArrayPool (com.github.bumptech.glide:glide): only handed on, so no members.
package com.bumptech.glide.load.engine.bitmap_recycle;

/** A pool of reusable byte arrays. */
public interface ArrayPool {}
