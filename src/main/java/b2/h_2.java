package b2;

/** The options of a load. */
public interface h_2 {}
