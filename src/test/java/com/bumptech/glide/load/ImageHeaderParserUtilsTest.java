/*
 * Checks that ImageHeaderParserUtils asks the parsers in list order and returns the first known
 * answer, giving each parser the data from its start. It is run with a plain stream, a pushback
 * stream, a buffer and a null stream.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.Test;

public class ImageHeaderParserUtilsTest {
  /**
   * The first two bytes match the JPEG parser's pair, and the third, 6, is what that parser's
   * getOrientation returns.
   */
  private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 6};

  // Knows one type by its first two bytes and reads the orientation from the third.
  private static ImageHeaderParser parser(ImageType type, int first, int second) {
    return new ImageHeaderParser() {
      @Override
      public ImageType getType(InputStream is) throws IOException {
        // Consumes up to two bytes whatever the answer; && skips the second read when the first
        // byte differs.
        return is.read() == first && is.read() == second ? type : ImageType.UNKNOWN;
      }

      @Override
      public ImageType getType(ByteBuffer bb) {
        // Absolute gets leave the buffer's position alone, so buffers need no rewinding between
        // parsers.
        return (bb.get(0) & 0xFF) == first && (bb.get(1) & 0xFF) == second ? type : ImageType.UNKNOWN;
      }

      @Override
      public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
        // Reads the third byte only after both type bytes have matched; otherwise the answer is
        // -1.
        return getType(is) == type ? is.read() : -1;
      }
    };
  }

  // The PNG parser reads first, so the JPEG one only succeeds if the stream was rewound.
  private static final List<ImageHeaderParser> PARSERS =
      List.of(parser(ImageType.PNG, 0x89, 0x50), parser(ImageType.JPEG, 0xFF, 0xD8));

  @Test
  public void theFirstParserThatKnowsTheDataAnswers() throws IOException {
    assertEquals(ImageType.JPEG,
        ImageHeaderParserUtils.getType(PARSERS, new ByteArrayInputStream(JPEG), null));
    // PushbackInputStream has no mark support, unlike ByteArrayInputStream, so both kinds are
    // tried.
    assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(PARSERS,
        new PushbackInputStream(new ByteArrayInputStream(JPEG)), null));
    assertEquals(ImageType.JPEG,
        ImageHeaderParserUtils.getType(PARSERS, ByteBuffer.wrap(JPEG)));
    assertEquals(6, ImageHeaderParserUtils.getOrientation(PARSERS,
        new PushbackInputStream(new ByteArrayInputStream(JPEG)), null));
    // A null stream must not throw: the type is UNKNOWN and the orientation -1.
    assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(PARSERS, null, null));
    assertEquals(-1, ImageHeaderParserUtils.getOrientation(PARSERS, null, null));
  }
}
