// Stand-in for Glide's RecyclableBufferedInputStream (com.github.bumptech.glide:glide): a buffered
// stream with mark and reset, its buffer not taken from the pool.
package com.bumptech.glide.load.resource.bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.io.BufferedInputStream;
import java.io.InputStream;

public class RecyclableBufferedInputStream extends BufferedInputStream {
  public RecyclableBufferedInputStream(InputStream in, ArrayPool byteArrayPool) {
    super(in);
  }
}
