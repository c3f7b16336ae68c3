package com.dalneno.android.wefun.view.support.togglebutton.spring;

import android.view.Choreographer;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps the moving springs it created on each display frame (main thread) until all are at rest.
 */
public class SpringSystem {
    private final List<Spring> activeSprings = new ArrayList<>();
    private long lastFrameNanos = -1;
    private boolean running;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            double seconds = lastFrameNanos < 0 ? 1 / 60.0 : (frameTimeNanos - lastFrameNanos) / 1e9;
            lastFrameNanos = frameTimeNanos;
            for (Spring spring : new ArrayList<>(activeSprings)) {
                if (!spring.advance(seconds)) {
                    activeSprings.remove(spring);
                }
            }
            if (activeSprings.isEmpty()) {
                running = false;
            } else {
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public static SpringSystem create() {
        return new SpringSystem();
    }

    public Spring createSpring() {
        return new Spring(this);
    }

    void activate(Spring spring) {
        if (!activeSprings.contains(spring)) {
            activeSprings.add(spring);
        }
        if (!running) {
            running = true;
            lastFrameNanos = -1;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
    }
}
