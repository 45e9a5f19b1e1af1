package com.weltarix.data;

/**
 * Result types of the image pipeline.
 */
public class ImageStruct {

    public static class ImageResult {

        /**
         * A face rectangle in image pixels. EyeDetect changes its edges in place.
         */
        public static class FaceRect {
            public int mRect_left;
            public int mRect_top;
            public int mRect_right;
            public int mRect_bottom;
        }
    }
}
