// Stand-in for Glide's Key (com.github.bumptech.glide:glide): only handed on, so no members.
package com.bumptech.glide.load;

/** Identifies data or a resource; keys are compared with equals and hashCode. */
public interface Key {}
