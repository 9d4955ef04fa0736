// Stand-in for Glide's DataSource (com.github.bumptech.glide:glide): the source that the engine
// reports.
package com.bumptech.glide.load;

/** Where loaded data came from. */
public enum DataSource {
  RESOURCE_DISK_CACHE
}
