package c2;

/** Loads data of one class for a load, reporting to a callback. */
public interface d_2<T> {
  Class<T> a();

  void f(int priority, a_2<? super T> callback);

  void cancel();

  /** Told when the data is ready or its load failed. */
  interface a_2<T> {
    void e(T data);

    void c(Exception e);
  }
}
