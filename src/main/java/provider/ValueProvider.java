package provider;

/** Provides a value of type V. */
public interface ValueProvider<V> {
    V get();
}
