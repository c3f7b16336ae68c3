package com.video.converter;

/**
 * Base of the overlay filters drawn inside the converter's GL context. init builds the filter's
 * GL objects through setup; update and draw run once per frame on the GL thread.
 */
public abstract class BaseFilter {
    protected EglEnv eglEnv;

    public BaseFilter(EglEnv env) {
        this.eglEnv = env;
    }

    public void init() {
        setup();
    }

    /**
     * Creates the program, textures and buffers; runs on the GL thread with the context current.
     */
    protected abstract void setup();

    public void update() {
    }

    public void draw() {
    }
}
