package com.weltarix.data;

/**
 * Types that the action detectors and AntiMotion take.
 */
public class DataWrapper {

    /**
     * The same face rectangle under the name the action detectors use, so that the rectangle
     * handed to EyeDetect goes on to them unchanged.
     */
    public static class MFaceRect extends ImageStruct.ImageResult.FaceRect {
    }
}
