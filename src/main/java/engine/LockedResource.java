package engine;

/** 
 * A wrapper resource that allows reference counting a wrapped {@link Resource} interface. 
 */
final class LockedResource<Z> implements Resource<Z>, a3.a_2.f_2 {
  private static final z.d_2<LockedResource<?>> pool =
      a3.a_2.d(
          20, new a3.a_2.d_2<LockedResource<?>>() {
                @Override
                public LockedResource<?> a() {
                  return new LockedResource<>();
                }
              });

  private Resource<Z> resource;
  private boolean isLocked;
  private boolean isRecycled;
  private final a3.c_2 stateVerifier = a3.c_2.a();

  /**
   * Every wrapper starts out locked. recycle() then only marks it until unlock() is called.
   */
  private void setResource(Resource<Z> resource) {
    isRecycled = false;
    isLocked = true;
    this.resource = resource;
  }

  // We can get away with the unchecked cast here because we know that Resource<Z> will
  // be Resource<?> based on our acquire method.
  static <Z> LockedResource<Z> obtain(Resource<Z> resource) {
    @SuppressWarnings("unchecked")
    LockedResource<Z> result = (LockedResource<Z>) z2.j_2.d(pool.b());
    result.setResource(resource);
    return result;
  }

  /**
   * The wrapped resource is cleared so the pooled wrapper keeps no reference to it.
   */
  private void returnToPool() {
    resource = null;
    pool.a(this);
  }

  @Override
  public synchronized void recycle() {
    stateVerifier.c();
    isRecycled = true;
    if (!isLocked) {
      resource.recycle();
      returnToPool();
    }
  }

  @Override
  public int getSize() {
    return resource.getSize();
  }

  @Override
  public Class<Z> getResourceClass() {
    return resource.getResourceClass();
  }

  /**
   * Unlocking twice throws. If recycle() was called while locked, it now recycles the wrapped
   * resource and returns the wrapper to the pool.
   */
  synchronized void unlock() {
    stateVerifier.c();
    if (!isLocked) {
      throw new IllegalStateException("Already unlocked");
    }
    isLocked = false;
    if (isRecycled) {
      recycle();
    }
  }

  @Override
  public Z get() {
    return resource.get();
  }

  // Returns the state verifier used by the pool.
  @Override
  public a3.c_2 k() {
    return stateVerifier;
  }
}
