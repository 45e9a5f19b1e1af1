package com.weltarix.processor;

/**
 * Keeps one gray image buffer, reused while the frame size stays the same.
 */
class ImageBuffer {

    private byte[] mGray8;

    public byte[] getGray8(ImageHolder holder) {
        int size = holder.getWidth16() * holder.getHeight();
        if (mGray8 == null || mGray8.length != size) {
            mGray8 = new byte[size];
        }
        return mGray8;
    }

    public void clear() {
        mGray8 = null;
    }
}
