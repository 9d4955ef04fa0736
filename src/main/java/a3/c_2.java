package a3;

/** Tracks whether a pooled object is back in its pool. */
public final class c_2 {
  private volatile boolean isRecycled;

  public static c_2 a() {
    return new c_2();
  }

  public void c() {
    if (isRecycled) {
      throw new IllegalStateException("Already released");
    }
  }

  void setRecycled(boolean recycled) {
    isRecycled = recycled;
  }
}
