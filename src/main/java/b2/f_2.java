package b2;

/** Identifies data or a resource; keys are compared with equals and hashCode. */
public interface f_2 {}
