package ru.pelraro.mrgservice.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.mrgservice.utils.optional.Optional;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MRGSImageUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap filled(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        return b;
    }

    private String png(int w, int h) throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            assertTrue(filled(w, h).compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return f.getAbsolutePath();
    }

    // Legacy graphics draws no pixels, and native graphics cannot decode files without
    // --add-opens java.base/java.io, so only this test runs natively.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void roundedCornerBitmapClearsCornersOnly() {
        Bitmap out = MRGSImageUtils.getRoundedCornerBitmap(filled(100, 60), 20);

        assertEquals(100, out.getWidth());
        assertEquals(60, out.getHeight());
        assertEquals(0, Color.alpha(out.getPixel(0, 0)));
        assertEquals(0, Color.alpha(out.getPixel(99, 59)));
        assertEquals(Color.RED, out.getPixel(50, 30));
    }

    @Test
    public void scaleFactorIsFlooredLargerRatio() {
        assertEquals(4, MRGSImageUtils.getScaleFactor(400, 200, 100, 100));
        assertEquals(2, MRGSImageUtils.getScaleFactor(250, 100, 100, 100));
    }

    @Test
    public void scaleBitmapKeepsAspectRatio() {
        Bitmap out = MRGSImageUtils.scaleBitmap(filled(200, 100), 50, 50).get();
        assertEquals(50, out.getWidth());
        assertEquals(25, out.getHeight());
    }

    @Test
    public void bitmapSizeReadsBoundsOrZero() throws Exception {
        assertEquals(new Rect(0, 0, 120, 80), MRGSImageUtils.getBitmapSize(png(120, 80)));
        assertEquals(new Rect(0, 0, 0, 0), MRGSImageUtils.getBitmapSize(tmp.getRoot() + "/none.png"));
    }

    @Test
    public void loadScaledBitmapDecodesToTargetSize() throws Exception {
        String path = png(200, 100);

        // factor below 2: full decode, then scaled
        Bitmap full = MRGSImageUtils.loadScaledBitmapFromFilePath(path, 200, 100, 160, 80).get();
        assertEquals(160, full.getWidth());
        assertEquals(80, full.getHeight());

        // factor 4: sampled while decoding
        Bitmap sampled = MRGSImageUtils.loadScaledBitmapFromFilePath(path, 200, 100, 50, 25).get();
        assertEquals(50, sampled.getWidth());
        assertEquals(25, sampled.getHeight());
    }

    @Test
    public void loadScaledBitmapOfMissingFileIsEmpty() {
        String missing = tmp.getRoot() + "/none.png";
        Optional<Bitmap> full = MRGSImageUtils.loadScaledBitmapFromFilePath(missing, 200, 100, 160, 80);
        Optional<Bitmap> sampled = MRGSImageUtils.loadScaledBitmapFromFilePath(missing, 200, 100, 50, 25);
        assertFalse(full.isPresent());
        assertFalse(sampled.isPresent());
    }

    @Test
    public void roundedDrawableRadiusScalesWithDensity() {
        Context context = RuntimeEnvironment.getApplication();
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(2f, density, 0f);

        RoundedBitmapDrawable dr =
                MRGSImageUtils.getRoundedBitmapDrawable(context, filled(10, 10), 8).get();
        assertEquals(16f, dr.getCornerRadius(), 0f);
        assertFalse(MRGSImageUtils.getRoundedBitmapDrawable(context, null, 8).isPresent());
    }
}
