package z;

/** A pool of reusable instances. */
public interface d_2<T> {
  /** An instance from the pool, or null when it is empty. */
  T b();

  void a(T instance);
}
