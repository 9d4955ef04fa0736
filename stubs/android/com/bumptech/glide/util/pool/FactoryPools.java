// Stand-in for Glide's FactoryPools (com.github.bumptech.glide:glide): the thread-safe pool that
// LockedResource takes its wrappers from.
package com.bumptech.glide.util.pool;

import androidx.core.util.Pools;
import java.util.ArrayDeque;

/** Pools whose instances come from a factory when the pool is empty. */
public final class FactoryPools {
  private FactoryPools() {}

  /** A thread-safe pool keeping at most size released instances. */
  public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
    return new Pools.Pool<T>() {
      private final ArrayDeque<T> free = new ArrayDeque<>();

      @Override
      public synchronized T acquire() {
        T instance = free.isEmpty() ? factory.create() : free.pop();
        instance.getVerifier().setRecycled(false);
        return instance;
      }

      @Override
      public synchronized boolean release(T instance) {
        instance.getVerifier().setRecycled(true);
        if (free.size() < size) {
          free.push(instance);
          return true;
        }
        return false;
      }
    };
  }

  public interface Factory<T> {
    T create();
  }

  public interface Poolable {
    StateVerifier getVerifier();
  }
}
