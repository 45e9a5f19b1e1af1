/*
 * Feeds six made-up frames, 100 ms apart and all with the same face rectangle, to the blink, mouth
 * and head-shake detectors and to AntiMotion, and prints each verdict. It then copies the assets
 * and tries to start EyeDetector. Each detector keeps state between checkAlive calls, so frames
 * must go in time order.
 */
package com.weltarix.processor;

import android.content.Context;
import android.graphics.Rect;

import com.weltarix.data.DataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A camera app's liveness step on made-up frames 100 ms apart. Run: mvn -B -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        DataWrapper.MFaceRect face = new DataWrapper.MFaceRect();
        face.mRect_left = 100;
        face.mRect_top = 100;
        face.mRect_right = 300;
        face.mRect_bottom = 300;
        // One eye lies on each side of the face midpoint, 200.
        List<Rect> eyes = Arrays.asList(new Rect(130, 160, 170, 180), new Rect(230, 160, 270, 180));
        List<Rect> mouth = Collections.singletonList(new Rect(170, 240, 230, 270));
        List<Rect> none = Collections.emptyList();

        // Eyes open, open, closed, closed, open, open; mouth open three frames, then closed three.
        ActionEyeDetector blink = new ActionEyeDetector();
        ActionMouthDetector mouthOpenClose = new ActionMouthDetector();
        ActionHeadDetector headShake = new ActionHeadDetector();
        // These indexes match the model_index values given below for front, left and right.
        headShake.setModelIndexs(0, 1, 2);
        AntiMotion antiMotion = new AntiMotion();
        boolean blinked = false, mouthMoved = false, shook = false;
        for (int i = 0; i < 6; i++) {
            long millis = 100L * i;
            // Only the last verdict is kept: eyes open, closed twice, then open twice pass on
            // frame 5, as in ActionDetectorTest.
            blinked = blink.checkAlive(i == 2 || i == 3 ? none : eyes, face, millis);
            mouthMoved = mouthOpenClose.checkAlive(i < 3 ? mouth : none, face, millis);
            // The face detector's model: front, left, left, right, right, front.
            NativeFaceDetector.MMRect rect = new NativeFaceDetector.MMRect();
            rect.model_index = new int[]{0, 1, 1, 2, 2, 0}[i];
            // ORed so that a pass on an earlier frame is kept; front, left, left, right, right
            // passes on its fifth frame in ActionDetectorTest.
            shook |= headShake.checkAlive(rect, millis);
            // The same rectangle is recorded each frame, so the scale and distance checks both
            // hold.
            antiMotion.record(face);
        }
        System.out.println("blink: " + (blinked ? "passed" : "not seen"));
        System.out.println("mouth open-close: " + (mouthMoved ? "passed" : "not seen"));
        System.out.println("head shake: " + (shook ? "passed" : "not seen"));
        boolean still = antiMotion.validateScale() && antiMotion.validateDis();
        System.out.println("still photo: " + (still ? "the face did not move, may be a photo" : "the face moved"));

        Context context = RuntimeEnvironment.getApplication();
        String dir = context.getFilesDir().getPath();
        EyeDetector detector = EyeDetector.getInstance();
        detector.copyAssetsFiles(context, dir);
        // Init returns false when the licence is refused, as EyeDetectorTest expects.
        boolean ready = detector.Init(context, dir);
        System.out.println("eye detector: " + (ready ? "ready" : "licence refused, not initialised"));
    }
}
