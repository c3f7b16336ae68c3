package com.dalneno.http.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 异步请求回调的分发器：回调在主线程执行。
 */
public class Dispatcher {

    private static Dispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Executor executor = new Executor() {
        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }
}
