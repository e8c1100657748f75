/*
 * Feeds touch, key, sensor, keyboard and lifecycle input into a launched activity with a GL view
 * and checks the events the engine receives. Each event is an eight-element array of a timestamp,
 * three ints and four floats, built here by event for exact comparison, and awaitEvents waits
 * until the given number of events of one type has arrived. Touches go through the GL view, keys
 * through onKeyDown and onKeyUp, the accelerometer through onSensorChanged with the display
 * rotated, and lifecycle changes through the activity controller.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.SensorEventBuilder;

public class InputTest extends AppTest {

    /**
     * Boxes the values as Long, Integer and Float in the same order as the recorded event, so
     * assertArrayEquals compares element by element with equals; an int where a float is recorded
     * would not match.
     */
    private static Object[] event(long time, int a, int b, int c, float x, float y, float z, float w) {
        return new Object[] { time, a, b, c, x, y, z, w };
    }

    @Test
    public void touchesReachTheEngineOnTheGLThread() throws Exception {
        launchWithGLView();
        MotionEvent down = MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10f, 20f, 0);
        MotionEvent move = MotionEvent.obtain(100, 120, MotionEvent.ACTION_MOVE, 15f, 25f, 0);
        // addBatch makes the sample at 120 historical and the one at 130 current; the engine gets
        // both as separate moves, oldest first, so four MotionEvents give five touches.
        move.addBatch(130, 30f, 35f, 1f, 1f, 0);
        MotionEvent up = MotionEvent.obtain(100, 140, MotionEvent.ACTION_UP, 30f, 35f, 0);
        MotionEvent cancel = MotionEvent.obtain(100, 150, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        for (MotionEvent e : new MotionEvent[] { down, move, up, cancel }) {
            glView().onTouchEvent(e);
        }

        List<Object[]> touches = awaitEvents(JNILib.UT_EVENT_TOUCH, 5);
        // The second int is the phase: down 1, move 2, up 4, cancel 5. The timestamp is each
        // event's own time, not the shared down time of 100.
        assertArrayEquals(event(100L, 0, 1, 1, 10f, 20f, 0f, 0f), touches.get(0));
        assertArrayEquals(event(120L, 0, 2, 1, 15f, 25f, 0f, 0f), touches.get(1));
        assertArrayEquals(event(130L, 0, 2, 1, 30f, 35f, 0f, 0f), touches.get(2));
        assertArrayEquals(event(140L, 0, 4, 1, 30f, 35f, 0f, 0f), touches.get(3));
        assertArrayEquals(event(150L, 0, 5, 1, 0f, 0f, 0f, 0f), touches.get(4));
    }

    private void key(int code, int action) {
        // Down time 200, event time 300; the engine receives the event time, 300.
        KeyEvent e = new KeyEvent(200, 300, action, code, 0);
        if (action == KeyEvent.ACTION_DOWN) {
            activity.onKeyDown(code, e);
        } else {
            activity.onKeyUp(code, e);
        }
    }

    @Test
    public void keysDownAndUpReachTheEngine() throws Exception {
        launchWithGLView();
        int[] codes = { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_TAB, KeyEvent.KEYCODE_A };
        for (int code : codes) {
            key(code, KeyEvent.ACTION_DOWN);
        }
        key(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_UP);
        key(KeyEvent.KEYCODE_A, KeyEvent.ACTION_UP);

        List<Object[]> keys = awaitEvents(JNILib.UT_EVENT_KEY, 7);
        // Eight key calls give seven key events because D-pad up gives only a press event, while
        // Enter gives both key code 13 and a select press. Back and Delete both arrive as 8 and
        // differ in the x float, 0 for Back and 1 for the other keys; phase 1 is down and 4 is up.
        assertArrayEquals(event(300L, 8, 1, 0, 0f, 0f, 0f, 0f), keys.get(0));
        assertArrayEquals(event(300L, 13, 1, 0, 1f, 0f, 0f, 0f), keys.get(1));
        assertArrayEquals(event(300L, 8, 1, 0, 1f, 0f, 0f, 0f), keys.get(2));
        assertArrayEquals(event(300L, 9, 1, 0, 1f, 0f, 0f, 0f), keys.get(3));
        assertArrayEquals(event(300L, (int) 'a', 1, 0, 1f, 0f, 0f, 0f), keys.get(4));
        assertArrayEquals(event(300L, 8, 4, 0, 0f, 0f, 0f, 0f), keys.get(5));
        assertArrayEquals(event(300L, (int) 'a', 4, 0, 1f, 0f, 0f, 0f), keys.get(6));
        List<Object[]> presses = events(JNILib.UT_EVENT_TVOS_PRESS);
        assertArrayEquals(event(300L, 0, 1, JNILib.UT_PRESS_UP_ARROW, 1f, 0f, 0f, 0f), presses.get(0));
        assertArrayEquals(event(300L, 0, 1, JNILib.UT_PRESS_SELECT, 1f, 0f, 0f, 0f), presses.get(1));
    }

    @Test
    public void accelerometerIsTurnedByTheDisplayRotation() throws Exception {
        launchWithGLView();
        // At 90 degrees of rotation the reading (0, 9.81, 4.905) reaches the engine as (1, 0,
        // -0.5): the y reading moves to x, z changes sign, and all values are divided by 9.81.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0f, 9.81f, 4.905f }).setTimestamp(500L).build());

        Object[] accel = awaitEvents(JNILib.UT_EVENT_ACCEL, 1).get(0);
        // The sensor timestamp reaches the engine unchanged.
        assertEquals(500L, accel[0]);
        assertEquals(1f, (Float) accel[4], 1e-6);
        assertEquals(0f, (Float) accel[5], 1e-6);
        assertEquals(-0.5f, (Float) accel[6], 1e-6);
    }

    @Test
    public void keyboardShowAndHideAreReported() throws Exception {
        launchWithGLView();
        DeviceUtils.ShowKeyboard();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // The keyboard answers the request it was shown with.
        ResultReceiver answer = ReflectionHelpers.getStaticField(UtopiaActivity.class, "mKeyboardCallback");
        answer.send(InputMethodManager.RESULT_SHOWN, null);
        // Waiting for the first presentation event before hiding keeps will-show and will-hide in
        // that order in the list checked below.
        awaitEvents(JNILib.UT_EVENT_KEYBOARD_PRESENTATION, 1);
        DeviceUtils.HideKeyboard();

        List<Object[]> presentations = awaitEvents(JNILib.UT_EVENT_KEYBOARD_PRESENTATION, 2);
        assertEquals(JNILib.UT_KEYBOARD_PRESENTATION_WILL_SHOW, presentations.get(0)[1]);
        assertEquals(JNILib.UT_KEYBOARD_PRESENTATION_WILL_HIDE, presentations.get(1)[1]);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // The player closed the keyboard himself before the game hides it: it stays hidden.
        DeviceUtils.ShowKeyboard();
        keyboard.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        DeviceUtils.HideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void pauseResumeStopAndRestartAreReported() throws Exception {
        launchWithGLView();
        // Launch already produces resume events, so their count is taken first and one more is
        // awaited after the cycle.
        int resumes = events(JNILib.UT_EVENT_COMMAND_RESUME).size();
        // One pass of pause, stop, restart, start and resume must give exactly one suspend, one
        // background and one foreground event.
        controller.pause().stop().restart().start().resume();

        awaitEvents(JNILib.UT_EVENT_COMMAND_RESUME, resumes + 1);
        assertEquals(1, awaitEvents(JNILib.UT_EVENT_COMMAND_SUSPEND, 1).size());
        assertEquals(1, awaitEvents(JNILib.UT_EVENT_COMMAND_ENTER_BACKGROUND, 1).size());
        assertEquals(1, awaitEvents(JNILib.UT_EVENT_COMMAND_ENTER_FOREGROUND, 1).size());
    }
}
