/*
 * Reads the EXIF rotation of an image file, rotates bitmaps, crops them to square profile images,
 * and decodes large image files at reduced resolution. The constructor makes sure PrefsHelper is
 * initialised, because makeProfileBitmap reads the target profile size through its static getters.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageProcessor {
    private Context context;

    public ImageProcessor(Context context) {
        this.context = context;
        PrefsHelper.getInstance(context);
    }

    public int getExifRotation(String path) {
        int rotationAngle = 0;
        if (path != null) {
            try {
                ExifInterface exifReader = new ExifInterface(path);
                // Orientation values other than the three plain rotations, including flips and a
                // missing tag (-1), give 0, as does an unreadable file.
                int orientation = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }
            } catch (IOException e) {

            }
        }
        return rotationAngle;
    }

    public Bitmap makeProfileBitmap(Bitmap src, int rotate) {
        Matrix m = new Matrix();
        m.setRotate(rotate, src.getWidth(), src.getHeight());
        int x, y, width, height;
        // Crops the centred square whose side is the shorter edge: a 4000x3000 source gives x =
        // 2000 - 1500 = 500, y = 0 and a side of 3000.
        if (src.getWidth() >= src.getHeight()) {
            x = (src.getWidth() / 2) - (src.getHeight() / 2);
            y = 0;
            width = src.getHeight();
            height = src.getHeight();
        } else {
            x = 0;
            y = (src.getHeight() / 2) - (src.getWidth() / 2);
            width = src.getWidth();
            height = src.getWidth();
        }
        Bitmap cropped = Bitmap.createBitmap(src, x, y, width, height, m, true);
        // The rotated square is then scaled to profile_width by profile_height from preferences,
        // each 250 when nothing is stored.
        return Bitmap.createScaledBitmap(cropped, PrefsHelper.getInteger("profile_width", 250), PrefsHelper.getInteger("profile_height", 250), true);
    }

    public Bitmap rotateBitmap(Bitmap src, int rotationAngle) {
        // Returns the same object when there is no rotation or the source is null; otherwise the
        // source is recycled once a new bitmap is made, so callers must not use it afterwards.
        if (rotationAngle == 0 || src == null) return src;

        Matrix m = new Matrix();
        m.setRotate(rotationAngle, (float) src.getWidth(), (float) src.getHeight());
        Bitmap rotatedBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
        if (src != rotatedBitmap) src.recycle();
        return rotatedBitmap;
    }

    public Bitmap decodeSampledBitmap(String path) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, so the sample size
        // can be chosen for the second pass.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int w = options.outWidth, h = options.outHeight;
        // The larger band wins: 3500x1500 and 4000x3000 use 4. Sizes of 1000 or less keep the
        // default full-size decode.
        if (w > 4000 || h > 4000)
            options.inSampleSize = 6;
        else if ((w <= 4000 && w > 3000) || (h <= 4000 && h > 3000))
            options.inSampleSize = 4;
        else if ((w <= 3000 && w > 2000) || (h <= 3000 && h > 2000))
            options.inSampleSize = 2;
        else if ((w <= 2000 && w > 1000) || (h <= 2000 && h > 1000))
            options.inSampleSize = 1;
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded; in that case the first pass leaves both
        // sizes at -1, so no band matches and the default sample size is used.
        return BitmapFactory.decodeFile(path, options);
    }
}
