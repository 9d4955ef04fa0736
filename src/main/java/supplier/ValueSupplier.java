package supplier;

import provider.ValueProvider;

/**
 * Both parent interfaces are bound to the same value type V.
 */
public interface ValueSupplier<V>
    extends TypedValue<V>, ValueProvider<V> {

    V get();

}
