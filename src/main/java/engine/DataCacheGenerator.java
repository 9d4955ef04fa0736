package engine;

import java.io.File;
import java.util.List;

/** 
 * Generates data fetchers from cache files containing the original
 * source data.
 */
class DataCacheGenerator implements DataFetcherGenerator, c2.d_2.a_2<Object> {

  private final DecodeHelper<?> helper;
  private final DataFetcherGenerator.FetcherReadyCallback callback;

  private int sourceIndex;
  private int resourceClassIndex = -1;
  private b2.f_2 sourceKey;
  private List<j2.n_2<File, ?>> modelLoaders;
  private int modelLoaderIndex;
  private volatile j2.n_2.a_2<?> loadData;
  private File cacheFile;
  private DataCacheKey originalKey;

  DataCacheGenerator(DecodeHelper<?> helper, DataFetcherGenerator.FetcherReadyCallback cb) {
    this.helper = helper;
    this.callback = cb;
  }

  /**
   * Walks every source id against every resource class until a cache file with model loaders is
   * found. The indices persist across calls, so a later call resumes after the last loader tried.
   */
  @Override
  public boolean startNext() {
    List<b2.f_2> sourceIds = helper.c();
    if (sourceIds.isEmpty()) {
      return false;
    }

    List<Class<?>> resourceClasses = helper.m();
    if (resourceClasses.isEmpty()) {
      // With no resource classes, a File target just reports that nothing was started. Any other
      // target throws.
      if (File.class.equals(helper.q())) {
        return false;
      }
      throw new IllegalStateException("Failed to find any load path from " + helper.i() + " to "
          + helper.q());
    }

    while (modelLoaders == null || !hasNextLoader()) {
      // resourceClassIndex starts at -1, so the first pass uses index 0. Passing the last class
      // moves on to the next source id and restarts at class 0.
      resourceClassIndex++;
      if (resourceClassIndex >= resourceClasses.size()) {
        sourceIndex++;
        if (sourceIndex >= sourceIds.size()) {
          return false;
        }

        resourceClassIndex = 0;
      }

      b2.f_2 sourceId = sourceIds.get(sourceIndex);
      Class<?> resourceClass = resourceClasses.get(resourceClassIndex);
      b2.k_2 transformation = helper.r(resourceClass);
      originalKey = new DataCacheKey(helper.b(), sourceId, helper.o(), helper.s(),
          helper.f(), transformation, resourceClass, helper.k());
      cacheFile = helper.d().b(originalKey);
      // sourceKey and the loader list change only when a cache file exists for this key.
      if (cacheFile != null) {
        this.sourceKey = sourceId;
        modelLoaders = helper.j(cacheFile);
        modelLoaderIndex = 0;
      }
    }

    // Cleared so that the callbacks and cancel() never see the fetcher from an earlier call.
    loadData = null;
    boolean started = false;
    while (!started && hasNextLoader()) {
      // The index advances before the checks, so a rejected loader is not retried on the next
      // call.
      j2.n_2<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
      loadData =
          modelLoader.b(
              cacheFile,
              helper.s(),
              helper.f(),
              helper.k());
      // A fetcher is started only if the loader returns load data and helper.t accepts
      // loadData.c.a().
      if (loadData != null && helper.t(loadData.c.a())) {
        started = true;
        loadData.c.f(helper.l(), this);
      }
    }
    return started;
  }

  private boolean hasNextLoader() {
    return modelLoaderIndex < modelLoaders.size();
  }

  // Data was loaded from the cache file.
  @Override
  public void e(Object data) {
    callback.onDataFetcherReady(sourceKey, data, loadData.c, b2.a_2.RESOURCE_DISK_CACHE, originalKey);
  }

  // Loading from the cache file failed.
  @Override
  public void c(Exception e) {
    callback.onDataFetcherFailed(originalKey, e, loadData.c, b2.a_2.RESOURCE_DISK_CACHE);
  }

  @Override
  public void cancel() {
    // loadData is read once because another thread may reset it between the null check and the
    // call.
    j2.n_2.a_2<?> local = loadData;
    if (local != null) {
      local.c.cancel();
    }
  }
}
