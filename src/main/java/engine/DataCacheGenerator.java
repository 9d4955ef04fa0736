/*
 * Looks in the disk cache for source data stored under each pairing of the helper's cache keys and
 * registered resource classes, and starts a fetcher on the first cached file that a model loader
 * can read. startNext moves through the keys in the outer loop and the resource classes in the
 * inner loop, keeping its place in fields so that each later call carries on from there. The
 * started fetcher reports back through onDataReady or onLoadFailed, which pass the result to the
 * FetcherReadyCallback marked as disk-cache data. cancel stops whichever fetcher was started last.
 */
package engine;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import java.io.File;
import java.util.List;

/** 
 * Generates data fetchers from cache files containing the original
 * source data.
 */
class DataCacheGenerator implements DataFetcherGenerator, DataFetcher.DataCallback<Object> {

  private final DecodeHelper<?> helper;
  private final DataFetcherGenerator.FetcherReadyCallback callback;

  private int sourceIndex;
  /**
   * Starts at -1 so that the first increment in startNext selects class 0.
   */
  private int resourceClassIndex = -1;
  private Key sourceKey;
  private List<ModelLoader<File, ?>> modelLoaders;
  private int modelLoaderIndex;
  /**
   * volatile so that cancel, which reads it once into a local, sees the value most recently
   * written by startNext.
   */
  private volatile ModelLoader.LoadData<?> loadData;
  private File cacheFile;
  private DataCacheKey originalKey;

  DataCacheGenerator(DecodeHelper<?> helper, DataFetcherGenerator.FetcherReadyCallback cb) {
    this.helper = helper;
    this.callback = cb;
  }

  @Override
  public boolean startNext() {
    List<Key> sourceIds = helper.getCacheKeys();
    if (sourceIds.isEmpty()) {
      return false;
    }

    List<Class<?>> resourceClasses = helper.getRegisteredResourceClasses();
    if (resourceClasses.isEmpty()) {
      // With no resource classes, a request for a File result ends with false; any other transcode
      // class has no load path and throws.
      if (File.class.equals(helper.getTranscodeClass())) {
        return false;
      }
      throw new IllegalStateException("Failed to find any load path from " + helper.getModelClass()
          + " to " + helper.getTranscodeClass());
    }

    // Example: with two keys and three classes the pairs are tried as (0,0), (0,1), (0,2), (1,0)
    // and so on until a cache file with model loaders is found; after key 1's last class it
    // returns false.
    while (modelLoaders == null || !hasNextLoader()) {
      resourceClassIndex++;
      if (resourceClassIndex >= resourceClasses.size()) {
        sourceIndex++;
        if (sourceIndex >= sourceIds.size()) {
          return false;
        }

        resourceClassIndex = 0;
      }

      Key sourceId = sourceIds.get(sourceIndex);
      Class<?> resourceClass = resourceClasses.get(resourceClassIndex);
      Transformation<?> transformation = helper.getTransformation(resourceClass);
      originalKey = new DataCacheKey(helper.getArrayPool(), sourceId, helper.getSignature(),
          helper.getWidth(), helper.getHeight(), transformation, resourceClass,
          helper.getOptions());
      cacheFile = helper.getDiskCache().get(originalKey);
      if (cacheFile != null) {
        this.sourceKey = sourceId;
        modelLoaders = helper.getModelLoaders(cacheFile);
        modelLoaderIndex = 0;
      }
    }

    loadData = null;
    boolean started = false;
    // Tries the remaining loaders for the current file in order; loaders passed over here are not
    // retried, and a later startNext resumes at the next one.
    while (!started && hasNextLoader()) {
      ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
      loadData =
          modelLoader.buildLoadData(
              cacheFile,
              helper.getWidth(),
              helper.getHeight(),
              helper.getOptions());
      // A fetcher is started only if the loader returns load data and helper.hasLoadPath accepts
      // loadData.fetcher.getDataClass().
      if (loadData != null && helper.hasLoadPath(loadData.fetcher.getDataClass())) {
        started = true;
        loadData.fetcher.loadData(helper.getPriority(), this);
      }
    }
    return started;
  }

  private boolean hasNextLoader() {
    return modelLoaderIndex < modelLoaders.size();
  }

  // Data was loaded from the cache file.
  @Override
  public void onDataReady(Object data) {
    callback.onDataFetcherReady(sourceKey, data, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE,
        originalKey);
  }

  // Loading from the cache file failed.
  @Override
  public void onLoadFailed(Exception e) {
    callback.onDataFetcherFailed(originalKey, e, loadData.fetcher, DataSource.RESOURCE_DISK_CACHE);
  }

  @Override
  public void cancel() {
    ModelLoader.LoadData<?> local = loadData;
    if (local != null) {
      local.fetcher.cancel();
    }
  }
}
