/*
 * Drives the age gate and the swipe gate shown on top of the activity's layout, using clicks, back
 * keys and hand-built touch events. It then checks the completion calls standin.Engine records and
 * whether the gate has left the layout. The age gate is worked through its keypad buttons, found
 * by walking the view tree. The swipe gate is worked with pointer events for two or more fingers,
 * and the expected direction is read from its private _direction field. Tests that show a second
 * gate in the same activity use showAgeGateAgain or call showSwipeGate directly, and expect one
 * completion call per gate closed.
 */
package com.eldelia.UtopiaGL.agegate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldelia.UtopiaGL.AppTest;
import com.eldelia.UtopiaGL.R;
import com.eldelia.UtopiaGL.utSwipeGateView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

public class GatesTest extends AppTest {

    private View top() {
        FrameLayout layout = activity.getViewLayout();
        // The gate is the last child added to the layout, so it is drawn above the GL view.
        return layout.getChildAt(layout.getChildCount() - 1);
    }

    /**
     * Depth-first walk that adds the view itself, then every matching descendant, in child order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static List<String> texts(View view) {
        List<View> found = new ArrayList<>();
        collect(view, TextView.class, found);
        List<String> texts = new ArrayList<>();
        for (View text : found) {
            texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    /** The keypad's keys, 1-9, blank, 0, delete. */
    private List<View> keypad(View gate) {
        List<View> keys = new ArrayList<>();
        collect(gate, ImageButton.class, keys);
        // The close button is also an ImageButton, so it is dropped to leave only the twelve keys.
        keys.removeIf(key -> key.getId() == R.id.button_close);
        assertEquals(12, keys.size());
        return keys;
    }

    private View showAgeGate() throws Exception {
        launchWithGLView();
        utAgeGate.showGate("Ask a grown-up", "Enter your year of birth", "Only grown-ups may buy");
        idle();
        return top();
    }

    private void typeYear(List<View> keys, int year) {
        for (char digit : String.valueOf(year).toCharArray()) {
            // Digits '1' to '9' map to indexes 0 to 8 and '0' to index 10, so "2031" presses
            // indexes 1, 10, 2, 0.
            keys.get(digit == '0' ? 10 : digit - '1').performClick();
        }
    }

    private static void wobbleEnds() {
        // Advances the main looper 2 s so the reaction to a wrong year has run out before more
        // digits are typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void ageGateShowsItsTextsAndAValidYearPasses() throws Exception {
        View gate = showAgeGate();
        assertTrue(texts(gate).containsAll(List.of("Ask a grown-up", "Enter your year of birth", "Only grown-ups may buy")));

        List<View> keys = keypad(gate);
        // Index 0 types "1" and index 11 deletes it, so the year below starts on an empty entry.
        keys.get(0).performClick();
        keys.get(11).performClick();
        typeYear(keys, Calendar.getInstance().get(Calendar.YEAR) - 30);
        idle();

        // A birth year 30 years back passes: the engine gets true and the gate is removed.
        assertArrayEquals(new Object[] { true }, Engine.calls("utopiaCompleteAgeGate").get(0));
        assertEquals(null, gate.getParent());
    }

    @Test
    public void threeWrongYearsCloseTheGateWithFalse() throws Exception {
        View gate = showAgeGate();
        List<View> keys = keypad(gate);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        typeYear(keys, year - 5);
        wobbleEnds();
        assertTrue(texts(gate).contains("\u2013"));
        // A second wrong year, 120 years back, still leaves the gate open. The third, the current
        // year, closes it with false.
        typeYear(keys, year - 120);
        wobbleEnds();
        assertTrue(Engine.calls("utopiaCompleteAgeGate").isEmpty());
        typeYear(keys, year);
        wobbleEnds();

        assertArrayEquals(new Object[] { false }, Engine.calls("utopiaCompleteAgeGate").get(0));
        assertEquals(null, gate.getParent());
    }

    @Test
    public void closeButtonBackKeyAndATapOutsideCloseWithFalse() throws Exception {
        View gate = showAgeGate();
        // Each of the three ways out sends one false. The gate shown last is the one checked for
        // removal.
        gate.findViewById(R.id.button_close).performClick();
        idle();
        gate = showAgeGateAgain();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(2, Engine.calls("utopiaCompleteAgeGate").size());
        assertEquals(null, gate.getParent());
        gate = showAgeGateAgain();
        long now = SystemClock.uptimeMillis();
        // A press at (1, 1) on the background, outside the keypad, closes the gate.
        gate.findViewById(R.id.gate_background).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
        idle();

        assertEquals(3, Engine.calls("utopiaCompleteAgeGate").size());
        for (Object[] call : Engine.calls("utopiaCompleteAgeGate")) {
            assertArrayEquals(new Object[] { false }, call);
        }
        assertEquals(null, gate.getParent());
    }

