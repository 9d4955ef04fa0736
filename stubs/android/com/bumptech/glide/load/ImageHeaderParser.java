// Stand-in for Glide's ImageHeaderParser (com.github.bumptech.glide:glide): the members that
// ImageHeaderParserUtils calls.
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Reads an image's type and EXIF orientation from its header. */
public interface ImageHeaderParser {
  ImageType getType(InputStream is) throws IOException;

  ImageType getType(ByteBuffer bb) throws IOException;

  /** The EXIF orientation, or -1 when there is none. */
  int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException;

  enum ImageType {
    JPEG,
    PNG,
    UNKNOWN
  }
}
