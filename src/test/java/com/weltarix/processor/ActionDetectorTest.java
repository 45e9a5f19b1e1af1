package com.weltarix.processor;

import static com.weltarix.processor.EyeDetectorTest.face;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.weltarix.data.DataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiPredicate;

@RunWith(RobolectricTestRunner.class)
public class ActionDetectorTest {

    private static final DataWrapper.MFaceRect FACE = face(100, 100, 301, 300);
    private static final List<Rect> OPEN = Arrays.asList(new Rect(120, 150, 160, 170), new Rect(240, 150, 280, 170));
    private static final List<Rect> CLOSED = Collections.emptyList();

    /** Feeds one frame a letter at the given times and returns the verdicts, T for a pass. */
    private static String verdicts(BiPredicate<Character, Long> detector, String frames, long... millis) {
        StringBuilder verdicts = new StringBuilder();
        for (int i = 0; i < frames.length(); i++) {
            verdicts.append(detector.test(frames.charAt(i), millis[i]) ? 'T' : '-');
        }
        return verdicts.toString();
    }

    /** o: both eyes open, c: none found. */
    private static BiPredicate<Character, Long> blink(ActionEyeDetector detector) {
        return (frame, millis) -> detector.checkAlive(frame == 'o' ? OPEN : CLOSED, FACE, millis);
    }

    /** o: a mouth found, c: none. */
    private static BiPredicate<Character, Long> mouth(ActionMouthDetector detector) {
        return (frame, millis) -> detector.checkAlive(frame == 'o' ? OPEN.subList(0, 1) : CLOSED, FACE, millis);
    }

    /** Found by model f: front (0), l: left (1), r: right (2). */
    private static BiPredicate<Character, Long> head(ActionHeadDetector detector) {
        return (frame, millis) -> {
            NativeFaceDetector.MMRect rect = new NativeFaceDetector.MMRect();
            rect.model_index = "flr".indexOf(frame);
            return detector.checkAlive(rect, millis);
        };
    }

    @Test
    public void blinkPassesOnceTheEyesOpenAgain() {
        ActionEyeDetector detector = new ActionEyeDetector();
        assertEquals("-----T", verdicts(blink(detector), "ooccoo", 0, 100, 200, 300, 400, 500));
        assertEquals("T", verdicts(blink(detector), "o", 600));
        detector.reset();
        assertEquals("-", verdicts(blink(detector), "o", 700));
    }

    @Test
    public void blinkDropsFastFramesAndForgetsAfterAGap() {
        // The closed frame 50 ms after the last is dropped, which leaves one closed frame.
        assertEquals("-----", verdicts(blink(new ActionEyeDetector()), "occoo", 0, 100, 150, 200, 300));
        // A gap of 700 ms clears the closed frames before it.
        assertEquals("-----", verdicts(blink(new ActionEyeDetector()), "occoo", 0, 100, 200, 900, 1000));
    }

    @Test
    public void blinkSplitsEyesByTheFaceMidpoint() throws Exception {
        ActionEyeDetector detector = new ActionEyeDetector();
        // The midpoint of 100 and 301 is 200: an eye centred there is the right eye, one past it the left.
        detector.record(Collections.singletonList(new Rect(190, 150, 210, 170)), FACE, 0);
        detector.record(Collections.singletonList(new Rect(191, 150, 211, 170)), FACE, 100);
        Field field = ActionEyeDetector.class.getDeclaredField("eyeStates");
        field.setAccessible(true);
        LinkedList<?> states = (LinkedList<?>) field.get(detector);
        assertEquals("left false, right true", openEyes(states.getFirst()));
        assertEquals("left true, right false", openEyes(states.getLast()));
    }

    private static String openEyes(Object state) throws Exception {
        Field left = state.getClass().getDeclaredField("leftEyeOpen");
        Field right = state.getClass().getDeclaredField("rightEyeOpen");
        return "left " + left.getBoolean(state) + ", right " + right.getBoolean(state);
    }

    @Test
    public void mouthPassesOnceItOpensAndCloses() {
        assertEquals("-----T", verdicts(mouth(new ActionMouthDetector()), "oooccc", 0, 100, 200, 300, 400, 500));
    }

    @Test
    public void mouthNeedsClosedFramesLastAndDropsFastOrLateFrames() {
        assertEquals("------", verdicts(mouth(new ActionMouthDetector()), "cccooo", 0, 100, 200, 300, 400, 500));
        // The closed frame 50 ms after the last is dropped, so it takes one more to pass.
        assertEquals("------T", verdicts(mouth(new ActionMouthDetector()), "ooocccc", 0, 100, 200, 300, 350, 400, 500));
        // A gap of 400 ms clears the open frames before it.
        assertEquals("------", verdicts(mouth(new ActionMouthDetector()), "oooccc", 0, 100, 200, 600, 700, 800));
    }

    @Test
    public void headShakePassesWithFrontLeftAndRight() {
        assertEquals("----T", verdicts(head(new ActionHeadDetector()), "fllrr", 0, 100, 200, 300, 400));
    }

    @Test
    public void headShakeNeedsAFrontFrameUnlessItsIndexIsNegative() {
        ActionHeadDetector detector = new ActionHeadDetector();
        assertEquals("----", verdicts(head(detector), "llrr", 0, 100, 200, 300));
        detector.reset();
        detector.setModelIndexs(-1, 1, 2);
        assertEquals("---T", verdicts(head(detector), "llrr", 0, 100, 200, 300));
    }

    @Test
    public void frontFaceTrackingBreaksASideRun() {
        assertEquals("----T", verdicts(head(new ActionHeadDetector()), "lflrr", 0, 100, 200, 300, 400));
        ActionHeadDetector tracking = new ActionHeadDetector();
        tracking.setFrontFaceTracking(true);
        assertEquals("-----", verdicts(head(tracking), "lflrr", 0, 100, 200, 300, 400));
    }

    @Test
    public void headShakeDropsFastFramesAndForgetsAfterAGap() {
        // The left frame 50 ms after the last is dropped, which leaves one left frame.
        assertEquals("-----", verdicts(head(new ActionHeadDetector()), "fllrr", 0, 100, 150, 200, 300));
        // A gap of 2000 ms clears the front and left frames before it.
        assertEquals("-----", verdicts(head(new ActionHeadDetector()), "fllrr", 0, 100, 200, 2200, 2300));
    }

    @Test
    public void stillFaceHoldsAndMovingFaceFails() {
        AntiMotion still = new AntiMotion();
        AntiMotion growing = new AntiMotion();
        AntiMotion moving = new AntiMotion();
        for (int i = 0; i < 3; i++) {
            still.record(face(100, 100, 300, 300));
            // Widths 200, 220, 240: 240 / 200 is over 1.08.
            growing.record(face(100 - 10 * i, 100, 300 + 10 * i, 300));
            // Centre shifts of 30 px are 0.15 of the width, over 0.12.
            moving.record(face(100 + 30 * i, 100, 300 + 30 * i, 300));
        }
        assertTrue(still.validateScale());
        assertTrue(still.validateDis());
        assertTrue(still.validateX());
        assertTrue(still.validateY());
        assertFalse(growing.validateScale());
        assertTrue(growing.validateDis());
        assertTrue(moving.validateScale());
        assertFalse(moving.validateDis());
        assertFalse(moving.validateX());
        assertTrue(moving.validateY());
    }
}
