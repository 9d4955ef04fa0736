// Stand-in for Glide's Preconditions (com.github.bumptech.glide:glide): the checks that the engine
// calls.
package com.bumptech.glide.util;

import java.util.Collection;

/** Argument checks. */
public final class Preconditions {
  private Preconditions() {}

  public static <T extends Collection<?>> T checkNotEmpty(T collection) {
    if (collection.isEmpty()) {
      throw new IllegalArgumentException("Must not be empty.");
    }
    return collection;
  }

  public static <T> T checkNotNull(T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
