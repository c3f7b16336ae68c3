package com.dalneno.android.wefun.view.support.togglebutton.spring;

/**
 * Stiffness (tension) and damping (friction) of a spring.
 */
public class SpringConfig {
    public final double tension;
    public final double friction;

    public SpringConfig(double tension, double friction) {
        this.tension = tension;
        this.friction = friction;
    }

    /**
     * Takes tension and friction on the designer's scale (Origami) and converts them to the
     * physical values the spring runs with.
     */
    public static SpringConfig fromTensionAndFriction(double tension, double friction) {
        return new SpringConfig((tension - 30) * 3.62 + 194, (friction - 8) * 3 + 25);
    }
}
