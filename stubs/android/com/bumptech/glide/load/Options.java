// Stand-in for Glide's Options (com.github.bumptech.glide:glide): only handed on, so no members.
package com.bumptech.glide.load;

/** The options of a load. */
public interface Options {}
