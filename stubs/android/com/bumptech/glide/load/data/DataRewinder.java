// Stand-in for Glide's DataRewinder (com.github.bumptech.glide:glide): only handed on, so no
// members.
package com.bumptech.glide.load.data;

/** Rewinds data so that each decoder reads it from its start. */
public interface DataRewinder<T> {}
