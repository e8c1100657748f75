/*
 * Builds the age prompt as a view tree. init sizes a centered container from the display and fills
 * it with a text column, a 4×3 keypad and a close button; the text column holds four digit slots.
 * Keypad presses fill the slots from left to right, and a full row is read as a birth year. A pass
 * calls closeGate(true) on the AgeGate it was given. A fail shakes the container and clears the
 * slots, and the third fail calls closeGate(false); so do a tap outside the container, the close
 * button and the back key. The listeners share the entry index and failure count.
 */
package com.eldelia.agegate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class AgeGateView extends RelativeLayout {
    /**
     * Failure count at which the gate closes with false, checked only when the wobble animation
     * ends.
     */
    private static final int MAX_FAILED_ATTEMPTS = 3;
    private int _backgroundColor = Integer.MIN_VALUE;
    private int _containerColor = -14494230;
    private int _containerHeight = 0;
    private int _containerWidth = 0;
    /**
     * Index of the next digit slot to fill, from 0 up to the slot count; at the count every slot
     * is full and digit presses are ignored.
     */
    private int _currentTextViewIndex = 0;
    private int _deviceHeight = 0;
    private int _deviceWidth = 0;
    /**
     * The digit slots in left-to-right order, added by initTextboxes; the year is read from them
     * in this order.
     */
    private List<TextView> _entryTextViews = new ArrayList<>();
    private String _headerText = "Are you a grown-up?";
    private int _headerTextColor = -16030845;
    /**
     * Receiver of the outcome; every close path checks it for null, so a view built without one
     * never closes itself.
     */
    private AgeGate _instance = null;
    private String _infoText = "This information is not stored.\nIt is used for age verification only.";
    private int _infoTextColor = -9465700;
    private String _instructionText = "Please enter your year of birth.";
    /**
     * Scale from reference units to pixels, set in init and applied to every size, padding, radius
     * and text size.
     */
    private float _mod = 1.0f;
    /**
     * Kept per view; AgeGateUtopia builds a new view for each showing, so each showing starts at
     * zero.
     */
    private int _numFailedAttempts = 0;
    private int _textShadowColor = -3087640;

    /**
     * This constructor and the next leave _instance null, so their outcomes reach no receiver.
     */
    public AgeGateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AgeGateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Setting _instance after init is enough, because the listeners read it only when events
     * arrive.
     */
    public AgeGateView(Context context, AgeGate instance) {
        super(context);
        init();
        this._instance = instance;
    }

    /**
     * The texts are set before init because initTextboxes reads them while building the view.
     */
    public AgeGateView(Context context, AgeGate instance, String header, String instruction, String info) {
        super(context);
        this._headerText = header;
        this._instructionText = instruction;
        this._infoText = info;
        init();
        this._instance = instance;
    }

    /**
     * getContext() must be an Activity, since the display size comes from its window manager; any
     * other Context fails the cast.
     */
    private void init() {
        inflate(getContext(), R.layout.gate_view, this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this._deviceWidth = displayMetrics.widthPixels;
        this._deviceHeight = displayMetrics.heightPixels;
        float regWidth = 1.644f;
        float regHeight = 900.0f;
        // Scale the container so a regWidth:1 box fits the display
        if (((float) this._deviceWidth / this._deviceHeight) > regWidth) {
            this._mod = (this._deviceHeight * 0.8f) / regHeight;
        } else {
            this._mod = (((this._deviceWidth * 0.7f) / regWidth) / regHeight);
        }
        this._containerHeight = (int) (regHeight * this._mod);
        this._containerWidth = (int) (this._containerHeight * regWidth);
        FrameLayout background = (FrameLayout) findViewById(R.id.gate_background);
        // A missing view id stops the build at that point and leaves the remaining parts unbuilt.
        if (background != null) {
            initBackground(background);
            FrameLayout containerFrame = (FrameLayout) findViewById(R.id.gate_container_frame);
            if (containerFrame != null) {
                float containerRadius = 32.0f * this._mod;
                int containerBorderWidth = (int) (10.0f * this._mod);
                // The text column takes 54% of the width and the keypad the rest; 1420 splits into
                // 766 and 654.
                int textboxWidth = (int) (this._containerWidth * 0.54f);
                int buttonsWidth = this._containerWidth - textboxWidth;
                LinearLayout container = initContainer(this._containerWidth, this._containerHeight, containerRadius, containerBorderWidth, textboxWidth, buttonsWidth);
                if (container != null) {
                    LinearLayout textboxes = initTextboxes(textboxWidth, this._containerHeight, this._mod);
                    if (textboxes != null) {
                        container.addView(textboxes);
                    }
                    LinearLayout buttons = initButtons(buttonsWidth, this._containerHeight, this._mod);
                    if (buttons != null) {
                        container.addView(buttons);
                    }
                    // Called last because it measures the container after both columns are in it.
                    initCloseButton();
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initBackground(FrameLayout background) {
        if (background != null) {
            background.setBackgroundColor(this._backgroundColor);
            // Every ACTION_DOWN that reaches the background is consumed, but only one outside the
            // container's visible rectangle closes the gate with false; other actions return
            // false.
            background.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent e) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        LinearLayout container = (LinearLayout) AgeGateView.this.findViewById(R.id.gate_container);
                        Rect containerRect = new Rect();
                        container.getLocalVisibleRect(containerRect);
                        container.getGlobalVisibleRect(containerRect);
                        if (!containerRect.contains((int) e.getRawX(), (int) e.getRawY()) && AgeGateView.this._instance != null) {
                            AgeGateView.this._instance.closeGate(false);
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private LinearLayout initContainer(int width, int height, float radius, int borderWidth, int textboxWidth, int buttonsWidth) {
        LinearLayout container = (LinearLayout) findViewById(R.id.gate_container);
        android.widget.FrameLayout.LayoutParams containerParams = new android.widget.FrameLayout.LayoutParams(width, height);
        containerParams.gravity = Gravity.CENTER;
        container.setLayoutParams(containerParams);
        // Radii are x,y pairs per corner, clockwise from top-left, so this layer rounds only the
        // left corners and the dark layer only the right ones.
        GradientDrawable whiteCornersLeft = new GradientDrawable();
        whiteCornersLeft.setColor(Color.WHITE);
        whiteCornersLeft.setCornerRadii(new float[]{radius, radius, 0.0f, 0.0f, 0.0f, 0.0f, radius, radius});
        GradientDrawable darkCornersRight = new GradientDrawable();
        darkCornersRight.setColor(this._containerColor);
        darkCornersRight.setCornerRadii(new float[]{0.0f, 0.0f, radius, radius, radius, radius, 0.0f, 0.0f});
        GradientDrawable wideBorder = new GradientDrawable();
        wideBorder.setColor(Color.TRANSPARENT);
        wideBorder.setCornerRadius(radius);
        // The white stroke is drawn after this wider one at half its width, so part of this stroke
        // stays visible beside it.
        wideBorder.setStroke(borderWidth * 2, -2133794072);
        GradientDrawable whiteBorder = new GradientDrawable();
        whiteBorder.setColor(Color.TRANSPARENT);
        whiteBorder.setCornerRadius(radius);
        whiteBorder.setStroke(borderWidth, Color.WHITE);
        LayerDrawable background = new LayerDrawable(new Drawable[]{whiteCornersLeft, darkCornersRight, wideBorder, whiteBorder});
        // The white layer stops where the keypad starts and the dark layer starts at the text
        // column's width, so each half gets its own color; the dark layer is also kept 2 px in
        // from the right and bottom.
        background.setLayerInset(0, 0, 0, buttonsWidth, 0);
        background.setLayerInset(1, textboxWidth, 0, 2, 2);
        container.setBackground(background);
        return container;
    }

    private LinearLayout initTextboxes(int width, int height, float mod) {
        // Typeface.createFromAsset throws if a font file is missing from the assets.
        Typeface headerTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Quicksand-Bold.ttf");
        Typeface bodyTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Quicksand-Medium.ttf");
        LinearLayout textboxes = new LinearLayout(getContext());
        android.widget.LinearLayout.LayoutParams textboxesParams = new android.widget.LinearLayout.LayoutParams(width, height);
        textboxesParams.gravity = Gravity.CENTER_HORIZONTAL;
        textboxes.setLayoutParams(textboxesParams);
        textboxes.setOrientation(LinearLayout.VERTICAL);
        textboxes.setBaselineAligned(false);
        int edgePadding = (int) (58.0f * mod);
        int topPadding = (int) (90.0f * mod);
        // Only left and top padding; the left padding is subtracted from each text's width below.
        textboxes.setPadding(edgePadding, topPadding, 0, 0);
        TextView header = initTextboxWithText(this._headerText, width - edgePadding, 1, this._headerTextColor, 72.0f * mod, Gravity.CENTER, headerTypeface);
        // The texts are measured now, at an exact width with unbounded height, so their heights
        // are known before the digit row is sized from what is left.
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        TextView instructions = initTextboxWithText(this._instructionText, width - edgePadding, 1, this._headerTextColor, 42.0f * mod, Gravity.CENTER, bodyTypeface);
        instructions.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        TextView info = initTextboxWithText(this._infoText, width - edgePadding, 2, this._infoTextColor, 30.0f * mod, Gravity.CENTER, bodyTypeface);
        info.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int entryWidth = width / 6;
        // The digit row gets the column height left over after the three texts and 180 reference
        // units of spacing.
        int entryHeight = (int) (height - header.getMeasuredHeight() - instructions.getMeasuredHeight() - info.getMeasuredHeight() - (180.0f * mod));
        LinearLayout entryLayout = new LinearLayout(getContext());
        android.widget.LinearLayout.LayoutParams entryParams = new android.widget.LinearLayout.LayoutParams(width, entryHeight);
        entryParams.gravity = Gravity.CENTER;
        entryLayout.setLayoutParams(entryParams);
        entryLayout.setOrientation(LinearLayout.HORIZONTAL);
        entryLayout.setGravity(Gravity.CENTER);
        // Four slots hold a four-digit year, each a sixth of the column wide (127 px of 766). Each
        // starts as the dash placeholder in the container color, the look that resetEntry
        // restores.
        for (int i = 0; i < 4; i++) {
            TextView entryTextView = initTextboxWithText("\u2013", entryWidth, 1, this._containerColor, 177.0f * mod, Gravity.CENTER, headerTypeface);
            entryLayout.addView(entryTextView);
            this._entryTextViews.add(entryTextView);
        }
        // Added in this order, so the digit row sits between the instructions and the info text.
        textboxes.addView(header);
        textboxes.addView(instructions);
        textboxes.addView(entryLayout);
        textboxes.addView(info);
        return textboxes;
    }

    /**
     * Returns a text view with a fixed width and wrapped height, laid out for a LinearLayout
     * parent; a null typeface keeps the default.
     */
    private TextView initTextboxWithText(String text, int width, int maxLines, int textColor, float textSize, int gravity, Typeface typeface) {
        TextView textView = new TextView(getContext());
        android.widget.LinearLayout.LayoutParams textViewParams = new android.widget.LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = gravity;
        textView.setLayoutParams(textViewParams);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setPadding(0, 0, 0, 0);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
        // The size is in pixels, already scaled by _mod, so it is used unchanged.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        return textView;
    }

    /**
     * Builds the 4×3 keypad sized from the column width. It returns null when resources are
     * unavailable, and init then leaves the keypad out.
     */
    private LinearLayout initButtons(int width, int height, float mod) {
        int margin = (int) (24.0f * mod);
        int topMargin = (int) (18.0f * mod) / 2;
        int rightMargin = margin + ((int) (20.0f * mod));
        LinearLayout buttons = new LinearLayout(getContext());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.CENTER;
        buttons.setLayoutParams(buttonParams);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setPadding(margin, 0, rightMargin, 0);
        // Example with width 654 and _mod 0.96: margin 23, rightMargin 42, rows 589 wide, row
        // height 589/3 − 2×23 = 150, and row margins of 8 above and below.
        int buttonsWidth = (width - margin) - rightMargin;
        LinearLayout.LayoutParams btnRowParams = new LinearLayout.LayoutParams(buttonsWidth, (buttonsWidth / 3) - ((int) (48.0f * mod / 2.0f)) * 2);
        btnRowParams.topMargin = topMargin;
        btnRowParams.bottomMargin = topMargin;
        // Each button is a square as tall as the row, centered in a slot a third of the row wide
        // (196 px in the example). These params objects are shared by every row and button.
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(btnRowParams.height, btnRowParams.height);
        btnParams.gravity = Gravity.CENTER;
        android.widget.LinearLayout.LayoutParams btnParentParams = new android.widget.LinearLayout.LayoutParams(btnRowParams.width / 3, btnRowParams.height);
        btnParentParams.gravity = Gravity.CENTER;
        int i = 0;
        while (i < 4) {
            final LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setLayoutParams(btnRowParams);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            int j = 0;
            while (j < 3) {
                // Keypad slots 1..12: 1-9 digits, 10 blank, 11 zero, 12 delete
                final int value = (i * 3) + j + 1;
                final FrameLayout buttonParent = new FrameLayout(getContext());
                buttonParent.setLayoutParams(btnParentParams);
                // The pressed image is added to the slot first, so it lies beneath the button,
                // whose background is transparent.
                ImageView pressedView = new ImageView(getContext());
                pressedView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pressedView.setLayoutParams(btnParams);
                final ImageButton button = new ImageButton(getContext());
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setLayoutParams(btnParams);
                button.setPadding(0, 0, 0, 0);
                final Resources resources = getResources();
                if (resources == null) {
                    return null;
                }
                String pkg = getContext().getPackageName();
                int idUp = -1;
                int idDown = -1;
                int digit = 0;
                if (value > 0 && value < 10) {
                    // Drawable names take the form btn_ plus the digit plus up or down, e.g.
                    // btn_7up and btn_7down; slot 10 gets no image.
                    idUp = resources.getIdentifier("btn_" + value + "up", "drawable", pkg);
                    idDown = getResources().getIdentifier("btn_" + value + "down", "drawable", pkg);
                    digit = value;
                } else if (value == 11) {
                    idUp = resources.getIdentifier("btn_0up", "drawable", pkg);
                    idDown = getResources().getIdentifier("btn_0down", "drawable", pkg);
                } else if (value == 12) {
                    idUp = resources.getIdentifier("btn_deleteup", "drawable", pkg);
                    idDown = getResources().getIdentifier("btn_deletedown", "drawable", pkg);
                }
                if (idUp != -1) {
                    button.setImageDrawable(resources.getDrawable(idUp));
                }
                if (idDown != -1) {
                    pressedView.setImageDrawable(resources.getDrawable(idDown));
                }
                // Slot 10 enters this branch but gets no listener, so it does nothing, and slot 12
                // deletes. Slot 11 goes to the digit branch with digit still 0.
                if (value >= 10 && value != 11) {
                    if (value == 12) {
                        button.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                Animation fadeUpAnim = AnimationUtils.loadAnimation(AgeGateView.this.getContext(), R.anim.image_button_fade);
                                button.startAnimation(fadeUpAnim);
                                // Clears the last filled slot. Index 0 means there is nothing to
                                // delete. At the slot count delete does nothing, which is the case
                                // while a failed entry's wobble runs.
                                if (AgeGateView.this._currentTextViewIndex > 0 && AgeGateView.this._currentTextViewIndex < AgeGateView.this._entryTextViews.size()) {
                                    AgeGateView.this._currentTextViewIndex = AgeGateView.this._currentTextViewIndex - 1;
                                    AgeGateView.this.resetEntry(AgeGateView.this._entryTextViews.get(AgeGateView.this._currentTextViewIndex));
                                    if (AgeGateView.this._currentTextViewIndex < 0) {
                                        AgeGateView.this._currentTextViewIndex = 0;
                                    }
                                }
                            }
                        });
                    }
                } else {
                    final int entryDigit = digit;
                    button.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Animation fadeUpAnim = AnimationUtils.loadAnimation(AgeGateView.this.getContext(), R.anim.image_button_fade);
                            button.startAnimation(fadeUpAnim);
                            // Skipped while the index equals the slot count, which holds from the
                            // fourth digit until resetAllEntries runs.
                            if (AgeGateView.this._currentTextViewIndex >= 0 && AgeGateView.this._currentTextViewIndex < AgeGateView.this._entryTextViews.size()) {
                                TextView currentText = AgeGateView.this._entryTextViews.get(AgeGateView.this._currentTextViewIndex);
                                if (currentText != null) {
                                    currentText.setText(String.valueOf(entryDigit));
                                    currentText.setTextColor(AgeGateView.this._headerTextColor);
                                    currentText.setShadowLayer(3.0f * AgeGateView.this._mod, 0.0f, 3.0f * AgeGateView.this._mod, AgeGateView.this._textShadowColor);
                                }
                                AgeGateView.this._currentTextViewIndex = AgeGateView.this._currentTextViewIndex + 1;
                                if (AgeGateView.this._currentTextViewIndex >= AgeGateView.this._entryTextViews.size()) {
                                    // Every slot holds a single digit here, so parseInt gets a
                                    // four-digit string; leading zeros simply give a small year,
                                    // e.g. 0199 becomes 199.
                                    String dateEntry = "";
                                    for (TextView entry : AgeGateView.this._entryTextViews) {
                                        dateEntry = dateEntry.concat(entry.getText().toString());
                                    }
                                    int dateInt = Integer.parseInt(dateEntry);
                                    // Example: in a year Y, entry Y-30
                                    // gives age 30 and passes.
                                    int age = Calendar.getInstance().get(Calendar.YEAR) - dateInt;
                                    // Accept ages from 17 to 99
                                    if (age > 99 || age < 17) {
                                        // A year after the current one gives a negative age and
                                        // fails too. Only the count happens here; whether the gate
                                        // closes or the slots clear is decided when the wobble
                                        // ends.
                                        AgeGateView.this._numFailedAttempts = AgeGateView.this._numFailedAttempts + 1;
                                        AgeGateView.this.wobbleLayout();
                                    } else if (AgeGateView.this._instance != null) {
                                        // Closes at once with true; the slots stay filled and the
                                        // index stays at the count, so further presses do nothing.
                                        AgeGateView.this._instance.closeGate(true);
                                    }
                                }
                            }
                        }
                    });
                }
                buttonParent.addView(pressedView);
                buttonParent.addView(button);
                buttonRow.addView(buttonParent);
                j++;
            }
            buttons.addView(buttonRow);
            i++;
        }
        return buttons;
    }

    /**
     * Restores the placeholder look; a shadow radius of 0 removes the shadow layer that a digit
     * press added.
     */
    private void resetEntry(TextView text) {
        if (text != null) {
            text.setText("\u2013");
            text.setTextColor(this._containerColor);
            text.setShadowLayer(0.0f, 0.0f, 0.0f, Color.WHITE);
        }
    }

    /**
     * Resetting the index to 0 lets digit presses fill the slots again.
     */
    private void resetAllEntries() {
        for (TextView entry : this._entryTextViews) {
            resetEntry(entry);
        }
        this._currentTextViewIndex = 0;
    }

    private void initCloseButton() {
        ImageButton button = (ImageButton) findViewById(R.id.button_close);
        if (button != null) {
            LinearLayout container = (LinearLayout) findViewById(R.id.gate_container);
            if (container != null) {
                // Measured with unspecified specs so its width is known before layout; e.g. 1420
                // gives a 63 px square button and a 31 px margin.
                container.measure(0, 0);
                int buttonDimens = (int) (container.getMeasuredWidth() * 0.045f);
                button.getLayoutParams().height = buttonDimens;
                button.getLayoutParams().width = buttonDimens;
                int buttonMargin = buttonDimens / 2;
                ((FrameLayout) findViewById(R.id.gate_container_frame)).setPadding(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
                button.setPadding(0, -buttonMargin, -buttonMargin, 0);
            }
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (AgeGateView.this._instance != null) {
                        AgeGateView.this._instance.closeGate(false);
                    }
                }
            });
        }
    }

    /**
     * Plays the bounce on the container frame and settles a failed entry when it ends: reaching
     * the failure limit closes with false, otherwise the slots are cleared. Example: the first and
     * second wrong years clear the slots; the third closes the gate.
     */
    private void wobbleLayout() {
        FrameLayout gateContainerFrame = (FrameLayout) findViewById(R.id.gate_container_frame);
        Animation wobbleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.parent_gate_bounce);
        wobbleAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (AgeGateView.this._numFailedAttempts >= AgeGateView.MAX_FAILED_ATTEMPTS) {
                    if (AgeGateView.this._instance != null) {
                        AgeGateView.this._instance.closeGate(false);
                    }
                } else {
                    AgeGateView.this.resetAllEntries();
                }
            }
        });
        gateContainerFrame.startAnimation(wobbleAnim);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK closes the gate with failure and is consumed.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (this._instance != null) {
            this._instance.closeGate(false);
        }
        return true;
    }
}
