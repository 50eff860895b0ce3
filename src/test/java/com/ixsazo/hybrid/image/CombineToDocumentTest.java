/*
 * Tests the ImageManipulation module's combineToDocument call through JsHost, expecting it to
 * stack a top and a bottom JPEG into one JPEG in the cache directory, as wide as the inputs and as
 * tall as both together. writeJpeg stores pixels in the layout each EXIF orientation implies, so
 * the output proves every orientation was turned upright. Colours are sampled at quadrant centres
 * and compared with a tolerance, because JPEG shifts pixel values slightly.
 */
package com.ixsazo.hybrid.image;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.ixsazo.hybrid.stubs.JsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes Robolectric draw and decode real pixels, so getPixel and compress
 * give true colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CombineToDocumentTest {

    // Displayed size of every test image; quadrants line up with JPEG's 16-pixel blocks.
    private static final int W = 64;
    /**
     * Half of W, so two stacked images give a 64 x 64 result.
     */
    private static final int H = 32;
    // Colours of the upright image's quadrants: top left, top right, bottom left, bottom right.
    private static final int[] QUADRANTS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private Application application;
    private JsHost host;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        host = new JsHost(application);
    }

    @Test
    public void combinesTopAboveBottomIntoACachedJpeg() throws Exception {
        String top = writeJpeg("top", 1, W, H, (x, y) -> Color.RED);
        String bottom = writeJpeg("bottom", 1, W, H, (x, y) -> Color.BLUE);

        JsHost.JsPromise promise = combine(options(top, bottom)).await();

        assertTrue(promise.resolved);
        String uri = ((ReadableMap) promise.value).getString("uri");
        File output = new File(Uri.parse(uri).getPath());
        // The output sits directly in the app cache directory, not in a subfolder.
        assertEquals(application.getCacheDir(), output.getParentFile());
        assertTrue(output.getName().endsWith(".jpg"));
        Bitmap result = BitmapFactory.decodeFile(output.getPath());
        assertEquals(W, result.getWidth());
        assertEquals(2 * H, result.getHeight());
        // Sampled at each half's centre, (32, 16) and (32, 48), away from the seam where JPEG
        // blocks could mix colours.
        assertColor(Color.RED, result.getPixel(W / 2, H / 2));
        assertColor(Color.BLUE, result.getPixel(W / 2, H + H / 2));
    }

    @Test
    public void everyExifOrientationLandsUprightInItsHalf() throws Exception {
        // All eight EXIF orientations: 1 to 4 keep the stored width and height, 5 to 8 swap them.
        for (int orientation = 1; orientation <= 8; orientation++) {
            String image = writeJpeg("oriented" + orientation, orientation, W, H, CombineToDocumentTest::upright);

            // The same image fills both halves, so each half must show the four quadrants upright.
            JsHost.JsPromise promise = combine(options(image, image)).await();

            Bitmap result = BitmapFactory.decodeFile(Uri.parse(((ReadableMap) promise.value).getString("uri")).getPath());
            assertEquals("width, orientation " + orientation, W, result.getWidth());
            assertEquals("height, orientation " + orientation, 2 * H, result.getHeight());
            for (int half = 0; half < 2; half++) {
                for (int quadrant = 0; quadrant < 4; quadrant++) {
                    int x = quadrant % 2 == 0 ? W / 4 : 3 * W / 4;
                    // Example: half 1, quadrant 3 samples (48, 56), the centre of the lower
                    // image's bottom-right quadrant, expected YELLOW.
                    int y = half * H + (quadrant < 2 ? H / 4 : 3 * H / 4);
                    assertColor("orientation " + orientation + ", half " + half + ", quadrant " + quadrant,
                            QUADRANTS[quadrant], result.getPixel(x, y));
                }
            }
        }
    }

    @Test
    public void badOptionsReject() throws Exception {
        String image = writeJpeg("image", 1, W, H, (x, y) -> Color.RED);
        JavaOnlyMap onlyTop = new JavaOnlyMap();
        onlyTop.putString("topImage", image);
        // Only topImage given, so the call must reject with this exact message.
        assertEquals("both tomImage and bottomImage are required", combine(onlyTop).await().error().getString("message"));

        String tall = writeJpeg("tall", 1, W, 2 * H, (x, y) -> Color.RED);
        // A 64 x 64 image against a 64 x 32 one must reject on height.
        assertEquals("topImage and bottomImage has different height",
                combine(options(image, tall)).await().error().getString("message"));

        File text = new File(application.getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        // A file that is not an image must not resolve; the error text is not checked.
        assertFalse(combine(options(image, Uri.fromFile(text).toString())).await().resolved);

        // Options without a quality are expected to parse to quality 80.
        assertEquals(80, CombineOptions.parse(options(image, image), host.context).getQuality());
    }

    private JsHost.JsPromise combine(ReadableMap options) throws Exception {
        return host.call("ImageManipulation", "combineToDocument", options);
    }

    private static JavaOnlyMap options(String top, String bottom) {
        return JavaOnlyMap.of("topImage", top, "bottomImage", bottom);
    }

    interface Pixels {
        int at(int x, int y);
    }

    private static int upright(int x, int y) {
        // Example: (40, 20) is right and lower, index 1 + 2 = 3, YELLOW.
        return QUADRANTS[(x < W / 2 ? 0 : 1) + (y < H / 2 ? 0 : 2)];
    }

    /**
     * Writes a JPEG whose EXIF orientation turns its stored pixels into the given upright w x h
     * image, and returns its file URI.
     */
    private String writeJpeg(String name, int orientation, int w, int h, Pixels upright) throws Exception {
        // Orientations 5 to 8 swap the axes, so the stored image is h wide and w tall.
        boolean swapped = orientation >= 5;
        int storedWidth = swapped ? h : w;
        int storedHeight = swapped ? w : h;
        Bitmap stored = Bitmap.createBitmap(storedWidth, storedHeight, Bitmap.Config.ARGB_8888);
        for (int sx = 0; sx < storedWidth; sx++) {
            for (int sy = 0; sy < storedHeight; sy++) {
                // Example: orientation 6 with w 64, h 32 stores 32 x 64 pixels; stored (0, 0)
                // shows at (63, 0), the top right, so it gets GREEN.
                int[] d = displayedPoint(orientation, w, h, sx, sy);
                stored.setPixel(sx, sy, upright.at(d[0], d[1]));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps compression loss low so sampled colours stay inside assertColor's
            // tolerance.
            stored.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Orientation is added after compress, which writes no EXIF data, by rewriting the file's
        // EXIF in place.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return Uri.fromFile(file).toString();
    }

    /** Where the stored pixel (sx, sy) shows in the upright image, by the EXIF definitions. */
    private static int[] displayedPoint(int orientation, int w, int h, int sx, int sy) {
        switch (orientation) {
            case 2: return new int[]{w - 1 - sx, sy};
            case 3: return new int[]{w - 1 - sx, h - 1 - sy};
            case 4: return new int[]{sx, h - 1 - sy};
            case 5: return new int[]{sy, sx};
            case 6: return new int[]{w - 1 - sy, sx};
            case 7: return new int[]{w - 1 - sy, h - 1 - sx};
            case 8: return new int[]{sy, h - 1 - sx};
            default: return new int[]{sx, sy};
        }
    }

    private static void assertColor(int expected, int actual) {
        assertColor("", expected, actual);
    }

    private static void assertColor(String where, int expected, int actual) {
        // Each channel may differ by up to 47, enough for JPEG error but not to confuse two
        // quadrant colours, which differ by 255 in at least one channel.
        boolean close = Math.abs(Color.red(expected) - Color.red(actual)) < 48
                && Math.abs(Color.green(expected) - Color.green(actual)) < 48
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 48;
        assertTrue(where + ": expected " + Integer.toHexString(expected) + ", got " + Integer.toHexString(actual), close);
    }
}
