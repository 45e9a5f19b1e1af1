/*
 * Measures how much a face rectangle moves across the last few frames. record() keeps the three
 * most recent faces as center and width samples. Each validate method compares every pair of
 * stored samples and takes the largest difference. It returns true while that difference stays
 * within its threshold, that is, while the face looks still. Position checks are divided by the
 * narrower width of the pair, and the scale check uses the width ratio.
 */
package com.weltarix.processor;

import android.util.Log;

import com.weltarix.data.DataWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * 活体检测方法:
 * 判断两帧或者三帧之间是否有运动, 如果无运动则认定该帧为图片
 */
public class AntiMotion {

    private static String TAG = "AntiMotion";

    private final int MAX_STATS_SIZE = 3;

    private final double DISTANCE_THRESHOLD = 0.12;
    private final double X_THRESHOLD = 0.12;
    private final double Y_THRESHOLD = 0.12;
    private final double SCALE_THRESHOLD = 1.08;

    private List<StatInfo> statInfos = new ArrayList<>();


    public AntiMotion() {
    }

    public void reset() {
        statInfos.clear();
    }


    /**
     * Keeps a sliding window: once three samples exist, the oldest is removed before appending, so
     * each check compares the pairs (0,1), (0,2) and (1,2).
     */
    public void record(DataWrapper.MFaceRect face) {
        if (statInfos.size() >= MAX_STATS_SIZE) {
            // 删除头部元素.
            statInfos.remove(0);
        }

        statInfos.add(StatInfo.obtain(face));
    }

    // 验证缩放比例, 若缩放比例过大, 则认为运动过大, 判定为真人.
    public boolean validateScale() {
        // With fewer than two samples no pair exists, the maximum stays 0 and the check returns
        // true. Example: widths 100 and 110 give 1.1, which is above 1.08, so it returns false.
        double maxScaleRatio = 0;
        for (int i = 0; i < statInfos.size() - 1; i++) {
            StatInfo info0 = statInfos.get(i);
            for (int j = i + 1; j < statInfos.size(); j++) {
                StatInfo info1 = statInfos.get(j);
                double scaleRatio = info0.widthScale(info1);
                if (scaleRatio > maxScaleRatio) {
                    maxScaleRatio = scaleRatio;
                }
            }

        }

        if (maxScaleRatio > SCALE_THRESHOLD) {
            Log.e(TAG, "scale=" + maxScaleRatio);
        }
        return maxScaleRatio <= SCALE_THRESHOLD;
    }

    // 验证中心点移动的距离, 如果移动的距离过大, 则认为运动太大, 可以认定为真人.
    public boolean validateDis() {
        // Example: centers 9 px apart in both x and y, with a narrower width of 100, give
        // sqrt(162)/100 ≈ 0.127, which is above 0.12, so it returns false.
        double maxDiff = 0;
        for (int i = 0; i < statInfos.size() - 1; i++) {
            StatInfo info0 = statInfos.get(i);
            for (int j = i + 1; j < statInfos.size(); j++) {
                StatInfo info1 = statInfos.get(j);
                double distance = info0.distanceRatio(info1);
                if (distance > maxDiff) {
                    maxDiff = distance;
                }
            }

        }
        if (maxDiff > DISTANCE_THRESHOLD) {
            Log.e(TAG, "maxDis=" + maxDiff);
        }
        return maxDiff <= DISTANCE_THRESHOLD;

    }

    // 验证中心点x移动的距离,
    public boolean validateX() {
        // Horizontal offset only. A 12 px shift with a narrower width of 100 gives exactly 0.12,
        // which still passes because the comparison is inclusive.
        double maxDiff = 0;
        for (int i = 0; i < statInfos.size() - 1; i++) {
            StatInfo info0 = statInfos.get(i);
            for (int j = i + 1; j < statInfos.size(); j++) {
                StatInfo info1 = statInfos.get(j);
                double dX = info0.deltaXRatio(info1);
                if (dX > maxDiff) {
                    maxDiff = dX;
                }
            }

        }

        if (maxDiff > X_THRESHOLD) {
            Log.e(TAG, "DX=" + maxDiff);
        }
        return maxDiff <= X_THRESHOLD;

    }

    // 验证中心点y移动的距离,
    public boolean validateY() {
        // Vertical counterpart of validateX; the offset is still divided by the narrower width,
        // not by a height.
        double maxDiff = 0;
        for (int i = 0; i < statInfos.size() - 1; i++) {
            StatInfo info0 = statInfos.get(i);
            for (int j = i + 1; j < statInfos.size(); j++) {
                StatInfo info1 = statInfos.get(j);
                double dY = info0.deltaYRatio(info1);
                if (dY > maxDiff) {
                    maxDiff = dY;
                }
            }

        }

        if (maxDiff > Y_THRESHOLD) {
            Log.e(TAG, "DY=" + maxDiff);
        }
        return maxDiff <= Y_THRESHOLD;

    }

    private static class StatInfo {

        public double x;
        public double y;
        public double faceWidth;

        public double distanceRatio(StatInfo compare){
            double d = distance(compare);
            // Dividing by the smaller width yields the larger of the two possible ratios for the
            // pair.
            double w = this.faceWidth <= compare.faceWidth?this.faceWidth:compare.faceWidth;
            return d/w;
        }

        public double distance(StatInfo compare) {
            double dX = deltaX(compare);
            double dY = deltaY(compare);
            return Math.sqrt(dX * dX + dY * dY);
        }

        public double deltaXRatio(StatInfo compare) {
            double dX = deltaX(compare);
            double w = this.faceWidth <= compare.faceWidth?this.faceWidth:compare.faceWidth;
            return dX / w;
        }

        public double deltaX(StatInfo compare) {
            return Math.abs(this.x - compare.x);
        }

        public double deltaYRatio(StatInfo compare) {
            double dY = deltaY(compare);
            double w = this.faceWidth <= compare.faceWidth?this.faceWidth:compare.faceWidth;
            return dY / w;
        }

        public double deltaY(StatInfo compare) {
            return Math.abs(this.y - compare.y);
        }

        /**
         * Independent of order: widths 110 and 100 give 1.1 whichever one is this.
         */
        public double widthScale(StatInfo compare) {
            double scale = (this.faceWidth / compare.faceWidth);
            if (scale < 1){
                scale = 1/scale;
            }
            return scale;
        }

        /**
         * The center is computed in integer arithmetic before widening to double, so an odd sum
         * loses its half; for example, left 3 and right 8 give x 5.
         */
        public static StatInfo obtain(DataWrapper.MFaceRect face) {
            StatInfo info = new StatInfo();
            info.faceWidth = face.mRect_right - face.mRect_left;
            info.x = (face.mRect_left + face.mRect_right) / 2;
            info.y = (face.mRect_top + face.mRect_bottom) / 2;
            return info;
        }
    }
}
