package com.weltarix.processor;

/**
 * Stand-in for the native face detector's binding, which can't be had here: only its result type
 * is used.
 */
class NativeFaceDetector {

    /**
     * One detected face; model_index names the face model (front, left or right) that found it.
     */
    public static class MMRect {
        public int model_index;
    }
}
