/*
 * Detects a mouth that opens and then closes, from per-frame mouth detections. checkAlive(mouths,
 * faceRect, millis) records one sample, where any detected mouth rectangle means open, into a
 * history of at most seven. checkAlive() then checks that history. Samples must arrive 80 ms to
 * 300 ms apart to build up; a longer gap empties the history first.
 */
package com.weltarix.processor;

import android.graphics.Rect;
import android.util.Log;

import com.weltarix.data.DataWrapper;

import java.util.LinkedList;
import java.util.List;

class ActionMouthDetector {

    private static String TAG = "ActionMouthDetector";


    private static class MouthState {
        boolean mouthOpen = false;
        long timeStampMillis = 0;

        public static MouthState createFrom(List<Rect> mouths, long timeStampMillis) {
            MouthState mouthState = new MouthState();
            mouthState.timeStampMillis = timeStampMillis;
            if (mouths.isEmpty()) {
                mouthState.mouthOpen = false;
            } else {
                mouthState.mouthOpen = true;
            }
            return mouthState;
        }

    }

    private LinkedList<MouthState> mouthStates = new LinkedList<>();
    private final int maxCount = 7;
    private final int minCloseCount = 3;
    private final int minOpenCount = 3;
    private final  int valid_timeInterval = 80;
    // 表示超过这个时间后, 缓存的数据将会被全部清空.
    private long expireTime = 300;


    public ActionMouthDetector() {
    }

    public void reset() {
        mouthStates.clear();
    }

    public boolean checkAlive(List<Rect> mouth, DataWrapper.MFaceRect faceRect, long currentMillis) {
        record(mouth,faceRect,currentMillis);
        return checkAlive();
    }

    /**
     * After a reset caused by a gap over 300 ms, the gap is also above 80 ms, so the sample still
     * becomes the first entry. Gaps under 80 ms, including negative ones, are logged and dropped.
     */
    private void record(List<Rect> mouths, DataWrapper.MFaceRect faceRect, long currentMillis) {

        MouthState mouthState = MouthState.createFrom(mouths, currentMillis);
        MouthState last = mouthStates.peekLast();
        if (last != null) {
            long intervalMillis = mouthState.timeStampMillis - last.timeStampMillis;

            if (intervalMillis > expireTime) {
                // 超过过期时间, 则清空.
                Log.e(TAG, "intervalMillis too long");
                reset();
            }
            // 实时性过高, 则不添加到缓存
            if (intervalMillis < valid_timeInterval) {
                Log.e(TAG, "intervalMillis too short");
                return;
            }
        }


        if (mouthStates.size() == maxCount) {
            mouthStates.removeFirst();
        }

        mouthStates.add(mouthState);
    }

    /**
     * Returns true only when some run of three open samples appears anywhere and the last three
     * samples are all closed. That needs at least six samples: open, open, open, closed, closed,
     * closed passes, and a history of four or fewer returns false.
     */
    public boolean checkAlive() {
        boolean hasMouthOpen = false;
        int openCount = 0;

        int maxOpenCount = 0, maxCloseCount = 0;
        for (MouthState mouthState : mouthStates) {
            if (mouthState.mouthOpen) {
                openCount++;

                if (openCount >= minOpenCount) {
                    hasMouthOpen = true;
                }
                if (maxOpenCount < openCount) maxOpenCount = openCount;
            } else {
                openCount = 0;
            }
        }

        boolean hasMouthClose = false;
        int closeCount = 0;
        if (mouthStates.size() <= minCloseCount) return false;
        // With minCloseCount 3 this loop covers only the last three samples, so reaching the count
        // means every one of them is closed.
        for (int i = mouthStates.size() - minCloseCount; i < mouthStates.size(); ++i) {
            MouthState mouthState = mouthStates.get(i);
            if (!mouthState.mouthOpen) {
                closeCount++;
                if (closeCount >= minCloseCount) {
                    hasMouthClose = true;
                }
                if (maxCloseCount < closeCount) maxCloseCount = closeCount;
            } else {
                closeCount = 0;
            }
        }


        return hasMouthOpen && hasMouthClose;
    }
}
