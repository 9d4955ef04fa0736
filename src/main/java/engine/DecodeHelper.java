package engine;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.io.File;
import java.util.List;

/** The values and registry look-ups of one load, supplied by the load that owns it. */
abstract class DecodeHelper<Transcode> {
  abstract List<b2.f_2> c();

  abstract List<Class<?>> m();

  abstract Class<?> q();

  abstract Class<?> i();

  abstract b2.k_2 r(Class<?> resourceClass);

  abstract ArrayPool b();

  abstract b2.f_2 o();

  abstract int s();

  abstract int f();

  abstract b2.h_2 k();

  abstract DiskCache d();

  abstract List<j2.n_2<File, ?>> j(File file);

  abstract boolean t(Class<?> dataClass);

  abstract int l();

  /** The cache file for a key, or null when none is cached. */
  interface DiskCache {
    File b(b2.f_2 key);
  }
}
