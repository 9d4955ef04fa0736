// Stand-in for Glide's Transformation (com.github.bumptech.glide:glide): only handed on, so no
// members.
package com.bumptech.glide.load;

/** A transformation applied to a decoded resource. */
public interface Transformation<T> {}
