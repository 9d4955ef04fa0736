package engine;

/** A resource that can be pooled and recycled once nothing uses it. */
public interface Resource<Z> {
  Class<Z> getResourceClass();

  Z get();

  int getSize();

  void recycle();
}
