package com.dalneno.android.wefun.view.support.togglebutton;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.dalneno.android.wefun.AppRes;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

/**
 * 开关按钮
 */
public class ToggleButton extends View {

    /**
     * draw() picks among these four constants by toggled; the configurable colors read in setup
     * only feed the currentTrackColor interpolation.
     */
    public static final int ON_TRACK_COLOR = Color.parseColor("#fff1bf");
    public static final int OFF_TRACK_COLOR = Color.parseColor("#efefef");

    public static final int ON_THUMB_COLOR = Color.parseColor("#ffd233");
    public static final int OFF_THUMB_COLOR = Color.parseColor("#cbcbcb");

    // listener for listening to thumb movement
    SpringListener springListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            // interpolate from start x to final x
            double currentValue = spring.getCurrentValue();
            interpolate(currentValue);
        }
    };
    // state
    private boolean toggled = false;
    // for toggle event listening
    private ToggleListener toggleListener;
    // observable model
    private SpringSystem springSystem;
    // thumb physics
    private Spring spring;
    // colors
    private int onTrackColor;
    private int offTrackColor;
    private int onThumbColor;
    private int offThumbColor;
    private int thumbBorderColor;
    private int currentTrackColor;
    // paint for drawing
    private Paint paint;
    // utility
    private int padding = 2;
    private int maxThumbSize;
    // track position information
    private float leftX;
    private float rightX;
    // thumb position information
    private float thumbX;
    private float thumbRadius;
    private float thumbStretch;
    private float leftCenterX;
    private float rightCenterX;
    private float centerY;
    // reusable rect for drawing
    private RectF trackRect = new RectF();
    private boolean animate = true;
    private boolean checkedAtStart = false;

    private ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Spring steps drive the view only while it is attached. A state change made while
        // detached still updates toggled, and onLayout puts the thumb in place.
        spring.removeListener(springListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        spring.addListener(springListener);
    }

    /**
     * Initialize member variables from attributes and create / obtain
     * dependencies.
     *
     * @param attrs The view's attributes
     */
    public void setup(AttributeSet attrs) {
        // paint for drawing
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // model for physics
        springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7));
        // on click listener
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks follow the animate attribute or setAnimate; toggle() without an argument
                // always animates.
                toggle(animate);
            }
        });
        // attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                AppRes.styleable.ToggleButton);
        // Styleable indices are positional and must match the attribute order in
        // AppRes.styleable.ToggleButton. Each default is the field's current value, so unset
        // colors stay 0 and padding stays 2 px.
        onTrackColor = a.getColor(3,
                onTrackColor);
        offTrackColor = a.getColor(5,
                offTrackColor);
        onThumbColor = a.getColor(4,
                onThumbColor);
        offThumbColor = a.getColor(7,
                offThumbColor);
        thumbBorderColor = a.getColor(6,
                thumbBorderColor);
        padding = a.getDimensionPixelSize(1,
                padding);
        animate = a.getBoolean(0, animate);
        checkedAtStart = a.getBoolean(2,
                checkedAtStart);
        a.recycle();
        // current color is on color
        currentTrackColor = onTrackColor;
        // turn on at start if requested
        if (checkedAtStart) {
            // This runs inside the constructor, so toggleListener is always null and no callback
            // fires; onLayout later places the thumb at rightX because toggled is already true.
            turnOnAndNotify();
        }
    }

    /**
     * Flips the state with animation and notifies the toggle listener.
     */
    public void toggle() {
        toggle(true);
    }

    /**
     * Flips the state and notifies the toggle listener.
     *
     * @param animate - if true will change the state with animation
     */
    public void toggle(boolean animate) {
        // flag
        toggled = !toggled;
        // The state flips before the listener is called, so the listener always receives the new
        // value.
        applyState(animate);
        if (toggleListener != null) {
            toggleListener.onToggled(toggled);
        }
    }

    /**
     * Will turn this on and notify toggle listeners
     */
    public void turnOnAndNotify() {
        turnOnAnimated();
        if (toggleListener != null) {
            toggleListener.onToggled(toggled);
        }
    }

    /**
     * Turns on with the animation without triggering the toggle listener
     */
    public void turnOnAnimated() {
        setToggleOn(true);
    }

    /**
     * Sets the on state without triggering the toggle listener
     *
     * @param animate - if true will change the on state with animation
     */
    public void setToggleOn(boolean animate) {
        toggled = true;
        applyState(animate);
    }

    /**
     * Turns off with the animation without triggering the toggle listener
     */
    public void turnOffAnimated() {
        setToggleOff(true);
    }

    /**
     * Sets the off state without triggering the toggle listener
     *
     * @param animate - if true will change the off state with animation
     */
    public void setToggleOff(boolean animate) {
        toggled = false;
        applyState(animate);
    }

    private void applyState(boolean animate) {
        // animate thumb to end state
        if (animate) {
            // Animated: only the spring's target changes and springListener moves the thumb step
            // by step. Not animated: the spring jumps to the end and positions are recomputed now,
            // so a later animation starts from there.
            spring.setEndValue(toggled ? 1 : 0);
        } else {
            spring.setCurrentValue(toggled ? 1 : 0);
            interpolate(toggled ? 1 : 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = 0;
        int height = 0;
        metrics = Resources.getSystem().getDisplayMetrics();
        // default width to 50 dp
        if (widthMode == MeasureSpec.UNSPECIFIED ||
                widthMode == MeasureSpec.AT_MOST) {
            width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 50, metrics);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    width, MeasureSpec.EXACTLY);
        }
        // default height to 30 dp
        if (heightMode == MeasureSpec.UNSPECIFIED ||
                heightMode == MeasureSpec.AT_MOST) {
            height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // width and height
        int w = getWidth();
        int h = getHeight();
        // The thumb's diameter is the shorter side. For a 100 x 60 px view: thumbRadius 30,
        // centers 30 and 70, and with padding 2 the thumb travels from leftX 32 to rightX 68.
        int min = Math.min(w, h);
        thumbRadius = min * .5f;
        centerY = thumbRadius;
        leftCenterX = thumbRadius;
        rightCenterX = w - thumbRadius;
        // lines
        leftX = leftCenterX + padding;
        rightX = rightCenterX - padding;
        // used to constrain width of thumb
        maxThumbSize = h - (padding * 4);
        // thumb position
        thumbX = toggled ? rightX : leftX;
        thumbStretch = 0;
    }

    // clamp
    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(value, min), max);
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel. For example, 6 dp at density 2.75 is 16.5, plus 0.5 gives
        // 17 px.
        int px = (int) (dp * displayMetrics.density + 0.5f);
        return px;
    }

    /**
     * Update the views appearance when it should be redrawn
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // draw track
        trackRect.set(
                1,
                (float) ((double) getHeight() * 0.5 - dpToPx(getContext(), 6)),
                getWidth() - 1,
                (float) ((double) getHeight() * 0.5 + dpToPx(getContext(), 6)));
        if (toggled) {
            paint.setColor(ON_TRACK_COLOR);
        } else {
            paint.setColor(OFF_TRACK_COLOR);
        }
        float r = (float) (dpToPx(getContext(), 12) * 0.5);
        canvas.drawRoundRect(trackRect, r, r, paint);

        // outer thumb
        trackRect.set(
                thumbX - 1 - thumbRadius,
                centerY - thumbRadius,
                thumbX + 1.1f + thumbRadius,
                centerY + thumbRadius);
        if (toggled) {
            paint.setColor(ON_THUMB_COLOR);
        } else {
            paint.setColor(OFF_THUMB_COLOR);
        }
        canvas.drawRoundRect(trackRect, thumbRadius, thumbRadius, paint);

        // inner
        float r2 = maxThumbSize * 0.5f;
        // The inner circle is filled with the same color as the outer thumb.
        trackRect.set(
                thumbX - r2,
                centerY - r2,
                thumbX + r2,
                centerY + r2);
        if (toggled) {
            paint.setColor(ON_THUMB_COLOR);
        } else {
            paint.setColor(OFF_THUMB_COLOR);
        }
        canvas.drawRoundRect(trackRect, r2, r2, paint);
    }

    /**
     * Interpolate function used to transition this view between off and on position
     */
    private void interpolate(double value) {
        // positions
        thumbX = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, leftX, rightX);
        // stretch goes from maxThumbSize to 10 as the thumb moves on
        thumbStretch = (float) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, 10, maxThumbSize);
        // color
        int offBlue = Color.blue(offTrackColor);
        int offRed = Color.red(offTrackColor);
        int offGreen = Color.green(offTrackColor);
        // new color
        int onBlue = Color.blue(onTrackColor);
        int onRed = Color.red(onTrackColor);
        int onGreen = Color.green(onTrackColor);
        // interpolate
        int blue = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, offBlue, onBlue);
        int red = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, offRed, onRed);
        int green = (int) SpringUtil.mapValueFromRangeToRange(1 - value, 0, 1, offGreen, onGreen);
        // clamp values
        blue = clamp(0, 255, blue);
        red = clamp(0, 255, red);
        green = clamp(0, 255, green);
        // new color
        currentTrackColor = Color.rgb(red, green, blue);
        // update
        postInvalidate();
    }

    public void setOnToggleChanged(ToggleListener listener) {
        this.toggleListener = listener;
    }

    /**
     * This is the listener where you will get listen events
     */
    public interface ToggleListener {
        void onToggled(boolean toggled);
    }

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public boolean getToggle() {
        return toggled;
    }

    public void setToggle(boolean toggle) {
        // Sets the state without animation and without a listener call.
        this.toggled = toggle;
        applyState(false);
    }
}
