package com.weltarix.processor;

import android.content.Context;

/**
 * Stand-in for the native CNN eye-parsing library and its licence, which can't be had here.
 * The licence server and Init always refuse, so no handle is ever handed out. Execute is a plain
 * stand-in for the CNN: it marks the dark pixels of the region on the output grid.
 */
class NativeCDNNDetector {

    public static final int[] NORMALIZE_BIG_SIZE = {100, 100};
    public static final int[] OUTPUT_BIG_SIZE = {50, 50};
    public static final int[] NORMALIZE_SMALL_SIZE = {64, 32};
    public static final int[] OUTPUT_SMALL_SIZE = {32, 16};

    private static final int LICENSE_REFUSED = -1;
    private static final int DARK_THRESHOLD = 64;

    public static int LicenseServerConfig(String addr, int port) {
        return LICENSE_REFUSED;
    }

    public static int Init(String modelPath, String licencePath, Context context, long[] handleOut,
                           int normWidth, int normHeight, int outputWidth, int outputHeight) {
        return LICENSE_REFUSED;
    }

    public static void Finalize(long handle) {
    }

    /**
     * Samples the region (x, y, w, h) of the gray image onto the output grid whose area is
     * result.length, writing 1 where the pixel is dark and 0 elsewhere.
     */
    public static int Execute(long handle, byte[] gray8, int width, int height, int stride,
                              int x, int y, int w, int h, int[] result) {
        int[] size = result.length == OUTPUT_BIG_SIZE[0] * OUTPUT_BIG_SIZE[1]
                ? OUTPUT_BIG_SIZE : OUTPUT_SMALL_SIZE;
        for (int j = 0; j < size[1]; j++) {
            int py = y + j * h / size[1];
            for (int i = 0; i < size[0]; i++) {
                int px = x + i * w / size[0];
                boolean inside = px >= 0 && px < width && py >= 0 && py < height;
                result[j * size[0] + i] = inside && (gray8[py * stride + px] & 0xff) < DARK_THRESHOLD ? 1 : 0;
            }
        }
        return 0;
    }
}
