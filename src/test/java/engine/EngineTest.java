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
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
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
    z.d_2<List<Throwable>> listPool = new z.d_2<List<Throwable>>() {
      @Override
      public List<Throwable> b() {
        return new ArrayList<>();
      }

      @Override
      public void a(List<Throwable> list) {}
    };
    GlideException cause = new GlideException("no decoder", List.of());
    DecodePath<String, String, String> failing = (rewinder, w, h, options, cb) -> {
      throw cause;
    };
    Resource<String> resource = new CountingResource();
    DecodePath<String, String, String> decoding = (rewinder, w, h, options, cb) -> resource;

    LoadPath<String, String, String> path = new LoadPath<>(String.class, String.class,
        String.class, List.of(failing, decoding, failing), listPool);
    assertSame(resource, path.load(null, null, 1, 1, null));

    LoadPath<String, String, String> failingPath = new LoadPath<>(String.class, String.class,
        String.class, List.of(failing, failing), listPool);
    GlideException e =
        assertThrows(GlideException.class, () -> failingPath.load(null, null, 1, 1, null));
    assertEquals("Failed LoadPath{String->String->String}", e.getMessage());
    assertArrayEquals(new Throwable[] {cause, cause}, e.getSuppressed());
  }

  @Test
  public void dataCacheGeneratorStartsTheFetcherOfACachedFile() throws Exception {
    File cached = File.createTempFile("cache", null);
    b2.f_2 source = new b2.f_2() {};
    Map<b2.f_2, File> disk = new HashMap<>();
    disk.put(new DataCacheKey(null, source, null, 8, 8, null, String.class, null), cached);
    c2.d_2<File> fetcher = new c2.d_2<File>() {
      @Override
      public Class<File> a() {
        return File.class;
      }

      @Override
      public void f(int priority, c2.d_2.a_2<? super File> callback) {
        callback.e(cached);
      }

      @Override
      public void cancel() {}
    };
    j2.n_2<File, File> loader = (model, w, h, options) -> new j2.n_2.a_2<>(fetcher);
    DecodeHelper<Object> helper = new DecodeHelper<Object>() {
      List<b2.f_2> c() { return List.of(source); }
      List<Class<?>> m() { return List.of(String.class); }
      Class<?> q() { return Object.class; }
      Class<?> i() { return Object.class; }
      b2.k_2 r(Class<?> resourceClass) { return null; }
      ArrayPool b() { return null; }
      b2.f_2 o() { return null; }
      int s() { return 8; }
      int f() { return 8; }
      b2.h_2 k() { return null; }
      DiskCache d() { return disk::get; }
      List<j2.n_2<File, ?>> j(File file) { return List.of(loader); }
      boolean t(Class<?> dataClass) { return dataClass == File.class; }
      int l() { return 0; }
    };
    List<Object> ready = new ArrayList<>();
    DataFetcherGenerator.FetcherReadyCallback callback =
        new DataFetcherGenerator.FetcherReadyCallback() {
          @Override
          public void onDataFetcherReady(b2.f_2 sourceKey, Object data, c2.d_2<?> f,
              b2.a_2 dataSource, b2.f_2 attemptedKey) {
            ready.addAll(List.of(sourceKey, data, f, dataSource, attemptedKey));
          }

          @Override
          public void onDataFetcherFailed(b2.f_2 key, Exception e, c2.d_2<?> f, b2.a_2 source) {
            fail(e.toString());
          }
        };

    assertTrue(new DataCacheGenerator(helper, callback).startNext());
    assertEquals(List.of(source, cached, fetcher, b2.a_2.RESOURCE_DISK_CACHE,
        new DataCacheKey(null, source, null, 8, 8, null, String.class, null)), ready);

    disk.clear();
    assertFalse(new DataCacheGenerator(helper, callback).startNext());
  }

  @Test
  public void lockedResourceRecyclesOnlyOnceUnlocked() {
    CountingResource resource = new CountingResource();
    LockedResource<String> locked = LockedResource.obtain(resource);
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
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, inner.recycled);
  }
}
