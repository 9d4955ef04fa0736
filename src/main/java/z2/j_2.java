package z2;

import java.util.Collection;

/** Argument checks. */
public final class j_2 {
  private j_2() {}

  public static <T extends Collection<?>> T c(T collection) {
    if (collection.isEmpty()) {
      throw new IllegalArgumentException("Must not be empty.");
    }
    return collection;
  }

  public static <T> T d(T arg) {
    if (arg == null) {
      throw new NullPointerException("Argument must not be null");
    }
    return arg;
  }
}
