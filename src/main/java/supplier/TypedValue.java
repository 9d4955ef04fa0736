package supplier;

/** Gives a value of type V. */
public interface TypedValue<V> {
    V get();
}
