/*
 * Static Android bitmap helpers: rounding corners, computing sample factors, scaling to fit,
 * reading sizes from file headers and decoding files. loadScaledBitmapFromFilePath ties them
 * together. It takes a scale factor from getScaleFactor, then either decodes at full size with
 * getBitmap and fits the result with scaleBitmap, or decodes subsampled through getScaledBitmap.
 * Most results come wrapped in Optional.
 */
package ru.pelraro.mrgservice.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSImageUtils {

    /**
     * Draws the source through a clamped shader into a new ARGB_8888 bitmap of the same size. Only
     * the rounded rectangle is painted, so the corners outside the radius stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rect, pixels, pixels, paint);
        return output;
    }

    public static long getScaleFactor(int originalWidth, int originalHeight, int outWidth, int outHeight) {
        float scalew = (float) originalWidth / (float) outWidth;
        float scaleh = (float) originalHeight / (float) outHeight;

        float scale = Math.max(scaleh, scalew);
        // Uses the larger of the two ratios, rounded down; 1000x800 into 300x300 gives ratios 3.33
        // and 2.67, so the result is 3.
        return Math.round(Math.floor(scale));
    }

    public static Optional<Bitmap> scaleBitmap(Bitmap input, int width, int height) {
        float originalWidth = input.getWidth();
        float originalHeight = input.getHeight();
        float scalew = (float) width / originalWidth;
        float scaleh = (float) height / originalHeight;
        // The smaller ratio keeps the aspect ratio while fitting both limits; 1000x500 into
        // 300x300 uses 0.3 and gives 300x150.
        float scale = Math.min(scaleh, scalew);

        Bitmap output = Bitmap.createScaledBitmap(input, (int) (originalWidth * scale), (int) (originalHeight * scale), false);
        return Optional.ofNullable(output);
    }

    public static Rect getBitmapSize(String path) {
        int width = 0;
        int height = 0;

        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // Reads only the header, so the size is known without allocating pixels.
                    bmOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, bmOptions);
                    width = bmOptions.outWidth;
                    height = bmOptions.outHeight;
                } catch (Throwable e) {

                }
            }
        }

        // A 0x0 rectangle comes back when the path is null, the file is missing or reading fails.
        return new Rect(0, 0, width, height);
    }

    public static Optional<Bitmap> loadScaledBitmapFromFilePath(String imagePath, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {

        Optional<Bitmap> bitmap = Optional.empty();
        try {
            Runtime rt = Runtime.getRuntime();
            long maxMemory = rt.maxMemory();
            int scaleFactor = (int) getScaleFactor(srcWidth, srcHeight, dstWidth, dstHeight);
            // Decode at full size only when the heap is large enough and little downscaling is needed
            if (maxMemory >= 68000000 && scaleFactor < 2) {
                bitmap = getBitmap(imagePath);
                // getBitmap signals a null path, missing file or read error with null rather than
                // an empty Optional, so both cases end up empty here.
                if (bitmap == null) {
                    bitmap = Optional.empty();
                } else if (bitmap.isPresent()) {
                    bitmap = scaleBitmap(bitmap.get(), dstWidth, dstHeight);
                }
            } else {
                // The factor becomes BitmapFactory's inSampleSize, so the decoder skips pixels
                // instead of allocating the full image.
                bitmap = getScaledBitmap(imagePath, scaleFactor);
            }
        } catch (OutOfMemoryError e) {
            // An out-of-memory error is swallowed after requesting collection; the method returns
            // what bitmap held at that point, which is empty if decoding never finished.
            System.gc();
        }
        return bitmap;
    }

    public static Optional<RoundedBitmapDrawable> getRoundedBitmapDrawable(Context context, Bitmap bitmap, int radius) {
        RoundedBitmapDrawable dr = null;
        if (bitmap != null) {
            dr = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            // The radius is taken in dp and turned into pixels by screen density; radius 8 at
            // density 2.0 gives 16 px.
            dr.setCornerRadius(radius * context.getResources().getDisplayMetrics().density);
        }
        return Optional.ofNullable(dr);
    }

    public static Optional<Bitmap> getScaledBitmap(String path, int scaleFactor) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try {
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    // The purgeable flag is set only on versions before Lollipop.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        bmOptions.inPurgeable = true;
                    }
                    return Optional.ofNullable(BitmapFactory.decodeFile(path, bmOptions));
                } catch (Throwable e) {
                    MRGSLog.error("getScaledBitmap", e);
                }
            }
        }
        return Optional.empty();
    }


    public static Optional<Bitmap> getBitmap(String path) {
        if (path != null) {
            File f = new File(path);
            if (f.exists()) {
                try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
                    return Optional.ofNullable(BitmapFactory.decodeStream(is));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                MRGSLog.error("MRGSAdvertising can not open bitmap file. File is not exists");
            }
        }
        // Returns null, not Optional.empty(), so callers must check for null before isPresent.
        return null;
    }

}
