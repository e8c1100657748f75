/*
 * A view that asks the user to swipe two fingers together in a randomly chosen direction before it
 * lets them through. Each down event records a pointer's start coordinates under its pointer ID.
 * At an up event, every tracked pointer still without a direction is classified by the angle from
 * its start. Once exactly two pointers are tracked, their directions are compared with the target.
 * A match closes the gate and reports success to native code; a mismatch bounces the view and
 * picks a new direction. The instance ID from the constructor is how native code tells gates apart
 * when close reports through utopiaCompleteSwipeGate.
 */
package com.eldelia.UtopiaGL;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

public class utSwipeGateView extends RelativeLayout {

    private final String LOG_TAG = "utSwipeGateView";
    private GestureDetector _gestureDetector = null;
    /**
     * Number of fingers that must be tracked at once for an attempt to be judged.
     */
    private final int _numSwipesRequired = 2;
    private enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        INVALID
    }
    /**
     * Colours used by every constructor except the hex one, which overwrites them as it parses.
     */
    private int _textColor = 0xffffffff, _containerColor = 0xff00ffff, _backgroundColor = 0x00000000; // transparent
    /**
     * Filled once when the class is loaded, so the native string calls need the library to be
     * ready by then.
     */
    private static HashMapWithDefaultValue<Direction, String> _instructionStringsMap = new HashMapWithDefaultValue<Direction, String>("INVALID") {
        {
            put(Direction.UP, JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_SWIPE_UP));
            put(Direction.DOWN, JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_SWIPE_DOWN));
            put(Direction.LEFT, JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_SWIPE_LEFT));
            put(Direction.RIGHT, JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_SWIPE_RIGHT));
        }
    };
    /**
     * direction stays INVALID until an up event classifies it, which marks the pointer as still
     * unjudged.
     */
    private class SwipeGesture {
        MotionEvent.PointerCoords pointerStart = new MotionEvent.PointerCoords();
        Direction direction = Direction.INVALID;
    }
    /**
     * Keyed by pointer ID so each finger's start point can be matched with its later coordinates.
     */
    SparseArray<SwipeGesture> _swipes = new SparseArray<SwipeGesture>();
    Direction _direction = Direction.INVALID;
    private Random _random = new Random();
    /**
     * Stays false unless the swipes match; close passes it to native code.
     */
    boolean _completed = false;
    int _instanceID = -1;

    public native static void utopiaCompleteSwipeGate(int id, boolean completed);

    utSwipeGateView(Context context, int id) {
        super(context);
        init(id);
    }

    public utSwipeGateView(Context context, AttributeSet attrs, int id) {
        super(context, attrs);
        init(id);
    }

    public utSwipeGateView(Context context, AttributeSet attrs, int theme, int id) {
        super(context, attrs, theme);
        init(id);
    }

    /**
     * Parsing stops at the first bad colour, so the earlier colours keep their parsed values. For
     * example, a valid text colour with a bad container colour changes only the text colour.
     */
    public utSwipeGateView(Context context, String textColorHex, String containerColorHex, String backgroundColorHex, int id) {
        super(context);
        try {
            _textColor = Color.parseColor(textColorHex);
            _containerColor = Color.parseColor(containerColorHex);
            _backgroundColor = Color.parseColor(backgroundColorHex);
        } catch (IllegalArgumentException e ) {
            Log.w(LOG_TAG," - invalid color passed to utSwipeGateView constructor " + textColorHex + ", " + containerColorHex + ", " + backgroundColorHex);
        }
        init(id);
    }

    private void resetDirection() {
        Direction[] directions = Direction.values();
        Direction oldDirection = _direction;
        // pick a new random direction, excluding INVALID (the last value)
        while(_direction == oldDirection) {
            // nextInt(length - 1) gives 0 to 3, which indexes UP to RIGHT because INVALID is
            // declared last. The loop redraws until the result differs from the old direction. On
            // the first call the old value is INVALID, so the first draw is always accepted.
            _direction = directions[_random.nextInt(directions.length - 1)];
        }
        // Needs initLayout to have inflated the layout, or these lookups find no views.
        TextView text = (TextView) findViewById(R.id.swipe_gate_text);
        text.setText(_instructionStringsMap.get(_direction));
        TextView heading = (TextView) findViewById(R.id.swipe_gate_heading);
        heading.setText(JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_TITLE));
    }

    /**
     * Order matters: the layout is inflated first, so the rectangle exists for the tap listener
     * and the text views exist for resetDirection.
     */
    private void init(int id) {
        _instanceID = id;
        initLayout();
        FrameLayout layout = (FrameLayout)findViewById(R.id.swipe_gate_rectangle_layout);
        _gestureDetector = new GestureDetector(getContext(), new TapGestureListener(layout, this));
        resetDirection();
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // pass the events to the tap gesture detector
                if(_gestureDetector != null) {
                    // The tap detector sees every event before swipe tracking does.
                    _gestureDetector.onTouchEvent(event);
                }

                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    handleMotionEventDown(event);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                    handleMotionEventUp(event);
                }
                // Returning true claims the touch stream, so the later move and up events keep
                // coming to this view.
                return true;
            }
        });
    }

    private void initLayout() {
        inflate(getContext(), R.layout.swipe_gate_view, this);
        LinearLayout container = (LinearLayout)findViewById(R.id.swipe_gate_container);
        container.setBackgroundColor(_backgroundColor);
        TextView text = (TextView) findViewById(R.id.swipe_gate_text),
                heading = (TextView) findViewById(R.id.swipe_gate_heading);
        heading.setText(JNILib.utopiaGetString(UtopiaStrings.U_STR_SWIPE_GATE_MESSAGE_TITLE));
        heading.setTextColor(_textColor);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Nunito-Regular.ttf");
        text.setTextColor(_textColor);
        if(tf != null){
            text.setTypeface(tf);
            heading.setTypeface(tf);
        }
        ImageView image = (ImageView) findViewById(R.id.swipe_gate_image);
        image.setImageResource(R.drawable.parentcenter_plain_black);
        FrameLayout rectangle = (FrameLayout)findViewById(R.id.swipe_gate_rectangle_layout);
        Drawable bgDrawable = rectangle.getBackground();
        // If the rectangle's background is not a GradientDrawable, the cast fails and the drawable
        // keeps its own colour.
        try {
            ((GradientDrawable) bgDrawable).setColor(_containerColor);
        } catch (ClassCastException e) {
            Log.w(LOG_TAG, " - failed to set container color, incorrect drawable type.");
        }
    }

    private void handleMotionEventDown(MotionEvent event) {
        SwipeGesture swipeGesture = new SwipeGesture();
        // The pointer ID is read for the pointer that went down, and its start point is read by
        // its index.
        int pointerID = event.getPointerId(event.getActionIndex());
        // getActionIndex points at the pointer that just went down, so its ID and start point come
        // from the same entry.
        event.getPointerCoords(event.getActionIndex(), swipeGesture.pointerStart);
        // A repeated ID keeps the first start point and drops the new one.
        if(_swipes.get(pointerID) == null) {
            _swipes.append(pointerID, swipeGesture);
        } else {
            Log.w(LOG_TAG, "Tried to add duplicate pointerID for swipe gesture : " + pointerID);
        }
    }

    private void handleMotionEventUp(MotionEvent event) {
        // Up events still include the lifting pointer. Every tracked pointer in the event is
        // judged at its current position, including fingers still down.
        for(int i = 0; i < event.getPointerCount(); i++) {
            for(int j = 0; j < _swipes.size(); j++) {
                int key = _swipes.keyAt(j);
                SwipeGesture gesture = _swipes.valueAt(j);
                if(event.getPointerId(i) == key && gesture.direction == Direction.INVALID) {
                    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
                    event.getPointerCoords(i, coords);
                    // Screen y grows downward. So a finger moving straight up by 100 pixels gives
                    // atan2(-100, 0) = -90 degrees, which becomes 270 after wrapping and is read
                    // as UP. A move of 100 pixels to the right gives 0 degrees, which is RIGHT.
                    float angle = (float)Math.toDegrees(Math.atan2(coords.y - gesture.pointerStart.y, coords.x - gesture.pointerStart.x));
                    // Wraps the angle into 0 to 360 so the four ranges below cover every value.
                    if(angle < 0) { angle += 360f; }
                    if (angle >= 225f && angle < 315f) { gesture.direction = Direction.UP; }
                    else if (angle >= 45f && angle < 135f) { gesture.direction = Direction.DOWN; }
                    else if ((angle >= 135f && angle < 225f)) { gesture.direction = Direction.LEFT; }
                    else if ((angle >= 0f && angle < 45f) || (angle >= 315f && angle <= 360) ) { gesture.direction = Direction.RIGHT; }
                }
            }
        }
        // Runs on the first up event, so a single tracked finger lifting before a second touches,
        // or more fingers than required, clears the attempt.
        if(_swipes.size() > 0 && _swipes.size() != _numSwipesRequired) {
            // give up and reset
            _swipes.clear();
            return;
        } else if (_swipes.size() == _numSwipesRequired) {
            // check whether the swipes match the desired direction
            boolean matched = true;
            // Every tracked swipe must match the target; a single mismatch fails the attempt.
            for(int i = 0; i < _swipes.size(); i++) {
                SwipeGesture curGesture = _swipes.valueAt(i);
                if(curGesture.direction != _direction) {
                    matched = false;
                }
            }

            if(matched) {
                _completed = true;
                // Reports the success through close, which also removes the view.
                this.close();
            } else {
                // perform animation to bounce the gate view
                LinearLayout swipe_view = (LinearLayout) findViewById(R.id.swipe_gate_view);
                Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.parent_gate_bounce);
                swipe_view.startAnimation(animation);
                // Picks a direction different from the one just failed, so the instruction visibly
                // changes.
                this.resetDirection();
            }
            // Clears the tracked swipes so the next attempt starts with no pointers tracked.
            _swipes.clear();
        }
    }

    /**
     * Native code is told the result first, whatever it is. The view is then removed from the GL
     * layout only while an activity instance exists.
     */
    public void close() {
        utSwipeGateView.utopiaCompleteSwipeGate(_instanceID, _completed);
        if(UtopiaActivity.thiz != null) {
            UtopiaActivity.thiz.RemoveViewFromGLViewLayout(this);
        }
    }
}
