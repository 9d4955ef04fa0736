package b2;

/** Where loaded data came from. */
public enum a_2 {
  RESOURCE_DISK_CACHE
}
