package engine;

import androidx.core.util.Pools;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

/** 
 * A wrapper resource that allows reference counting a wrapped {@link Resource} interface. 
 */
final class LockedResource<Z> implements Resource<Z>, FactoryPools.Poolable {
  private static final Pools.Pool<LockedResource<?>> pool =
      FactoryPools.threadSafe(
          20, new FactoryPools.Factory<LockedResource<?>>() {
                @Override
                public LockedResource<?> create() {
                  return new LockedResource<>();
                }
              });

  private Resource<Z> resource;
  private boolean isLocked;
  private boolean isRecycled;
  private final StateVerifier stateVerifier = StateVerifier.newInstance();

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
    LockedResource<Z> result = (LockedResource<Z>) Preconditions.checkNotNull(pool.acquire());
    result.setResource(resource);
    return result;
  }

  /**
   * The wrapped resource is cleared so the pooled wrapper keeps no reference to it.
   */
  private void returnToPool() {
    resource = null;
    pool.release(this);
  }

  @Override
  public synchronized void recycle() {
    stateVerifier.throwIfRecycled();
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
    stateVerifier.throwIfRecycled();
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
  public StateVerifier getVerifier() {
    return stateVerifier;
  }
}
