package com.weltarix.processor;

/**
 * One camera preview frame in NV21: width × height luminance bytes first, then chroma.
 */
class ImageHolder {

    private byte[] mData;
    private int mWidth;
    private int mHeight;

    public ImageHolder(byte[] data, int width, int height) {
        mData = data;
        mWidth = width;
        mHeight = height;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * The width rounded up to a multiple of 16, the row stride of the gray image.
     */
    public int getWidth16() {
        return (mWidth + 15) / 16 * 16;
    }

    /**
     * Copies each luminance row into gray8 at stride getWidth16().
     */
    public static void convertToGray8(ImageHolder holder, byte[] gray8) {
        int stride = holder.getWidth16();
        for (int y = 0; y < holder.mHeight; y++) {
            System.arraycopy(holder.mData, y * holder.mWidth, gray8, y * stride, holder.mWidth);
        }
    }
}
