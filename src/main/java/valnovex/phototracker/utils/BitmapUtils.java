/*
 * Static bitmap helpers: aspect-keeping scaling, circle cropping, copying, conversion to and from
 * bytes, decoding resources, two recolouring passes over pixel arrays, and sampled decoding of
 * files. readBitmap decodes a file in two passes, first for its size and then for its pixels.
 * Between the passes, getSampleSize picks a power-of-two reduction from the quality's maximum
 * size. Most helpers return null for null input; the scaling helpers return their input unchanged
 * when the target size is not positive.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap scaling, decoding and recolouring.
 */
public class BitmapUtils {

    /**
     * How large a photo is decoded: the longer side is kept at or below the size (0 = as stored).
     */
    public enum BitmapQuality {
        /**
         * Sizes are in pixels and are enforced only in powers of two by getSampleSize, so a
         * decoded side can end up well below the limit.
         */
        ORIGINAL(0), GOOD(2048), POOR(1024), VERY_POOR(320);

        private final int mMaxSize;

        BitmapQuality(int maxSize) {
            mMaxSize = maxSize;
        }

        public int getMaxSize() {
            return mMaxSize;
        }
    }

    public enum BitmapSourceTypes {
        PICTURES_DIRECTORY
    }

    public static Bitmap scaleToFitWidth(Bitmap bitmap, int width) {
        if (Utils.isNull(bitmap) || width <= 0) return bitmap;
        // A 4000x3000 bitmap fitted to width 1000 gets factor 0.25 and height 750. Math.max keeps
        // extreme shapes at least 1 px high: 5000x2 fitted to 1000 would truncate to 0 and becomes
        // 1.
        float factor = width / (float) bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, (int) (bitmap.getHeight() * factor)), true);
    }

    public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
        if (Utils.isNull(bitmap) || height <= 0) return bitmap;
        float factor = height / (float) bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * factor)), height, true);
    }

    /**
     * The centre square of the bitmap cut to a circle.
     */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        if (Utils.isNull(bitmap)) return null;
        // For a 400x300 bitmap the square side is 300, taken from left 50, top 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // The circle must be drawn first: SRC_IN keeps the bitmap's pixels only where the circle
        // has alpha, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    public static Bitmap createCopyBitmap(Bitmap bitmap) {
        if (Utils.isNull(bitmap)) return null;
        // getConfig can be null, in which case ARGB_8888 is used; the copy is mutable.
        return bitmap.copy(Utils.isNull(bitmap.getConfig()) ? Bitmap.Config.ARGB_8888 : bitmap.getConfig(), true);
    }

    public static Bitmap getBitmap(byte[] data) {
        // Null or empty data gives null, as does data that BitmapFactory cannot decode.
        if (Utils.isNull(data) || data.length == 0) return null;
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] getByteArray(Bitmap bitmap) {
        if (Utils.isNull(bitmap)) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * The resource image scaled to the given width in dp.
     */
    public static Bitmap getBitmapByResId(int resId, int sizeDp, Context context) {
        if (Utils.isNull(context)) return null;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // 24 dp at density 3.0 gives 72 px; only the width is set, and the height follows the
        // aspect ratio.
        int px = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
        return scaleToFitWidth(bitmap, px);
    }

    /**
     * The file a new picture of the given name is written to.
     */
    public static File getFile(String name, BitmapSourceTypes sourceType, Activity activity) {
        // Only PICTURES_DIRECTORY leads to a file; any other value, including null, gives null.
        if (sourceType == BitmapSourceTypes.PICTURES_DIRECTORY)
            return FileUtils.getPhotoFile(name, activity);
        return null;
    }

    /**
     * Pixels of one colour (any alpha) take the other colour, keeping their alpha.
     */
    public static Bitmap replaceBitmapColor(Bitmap bitmap, int fromColor, int toColor) {
        if (Utils.isNull(bitmap)) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Compares only the RGB bits and skips fully transparent pixels. With fromColor
            // 0xFF000000, a pixel 0x80000000 matches and keeps its 0x80 alpha with toColor's RGB.
            if ((pixels[i] & 0x00FFFFFF) == (fromColor & 0x00FFFFFF) && Color.alpha(pixels[i]) != 0)
                pixels[i] = (pixels[i] & 0xFF000000) | (toColor & 0x00FFFFFF);
        }
        // The result is always a new ARGB_8888 bitmap; the input bitmap is left unchanged.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Every visible pixel takes the colour, keeping its alpha.
     */
    public static Bitmap changeBitmapColorReplaced(Bitmap bitmap, int color) {
        if (Utils.isNull(bitmap)) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Unlike replaceBitmapColor, every pixel with any alpha is recoloured, whatever its
            // RGB.
            if (Color.alpha(pixels[i]) != 0)
                pixels[i] = (pixels[i] & 0xFF000000) | (color & 0x00FFFFFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap readBitmap(File file, BitmapQuality quality) throws IOException {
        if (Utils.isNull(file) || !file.exists())
            throw new IOException("File not found: " + (Utils.isNull(file) ? null : file.getAbsolutePath()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image header into outWidth and outHeight without
        // allocating pixels; the file is opened again because that pass consumed the stream.
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // getSampleSize needs the sizes from the first pass, so these steps must stay in this
        // order.
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, quality);
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // The decoder returns null for content it cannot read; turning that into an IOException
        // lets BitmapHandler log it.
        if (Utils.isNull(bitmap))
            throw new IOException("Cannot decode " + file.getAbsolutePath());
        return bitmap;
    }

    private static int getSampleSize(int width, int height, BitmapQuality quality) {
        int sampleSize = 1;
        if (Utils.isNull(quality) || quality.getMaxSize() <= 0) return sampleSize;
        int longer = Math.max(width, height);
        // Ceiling division of the longer side by the sample size. For 5000 px with GOOD (2048): 1
        // gives 5000, 2 gives 2500, 4 gives 1250, so 4 is chosen. If the header could not be read,
        // the width is negative and 1 is returned.
        while ((longer + sampleSize - 1) / sampleSize > quality.getMaxSize())
            sampleSize *= 2;
        return sampleSize;
    }
}
