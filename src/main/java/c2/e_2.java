package c2;

/** Rewinds data so that each decoder reads it from its start. */
public interface e_2<T> {}
