package a3;

import java.util.ArrayDeque;

/** Pools whose instances come from a factory when the pool is empty. */
public final class a_2 {
  private a_2() {}

  /** A thread-safe pool keeping at most size released instances. */
  public static <T extends f_2> z.d_2<T> d(int size, d_2<T> factory) {
    return new z.d_2<T>() {
      private final ArrayDeque<T> free = new ArrayDeque<>();

      @Override
      public synchronized T b() {
        T instance = free.isEmpty() ? factory.a() : free.pop();
        instance.k().setRecycled(false);
        return instance;
      }

      @Override
      public synchronized void a(T instance) {
        instance.k().setRecycled(true);
        if (free.size() < size) {
          free.push(instance);
        }
      }
    };
  }

  public interface d_2<T> {
    T a();
  }

  public interface f_2 {
    c_2 k();
  }
}
