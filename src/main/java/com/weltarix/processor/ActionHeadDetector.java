/*
 * Detects a head turned to both sides, using the model index the face detector reports for each
 * frame. checkAlive(rect, timeStamp) appends the frame to a bounded, time-filtered history. It
 * then scans that history from newest to oldest for runs of left-model and right-model frames. The
 * model indices can be changed with setModelIndexs. A success empties the history, so the same
 * frames cannot report a second time.
 */
package com.weltarix.processor;

import java.util.LinkedList;

/**
 * 头部动作检测，检测是否有摇头动作。
 */
class ActionHeadDetector {

    private static final int SAME_SIDE_THRESHOLD = 2;

    private static class MyRect {
        NativeFaceDetector.MMRect rect;
        long timeStamp;

        public MyRect(NativeFaceDetector.MMRect rect, long timeStamp) {
            this.rect = rect;
            this.timeStamp = timeStamp;
        }
    }

    private LinkedList<MyRect> rects = new LinkedList<>();
    private int maxLength = 18;
    private int valid_timeInterval = 80;
    private long expireTime = 2000;
    private boolean frontFaceTracking = false;
    private int frontModelIndex = 0;
    private int leftModelIndex = 1;
    private int rightModelIndex = 2;


    public ActionHeadDetector() {
    }


    public void reset() {
        rects.clear();
    }

    /**
     * 设置遇到正脸时是否重置侧脸计数, 默认不重置.
     *
     * @param tracking 是否重置
     */
    public void setFrontFaceTracking(boolean tracking) {
        this.frontFaceTracking = tracking;
    }


    /**
     * 设置模型索引.
     * @param frontModelIndex 正脸模型的索引, 如果没有正脸模型, 则传负数.
     * @param leftModelIndex 左侧脸模型的索引
     * @param rightModelIndex 右侧脸模型的索引
     */
    public void setModelIndexs(int frontModelIndex, int leftModelIndex, int rightModelIndex) {
        this.frontModelIndex = frontModelIndex;
        this.leftModelIndex = leftModelIndex;
        this.rightModelIndex = rightModelIndex;
    }

    /**
     * 检测到人脸后添加信息，检测到摇头动作时返回true.
     * @param rect 人脸信息
     * @param timeStamp 时间戳
     * @return true 检测到摇头动作，false 没有检测到。
     */
    public boolean checkAlive(NativeFaceDetector.MMRect rect, long timeStamp) {
        addInfo(rect, timeStamp);
        return checkAlive();
    }

    /**
     * A frame under 80 ms after the last kept one is ignored. A gap of 2000 ms or more empties the
     * history before the frame is added, and a full history of 18 loses its oldest entry first.
     */
    private void addInfo(NativeFaceDetector.MMRect rect, long timeStamp) {
        if (!rects.isEmpty()) {
            MyRect last = rects.getLast();
            // 实时性过高, 则不添加到缓存
            long interval = timeStamp - last.timeStamp;
            if (interval < valid_timeInterval)
                return;

            if (interval >= expireTime) {
                // 超过过期时间, 则清空.
                rects.clear();
            }
        }

        if (rects.size() == maxLength) {
            rects.removeFirst();
        }

        rects.add(new MyRect(rect, timeStamp));
    }

    /**
     * A side counts once two consecutive frames show its model, and any other non-front index
     * starts a new run. Front frames only set hasFront when tracking is off and do not break a
     * run, so left, front, left still counts as two lefts; with tracking on, the run restarts.
     * Example, newest first: L, L, F, R, R finds left, front and right, so it returns true.
     */
    private boolean checkAlive() {
        boolean hasFront = false;
        boolean hasRight = false;
        boolean hasLeft = false;

        int curModel = -1;
        int sameCount = 0;
        for (int i = rects.size() - 1; i >= 0; i--) {
            MyRect myRect = rects.get(i);
            int model = myRect.rect.model_index;
            if (model == frontModelIndex) {
                hasFront = true;
                if (frontFaceTracking){
                    curModel = model;
                    sameCount = 0;
                }
            } else if (model != curModel) {
                curModel = model;
                sameCount = 1;
            } else {
                sameCount++;
                if (sameCount >= SAME_SIDE_THRESHOLD) {
                    if (curModel == leftModelIndex) {
                        hasLeft = true;
                    }
                    if (curModel == rightModelIndex) {
                        hasRight = true;
                    }
                }
            }

        }

        if (hasLeft && hasRight) {
            boolean needFront = frontModelIndex >= 0;
            // When a front model exists, at least one front frame must be somewhere in the
            // history, in any position.
            if (!needFront || hasFront) {
                rects.clear();
                return true;
            }
        }
        return false;
    }
}
