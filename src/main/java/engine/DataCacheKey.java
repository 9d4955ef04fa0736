/*
 * Identifies a decoded resource by seven values, and equals and hashCode read exactly those, so
 * keys built from equal values match in hash-based look-ups. The constructor also takes an array
 * pool but stores nothing from it.
 */
package engine;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.util.Objects;

/**
 * Cache key of a decoded resource: its source, size, transformation, class and options. The array
 * pool is not part of the key.
 */
final class DataCacheKey implements Key {
  private final Key sourceKey;
  private final Key signature;
  private final int width;
  private final int height;
  private final Transformation<?> transformation;
  private final Class<?> decodedResourceClass;
  private final Options options;

  DataCacheKey(ArrayPool arrayPool, Key sourceKey, Key signature, int width, int height,
      Transformation<?> transformation, Class<?> decodedResourceClass, Options options) {
    this.sourceKey = sourceKey;
    this.signature = signature;
    this.width = width;
    this.height = height;
    this.transformation = transformation;
    this.decodedResourceClass = decodedResourceClass;
    this.options = options;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DataCacheKey)) {
      return false;
    }
    DataCacheKey other = (DataCacheKey) o;
    // The cheap int checks come first, and Objects.equals lets any of the object fields be null on
    // both sides.
    return width == other.width && height == other.height
        && Objects.equals(sourceKey, other.sourceKey) && Objects.equals(signature, other.signature)
        && Objects.equals(transformation, other.transformation)
        && Objects.equals(decodedResourceClass, other.decodedResourceClass)
        && Objects.equals(options, other.options);
  }

  @Override
  public int hashCode() {
    // Built from the same fields as equals, so equal keys always get the same hash; width and
    // height are boxed here.
    return Objects.hash(sourceKey, signature, width, height, transformation, decodedResourceClass,
        options);
  }
}
