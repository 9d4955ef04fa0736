/*
 * Joins the javax and jakarta Provider interfaces so one implementation serves both.
 */
package supplier;

public interface ValueSupplier<V>
    extends javax.inject.Provider<V>, jakarta.inject.Provider<V> {

    /**
     * This one declaration implements the identical get of both parents.
     */
    V get();

}
