package com.dalneno.android.wefun.view.support.togglebutton.spring;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A damped spring pulling its current value towards its end value; SpringSystem steps it once per
 * frame until it comes to rest.
 */
public class Spring {
    private static final double STEP = 0.001;
    private static final double MAX_DELTA = 0.064;
    private static final double REST = 0.005;

    private final SpringSystem springSystem;
    private final CopyOnWriteArrayList<SpringListener> listeners = new CopyOnWriteArrayList<>();
    private SpringConfig springConfig = SpringConfig.fromTensionAndFriction(40, 7);
    private double currentValue;
    private double endValue;
    private double velocity;

    Spring(SpringSystem springSystem) {
        this.springSystem = springSystem;
    }

    public Spring setSpringConfig(SpringConfig config) {
        springConfig = config;
        return this;
    }

    public double getCurrentValue() {
        return currentValue;
    }

    /** Jumps to value and stays there at rest. */
    public Spring setCurrentValue(double value) {
        currentValue = value;
        endValue = value;
        velocity = 0;
        notifyUpdate();
        return this;
    }

    /** Starts moving towards value. */
    public Spring setEndValue(double value) {
        endValue = value;
        springSystem.activate(this);
        return this;
    }

    public Spring addListener(SpringListener listener) {
        listeners.addIfAbsent(listener);
        return this;
    }

    public Spring removeListener(SpringListener listener) {
        listeners.remove(listener);
        return this;
    }

    /** Moves the spring on by seconds; false once it has come to rest at its end value. */
    boolean advance(double seconds) {
        double remaining = Math.min(seconds, MAX_DELTA);
        while (remaining > 0) {
            double h = Math.min(STEP, remaining);
            double acceleration = -springConfig.tension * (currentValue - endValue) - springConfig.friction * velocity;
            velocity += acceleration * h;
            currentValue += velocity * h;
            remaining -= h;
        }
        boolean atRest = Math.abs(velocity) < REST && Math.abs(currentValue - endValue) < REST;
        if (atRest) {
            currentValue = endValue;
            velocity = 0;
        }
        notifyUpdate();
        return !atRest;
    }

    private void notifyUpdate() {
        for (SpringListener listener : listeners) {
            listener.onSpringUpdate(this);
        }
    }
}