    @Test
    public void ageGateTapInsideStaysOpenBelowASystemBar() throws Exception {
        View gate = showAgeGate();
        // Top padding of 100 on the decor view moves the content down, as a system bar would. A
        // press 10 px inside the keypad's on-screen rectangle must still count as inside.
        activity.getWindow().getDecorView().setPadding(0, 100, 0, 0);
        idle();
        android.graphics.Rect keypad = new android.graphics.Rect();
        gate.findViewById(R.id.gate_container).getGlobalVisibleRect(keypad);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, keypad.left + 10, keypad.top + 10, 0));
        idle();

        assertTrue(Engine.calls("utopiaCompleteAgeGate").isEmpty());
        assertEquals(activity.getViewLayout(), gate.getParent());
        // Closes the gate after the checks, so the test does not leave it showing.
        gate.findViewById(R.id.button_close).performClick();
        idle();
    }

    private View showAgeGateAgain() {
        utAgeGate.showGate("Ask a grown-up", "Enter your year of birth", "Only grown-ups may buy");
        idle();
        return top();
    }

    private static MotionEvent fingers(int action, float[][] at) {
        // Pointer ids are 0 to n-1 and follow the order of the coordinates, so the same finger
        // keeps its id across events.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[at.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[at.length];
        for (int i = 0; i < at.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[i][0];
            coords[i].y = at[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, at.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Two fingers down at the centre, then lifted after moving by (dx, dy). */
    private static void swipe(View gate, float dx, float dy) {
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[][] { { 100, 100 } }));
        // Shifting 1 into the pointer index marks pointer 1 as the finger that went down or up.
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] { { 100, 100 }, { 140, 100 } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new float[][] { { 100 + dx, 100 + dy }, { 140 + dx, 100 + dy } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] { { 100 + dx, 100 + dy }, { 140 + dx, 100 + dy } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new float[][] { { 100 + dx, 100 + dy } }));
    }

    /**
     * Each direction moves both fingers 200 px. Any name other than UP, DOWN or LEFT means right.
     */
    private static float[] move(String direction) {
        switch (direction) {
            case "UP": return new float[] { 0, -200 };
            case "DOWN": return new float[] { 0, 200 };
            case "LEFT": return new float[] { -200, 0 };
            default: return new float[] { 200, 0 };
        }
    }

    private static String direction(View gate) {
        return ReflectionHelpers.getField(gate, "_direction").toString();
    }

    private View showSwipeGate() throws Exception {
        launchWithGLView();
        // The last argument, 5, is echoed back as the first argument of the completion call.
        activity.showSwipeGate("#FFFFFF", "#00FFFF", "#80000000", 5);
        idle();
        return top();
    }

    @Test
    public void swipeInTheShownDirectionPasses() throws Exception {
        View gate = showSwipeGate();
        assertTrue(gate instanceof utSwipeGateView);
        String direction = direction(gate);
        TextView text = gate.findViewById(R.id.swipe_gate_text);
        assertEquals("Grown-ups only", ((TextView) gate.findViewById(R.id.swipe_gate_heading)).getText().toString());
        // The instructions name the gate's own direction in lower case.
        assertEquals("Swipe " + direction.toLowerCase() + " with two fingers", text.getText().toString());

        float[] by = move(direction);
        swipe(gate, by[0], by[1]);
        idle();

        assertArrayEquals(new Object[] { 5, true }, Engine.calls("utopiaCompleteSwipeGate").get(0));
        assertEquals(null, gate.getParent());
    }

    @Test
    public void wrongDirectionBouncesAndPicksAnotherAndOneOrThreeFingersReset() throws Exception {
        View gate = showSwipeGate();
        String direction = direction(gate);
        // A vertical swipe against the shown direction when it is UP or DOWN, and UP when it is
        // LEFT or RIGHT.
        float[] wrong = move(direction.equals("UP") ? "DOWN" : "UP");
        swipe(gate, wrong[0], wrong[1]);
        idle();
        // A wrong swipe keeps the gate on top and picks a different direction.
        assertNotEquals(direction, direction(gate));
        assertEquals(gate, top());

        float[] right = move(direction(gate));
        // A one-finger swipe in the right direction does not pass, and leaves no tracked swipes
        // behind.
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[][] { { 100, 100 } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, new float[][] { { 100 + right[0], 100 + right[1] } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new float[][] { { 100 + right[0], 100 + right[1] } }));
        idle();
        assertTrue(Engine.calls("utopiaCompleteSwipeGate").isEmpty());
        assertEquals(0, ((android.util.SparseArray<?>) ReflectionHelpers.getField(gate, "_swipes")).size());

        // Three fingers are no attempt; two then pass.
        float[][] three = { { 100, 100 }, { 140, 100 }, { 180, 100 } };
        // A third finger, lifted before the other two, does not count as an attempt, so the
        // two-finger swipe after it passes.
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[][] { three[0] }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] { three[0], three[1] }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), three));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), three));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] { three[0], three[1] }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new float[][] { three[0] }));
        swipe(gate, right[0], right[1]);
        idle();
        assertArrayEquals(new Object[] { 5, true }, Engine.calls("utopiaCompleteSwipeGate").get(0));
    }

    @Test
    public void backOrATapOutsideClosesTheSwipeGateWithFalse() throws Exception {
        View gate = showSwipeGate();
        // Back through onKeyDown closes gate 5 with false. A single tap at (1, 1) closes the next
        // gate, 6, with false.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(null, gate.getParent());
        activity.showSwipeGate("#FFFFFF", "#00FFFF", "#80000000", 6);
        gate = top();
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, new float[][] { { 1, 1 } }));
        gate.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, new float[][] { { 1, 1 } }));
        idle();

        assertArrayEquals(new Object[] { 5, false }, Engine.calls("utopiaCompleteSwipeGate").get(0));
        assertArrayEquals(new Object[] { 6, false }, Engine.calls("utopiaCompleteSwipeGate").get(1));
        assertEquals(null, gate.getParent());
    }
}
