// Stand-in for androidx.core's Pools: the Pool interface that the engine takes its lists and
// wrappers from.
package androidx.core.util;

public final class Pools {
  private Pools() {}

  /** A pool of reusable instances. */
  public interface Pool<T> {
    /** An instance from the pool, or null when it is empty. */
    T acquire();

    /** Whether the instance was put back in the pool. */
    boolean release(T instance);
  }
}
