/*
 * Tests EyeDetector and EyeDetector2 on NV21 frames with dark squares drawn as eyes. Set-up
 * through the licence is expected to be refused, so for detection, grant uses reflection to give a
 * detector the private state a granted Init would leave, letting EyeDetect run directly. The tests
 * check where the eye rectangles fall, the result grid drawn into the bitmap, how EyeDetector2
 * reshapes the face rectangle, and that size filters drop small regions.
 */
package com.weltarix.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.weltarix.data.DataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EyeDetectorTest {

    private static final int WIDTH = 184;
    private static final int HEIGHT = 160;

    /**
     * An NV21 frame of light skin, 184 wide so that its gray rows are padded to 192, with a dark
     * 20 × 20 square at each given top-left corner.
     */
    static byte[] frame(int... corners) {
        // NV21 holds width × height luminance bytes, then half as many chroma bytes: 184 × 160 × 3
        // / 2 = 44160.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        // corners must come in x, y pairs; only luminance rows are darkened, at row stride WIDTH.
        for (int c = 0; c < corners.length; c += 2) {
            for (int y = corners[c + 1]; y < corners[c + 1] + 20; y++) {
                Arrays.fill(nv21, y * WIDTH + corners[c], y * WIDTH + corners[c] + 20, (byte) 10);
            }
        }
        return nv21;
    }

    static DataWrapper.MFaceRect face(int left, int top, int right, int bottom) {
        DataWrapper.MFaceRect face = new DataWrapper.MFaceRect();
        face.mRect_left = left;
        face.mRect_top = top;
        face.mRect_right = right;
        face.mRect_bottom = bottom;
        return face;
    }

    /** Gives the detector what a granted Init leaves: the flag, a handle, the result grid and the bitmap. */
    private static void grant(Object detector, int outputWidth, int outputHeight) throws Exception {
        set(detector, "mIsInitSuccess", true);
        set(detector, "mHandle", 1L);
        set(detector, "mResult", new int[outputWidth * outputHeight]);
        set(detector, "mBitmap", Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888));
    }

    private static void set(Object detector, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass would not be found.
        Field field = detector.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(detector, value);
    }

    private static void assertEyesAt(List<Rect> eyes) {
        // The eye at x 60 comes first, the one at x 120 second.
        assertEquals(2, eyes.size());
        // Each eye lies on its dark square (50..69 and 110..129, rows 50..69), give or take a cell.
        assertTrue(eyes.get(0).toString(), new Rect(46, 46, 73, 73).contains(eyes.get(0)));
        // The bounds leave a four-pixel margin round each square; requiring the centre pins the
        // box onto the square.
        assertTrue(eyes.get(0).toString(), eyes.get(0).contains(60, 60));
        assertTrue(eyes.get(1).toString(), new Rect(106, 46, 133, 73).contains(eyes.get(1)));
        assertTrue(eyes.get(1).toString(), eyes.get(1).contains(120, 60));
    }

    @Test
    public void setUpIsRefusedByTheLicence() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getPath();
        EyeDetector detector = EyeDetector.getInstance();
        detector.copyAssetsFiles(context, dir);
        // Assets land under dir/assets with their folder paths kept.
        assertTrue(new File(dir, "assets/images/android-logo-mask.png").isFile());

        // Both detectors refuse configuration and Init, stay uninitialised, and still accept
        // Finalize.
        assertFalse(detector.LicenseServerConfig("localhost", 8000));
        assertFalse(detector.Init(context, dir));
        assertFalse(detector.isInitSuccess());
        detector.Finalize();

        EyeDetector2 detector2 = EyeDetector2.getInstance();
        assertFalse(detector2.LicenseServerConfig("localhost", 8000));
        assertFalse(detector2.Init(context, dir));
        assertFalse(detector2.isInitSuccess());
        detector2.Finalize();
    }

    @Test
    public void eyeDetectFindsBothEyes() throws Exception {
        EyeDetector detector = EyeDetector.getInstance();
        // The grid is 50 × 50 here and 32 × 16 for EyeDetector2 below.
        grant(detector, 50, 50);
        // A 120-pixel face over 50 cells gives 2.4 pixels a cell.
        DataWrapper.MFaceRect face = face(20, 20, 140, 140);
        assertEyesAt(detector.EyeDetect(new ImageHolder(frame(50, 50, 110, 50), WIDTH, HEIGHT), face));

        // Grid cells (50 - 20) / 2.4 = 13 and on are eye; the corner is not.
        Bitmap bitmap = detector.getBitmap();
        // The bitmap shows the grid cell for cell: opaque red on eye cells, opaque green
        // elsewhere.
        assertEquals(0xffff0000, bitmap.getPixel(15, 15));
        assertEquals(0xff00ff00, bitmap.getPixel(0, 0));

        // Finalize clears the init flag that grant set.
        detector.Finalize();
        assertFalse(detector.isInitSuccess());
    }

    @Test
    public void eyeDetector2KeepsTheFaceWidth() throws Exception {
        EyeDetector2 detector = EyeDetector2.getInstance();
        grant(detector, 32, 16);
        DataWrapper.MFaceRect face = face(20, 20, 148, 150);
        assertEyesAt(detector.EyeDetect(new ImageHolder(frame(50, 50, 110, 50), WIDTH, HEIGHT), face));
        // EyeDetect keeps the 128-pixel width but moves the bottom to top + width / 2, a 2:1 box.
        assertEquals(148, face.mRect_right);
        assertEquals(20 + 128 / 2, face.mRect_bottom);
    }

    @Test
    public void smallOrMissingEyesGiveNoRectangle() throws Exception {
        EyeDetector detector = EyeDetector.getInstance();
        grant(detector, 50, 50);
        // An empty frame gives an empty list, not null.
        assertTrue(detector.EyeDetect(new ImageHolder(frame(), WIDTH, HEIGHT), face(20, 20, 140, 140)).isEmpty());

        // Each dark square spans grid cells 13 to 20, a width and height of 7, so a filter of 8 drops it.
        byte[] eyes = frame(50, 50, 110, 50);
        detector.setFilterW(8);
        assertTrue(detector.EyeDetect(new ImageHolder(eyes, WIDTH, HEIGHT), face(20, 20, 140, 140)).isEmpty());
        detector.setFilterW(5);
        detector.setFilterH(8);
        assertTrue(detector.EyeDetect(new ImageHolder(eyes, WIDTH, HEIGHT), face(20, 20, 140, 140)).isEmpty());
        // The filters stay set on the detector, so each is put back to 5; a 7-cell square then
        // passes both.
        detector.setFilterH(5);
        assertEquals(2, detector.EyeDetect(new ImageHolder(eyes, WIDTH, HEIGHT), face(20, 20, 140, 140)).size());
    }
}
