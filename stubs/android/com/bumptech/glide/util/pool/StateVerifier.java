// Stand-in for Glide's StateVerifier (com.github.bumptech.glide:glide): the checks that
// LockedResource calls.
package com.bumptech.glide.util.pool;

/** Tracks whether a pooled object is back in its pool. */
public final class StateVerifier {
  private volatile boolean isRecycled;

  public static StateVerifier newInstance() {
    return new StateVerifier();
  }

  public void throwIfRecycled() {
    if (isRecycled) {
      throw new IllegalStateException("Already released");
    }
  }

  void setRecycled(boolean recycled) {
    isRecycled = recycled;
  }
}
