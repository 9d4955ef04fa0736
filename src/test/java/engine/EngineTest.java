/*
 * Unit tests for pieces of an image-loading engine. LoadPath tries its decode paths in order, and
 * DataCacheGenerator finds a cached file by its data cache key and starts a fetcher for it.
 * LockedResource holds off recycling until it is unlocked, and ResourceReleaser defers a release
 * made during another release to the main looper. CountingResource counts recycle calls, so the
 * tests can see when a resource is freed and how often.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.core.util.Pools;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.model.ModelLoader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
  /**
   * Minimal String resource whose recycled counter tells how many times recycle was called.
   */
  private static class CountingResource implements Resource<String> {
    int recycled;

    @Override
    public Class<String> getResourceClass() {
      return String.class;
    }

    @Override
    public String get() {
      return "resource";
    }

    @Override
    public int getSize() {
      return 1;
    }

    @Override
    public void recycle() {
      recycled++;
    }
  }

  @Test
  public void loadPathReturnsTheFirstDecodedResourceOrThrowsWithEachCause() throws Exception {
    // Always hands out a fresh list and accepts any list back, so no collected causes carry over
    // from one load call to the next.
    Pools.Pool<List<Throwable>> listPool = new Pools.Pool<List<Throwable>>() {
      @Override
      public List<Throwable> acquire() {
        return new ArrayList<>();
      }

      @Override
      public boolean release(List<Throwable> list) {
        return true;
      }
    };
    // One shared exception is thrown by every failing path, so the suppressed array can be
    // compared entry by entry against it.
    GlideException cause = new GlideException("no decoder", List.of());
    DecodePath<String, String, String> failing = (rewinder, w, h, options, cb) -> {
      throw cause;
    };
    Resource<String> resource = new CountingResource();
    DecodePath<String, String, String> decoding = (rewinder, w, h, options, cb) -> resource;

    // The decoding path sits between two failing ones. The load still returns its resource, so a
    // failure earlier in the list does not stop the search.
    LoadPath<String, String, String> path = new LoadPath<>(String.class, String.class,
        String.class, List.of(failing, decoding, failing), listPool);
    // A null rewinder and null options are enough here because both lambdas ignore their
    // arguments.
    assertSame(resource, path.load(null, null, 1, 1, null));

    LoadPath<String, String, String> failingPath = new LoadPath<>(String.class, String.class,
        String.class, List.of(failing, failing), listPool);
    GlideException e =
        assertThrows(GlideException.class, () -> failingPath.load(null, null, 1, 1, null));
    // The message names the data, resource and transcode classes, here all String. Each failed
    // path's exception is attached as suppressed, one entry per path, in order.
    assertEquals("Failed LoadPath{String->String->String}", e.getMessage());
    assertArrayEquals(new Throwable[] {cause, cause}, e.getSuppressed());
  }

  @Test
  public void dataCacheGeneratorStartsTheFetcherOfACachedFile() throws Exception {
    File cached = File.createTempFile("cache", null);
    Key source = new Key() {};
    Map<Key, File> disk = new HashMap<>();
    // The map is keyed by a DataCacheKey built from the source key, an 8x8 size and the String
    // resource class, which matches what the helper reports. The generator must build an equal key
    // to find the file.
    disk.put(new DataCacheKey(null, source, null, 8, 8, null, String.class, null), cached);
    DataFetcher<File> fetcher = new DataFetcher<File>() {
      @Override
      public Class<File> getDataClass() {
        return File.class;
      }

      @Override
      public void loadData(int priority, DataFetcher.DataCallback<? super File> callback) {
        callback.onDataReady(cached);
      }

      @Override
      public void cancel() {}
    };
    ModelLoader<File, File> loader = (model, w, h, options) -> new ModelLoader.LoadData<>(fetcher);
    // Helper for the generator: one cache key, one resource class, an 8x8 size, the disk map as
    // its cache and one loader for File models.
    DecodeHelper<Object> helper = new DecodeHelper<Object>() {
      List<Key> getCacheKeys() { return List.of(source); }
      List<Class<?>> getRegisteredResourceClasses() { return List.of(String.class); }
      Class<?> getTranscodeClass() { return Object.class; }
      Class<?> getModelClass() { return Object.class; }
      Transformation<?> getTransformation(Class<?> resourceClass) { return null; }
      ArrayPool getArrayPool() { return null; }
      Key getSignature() { return null; }
      int getWidth() { return 8; }
      int getHeight() { return 8; }
      Options getOptions() { return null; }
      // Map.get gives null for a missing key, which is what the second generator meets after the
      // map is cleared.
      DiskCache getDiskCache() { return disk::get; }
      List<ModelLoader<File, ?>> getModelLoaders(File file) { return List.of(loader); }
      boolean hasLoadPath(Class<?> dataClass) { return dataClass == File.class; }
      int getPriority() { return 0; }
    };
    List<Object> ready = new ArrayList<>();
    DataFetcherGenerator.FetcherReadyCallback callback =
        new DataFetcherGenerator.FetcherReadyCallback() {
          @Override
          public void onDataFetcherReady(Key sourceKey, Object data, DataFetcher<?> f,
              DataSource dataSource, Key attemptedKey) {
            ready.addAll(List.of(sourceKey, data, f, dataSource, attemptedKey));
          }

          @Override
          public void onDataFetcherFailed(Key key, Exception e, DataFetcher<?> f,
              DataSource source) {
            fail(e.toString());
          }
        };

    // startNext returns true once a fetcher is started. The callback then receives the source key,
    // the cached file, the fetcher, RESOURCE_DISK_CACHE and the key that was tried.
    assertTrue(new DataCacheGenerator(helper, callback).startNext());
    assertEquals(List.of(source, cached, fetcher, DataSource.RESOURCE_DISK_CACHE,
        new DataCacheKey(null, source, null, 8, 8, null, String.class, null)), ready);

    disk.clear();
    // With the map empty no file is found for the key, so startNext reports false.
    assertFalse(new DataCacheGenerator(helper, callback).startNext());
  }

  @Test
  public void lockedResourceRecyclesOnlyOnceUnlocked() {
    CountingResource resource = new CountingResource();
    LockedResource<String> locked = LockedResource.obtain(resource);
    // Recycling while locked must not reach the wrapped resource. The unlock then recycles it
    // once, and a second unlock throws.
    locked.recycle();
    assertEquals(0, resource.recycled);
    locked.unlock();
    assertEquals(1, resource.recycled);
    assertThrows(IllegalStateException.class, locked::unlock);
  }

  @Test
  public void resourceReleaserPostsANestedReleaseToTheMainLooper() {
    ResourceReleaser releaser = new ResourceReleaser();
    CountingResource inner = new CountingResource();
    // Recycling outer releases inner from inside a release, which is the nested case the releaser
    // is expected to defer.
    CountingResource outer = new CountingResource() {
      @Override
      public void recycle() {
        super.recycle();
        releaser.release(inner);
      }
    };
    releaser.release(outer);
    assertEquals(1, outer.recycled);
    assertEquals(0, inner.recycled);
    // Running the main looper's queued work delivers the deferred release of inner.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, inner.recycled);
  }
}
