package b2;

/** A transformation applied to a decoded resource. */
public interface k_2 {}
