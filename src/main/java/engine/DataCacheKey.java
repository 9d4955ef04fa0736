package engine;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.util.Objects;

/**
 * Cache key of a decoded resource: its source, size, transformation, class and options. The array
 * pool is not part of the key.
 */
final class DataCacheKey implements b2.f_2 {
  private final b2.f_2 sourceKey;
  private final b2.f_2 signature;
  private final int width;
  private final int height;
  private final b2.k_2 transformation;
  private final Class<?> decodedResourceClass;
  private final b2.h_2 options;

  DataCacheKey(ArrayPool arrayPool, b2.f_2 sourceKey, b2.f_2 signature, int width, int height,
      b2.k_2 transformation, Class<?> decodedResourceClass, b2.h_2 options) {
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
    return width == other.width && height == other.height
        && Objects.equals(sourceKey, other.sourceKey) && Objects.equals(signature, other.signature)
        && Objects.equals(transformation, other.transformation)
        && Objects.equals(decodedResourceClass, other.decodedResourceClass)
        && Objects.equals(options, other.options);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sourceKey, signature, width, height, transformation, decodedResourceClass,
        options);
  }
}
