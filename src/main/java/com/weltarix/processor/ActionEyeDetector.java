/*
 * Detects a blink-like pattern from per-frame eye detections. checkAlive(eyes, faceRect, millis)
 * turns the eye rectangles into an open/closed sample through EyeState.createFrom and stores it
 * with record(). It then looks in that bounded, time-filtered history for a closed run followed by
 * open frames at the end. The history is the only shared state: reset() clears it, and record()
 * also clears it after a long gap.
 */
package com.weltarix.processor;

import android.graphics.Rect;

import com.weltarix.data.DataWrapper;

import java.util.LinkedList;
import java.util.List;

 class ActionEyeDetector {

        /**
         * One sampled frame, where an eye counts as open simply because a rectangle was detected
         * on its side of the face.
         */
        private static class EyeState {
            boolean leftEyeOpen = false;
            boolean rightEyeOpen = false;
            long timeStampMillis = 0;

            public boolean hasEyeOpen() {
                return leftEyeOpen || rightEyeOpen;
            }

            /**
             * An eye whose center x is at or left of the face's horizontal midpoint sets
             * rightEyeOpen, and any other eye sets leftEyeOpen. With no rectangles both flags stay
             * false and the frame counts as closed.
             */
            public static EyeState createFrom(List<Rect> eyes, DataWrapper.MFaceRect faceRect
                    , long timeStampMillis) {
                EyeState eyeState = new EyeState();
                eyeState.timeStampMillis = timeStampMillis;
                int face_center_x = (faceRect.mRect_left + faceRect.mRect_right) / 2;
                for (Rect eye : eyes) {
                    if (eye.centerX() <= face_center_x) {
                        eyeState.rightEyeOpen = true;
                    } else {
                        eyeState.leftEyeOpen = true;
                    }
                }
                return eyeState;
            }

        }

        private LinkedList<EyeState> eyeStates = new LinkedList<>();
        private int maxCount = 9;
        private int valid_timeInterval = 80;
        private long expireTime = 600;
        private int minCloseCount = 2;
        private int minLastOpenCount = 2;


        public ActionEyeDetector() {
        }

        public void reset() {
            eyeStates.clear();
        }

        public boolean checkAlive(List<Rect> eyes, DataWrapper.MFaceRect faceRect, long currentMillis) {

            record(eyes, faceRect, currentMillis);

            return checkAlive();
        }

        /**
         * A frame closer than 80 ms to the last kept sample is dropped, and negative gaps count as
         * too short. A gap over 600 ms first empties the history; that gap is also above 80 ms, so
         * the new sample is then kept as the first entry.
         */
        public void record(List<Rect> eyes, DataWrapper.MFaceRect faceRect, long currentMillis) {
            EyeState eyeState = EyeState.createFrom(eyes, faceRect, currentMillis);
            // 去除一部分数据, 以避免实时性过高.
            EyeState last = eyeStates.peekLast();
            if (last != null) {
                long intervalMillis = eyeState.timeStampMillis - last.timeStampMillis;

                if (intervalMillis > expireTime) {
                    // 超过过期时间, 则清空.
                    reset();
                }

                // 实时性过高, 则不添加到缓存
                if (intervalMillis < valid_timeInterval)return;

            }


            if (eyeStates.size() == maxCount) {
                eyeStates.removeFirst();
            }

            eyeStates.add(eyeState);

        }

        public boolean checkAlive() {

            // Needs at least three samples. With minLastOpenCount 2 the first loop only sees the
            // last two samples, so both must be open. For example, closed, closed, open, open
            // returns true, while closed, closed, open fails.
            if (eyeStates.size() <= minLastOpenCount) return false;
            boolean hasLastEyeOpen = false;
            int openCount = 0;
            // 最后几帧需连续睁眼才算睁眼.
            for (int i = eyeStates.size() - minLastOpenCount; i < eyeStates.size(); ++i) {
                EyeState state = eyeStates.get(i);
                if (state.hasEyeOpen()) {
                    if (++openCount >= minLastOpenCount) {
                        hasLastEyeOpen = true;
                    }
                } else {
                    openCount = 0;
                }
            }

            boolean hasEyeClose = false;
            int closeCount = 0;
            for (EyeState state : eyeStates) {
                if (!state.hasEyeOpen()) {
                    if (++closeCount >= minCloseCount) {
                        hasEyeClose = true;
                    }
                } else {
                    closeCount = 0;
                }
            }

            return hasLastEyeOpen && hasEyeClose;
        }

    }
