/*
 * Tests BinaryImageUtil's region finders on small 0/1 grids stored row after row. It checks the
 * bounding Rect each finder returns, that a region on the right edge does not wrap into the next
 * row, and that null comes back when nothing is found.
 */
package com.weltarix.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryImageUtilTest {

    private static final int[] IMAGE = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 1, 1, 0, 0, 0, 0, 0,
            0, 1, 1, 0, 0, 1, 1, 0,
            0, 0, 0, 0, 0, 1, 1, 0,
            0, 0, 0, 0, 1, 1, 1, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
    };

    @Test
    public void regionsAreBoundedBlobByBlob() {
        // Rect bounds are inclusive pixel coordinates: the top-left blob covers columns and rows 1
        // to 2.
        assertEquals(new Rect(1, 1, 2, 2), BinaryImageUtil.getEye(IMAGE, 8, 6, 0, 0));
        // With 3, 0 the right-hand blob is found instead: columns 4 to 6, rows 2 to 4.
        assertEquals(new Rect(4, 2, 6, 4), BinaryImageUtil.getEye(IMAGE, 8, 6, 3, 0));
        assertEquals(new Rect(4, 2, 6, 4), BinaryImageUtil.getMouth(IMAGE, 8, 6, 3, 0));
        // getMouth2 bounds both blobs together.
        assertEquals(new Rect(1, 1, 6, 4), BinaryImageUtil.getMouth2(IMAGE, 8, 6, 3, 0));
        assertEquals(new Rect(4, 2, 6, 4), BinaryImageUtil.getRegion(IMAGE, new Point(5, 2), 8));
    }

    @Test
    public void regionsAtTheGridEdgesStayInside() {
        // A region in the top left corner, reaching the bottom row.
        assertEquals(new Rect(0, 0, 1, 1), BinaryImageUtil.getEye(new int[]{1, 1, 0, 1, 1, 0}, 3, 2, 0, 0));
        // A region on the right edge; the pixel at the start of the next row is not its neighbour.
        int[] image = {
                0, 0, 0, 0,
                0, 0, 1, 1,
                1, 0, 1, 1,
                0, 0, 0, 0,
        };
        // (0, 2) follows (3, 1) in the array, yet the box stays in columns 2 to 3.
        assertEquals(new Rect(2, 1, 3, 2), BinaryImageUtil.getMouth(image, 4, 4, 2, 0));
    }

    @Test
    public void noForegroundGivesNull() {
        assertNull(BinaryImageUtil.getEye(IMAGE, 8, 6, 7, 0));
        assertNull(BinaryImageUtil.getMouth(IMAGE, 8, 6, 0, 5));
        assertNull(BinaryImageUtil.getMouth2(new int[48], 8, 6, 0, 0));
    }
}
