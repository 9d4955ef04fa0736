package engine;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.model.ModelLoader;
import java.io.File;
import java.util.List;

/** The values and registry look-ups of one load, supplied by the load that owns it. */
abstract class DecodeHelper<Transcode> {
  abstract List<Key> getCacheKeys();

  abstract List<Class<?>> getRegisteredResourceClasses();

  abstract Class<?> getTranscodeClass();

  abstract Class<?> getModelClass();

  abstract Transformation<?> getTransformation(Class<?> resourceClass);

  abstract ArrayPool getArrayPool();

  abstract Key getSignature();

  abstract int getWidth();

  abstract int getHeight();

  abstract Options getOptions();

  abstract DiskCache getDiskCache();

  abstract List<ModelLoader<File, ?>> getModelLoaders(File file);

  abstract boolean hasLoadPath(Class<?> dataClass);

  abstract int getPriority();

  /** The cache file for a key, or null when none is cached. */
  interface DiskCache {
    File get(Key key);
  }
}
