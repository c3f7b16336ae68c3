/*
 * Process-wide singleton that keeps the HttpConfig, the application Context and the OkHttpClient
 * for request code to read. init must run before getConfig, getClient or getInterceptors return
 * anything useful. getInterceptors dereferences config directly, so it throws NullPointerException
 * before init. The static factory methods create request objects and do not depend on init.
 */
package com.dalneno.http;

import android.content.Context;

import com.dalneno.http.core.Dispatcher;
import com.dalneno.http.core.Interceptor;
import com.dalneno.http.core.request.BasicRequest;
import com.dalneno.http.core.request.ScreenRequest;
import com.dalneno.util.apmstats.NetworkMonitor;

import okhttp3.OkHttpClient;

import java.util.List;
import java.util.concurrent.Executor;

public class HttpManager {

    
    private Dispatcher dispatcher;
    
    private HttpConfig config;
    
    private Context context;
    
    private OkHttpClient client;
    
    private static HttpManager instance;
    
    private HttpManager() {
        dispatcher = Dispatcher.getInstance();
    }

    /**
     * Every call takes the class lock, so only one instance is ever created, even when threads
     * race.
     */
    public static HttpManager getInstance() {
        synchronized (HttpManager.class) {
            if (instance == null) {
                instance = new HttpManager();
            }
            return instance;
        }
    }
    
    /**
     * Keeps the application context instead of the caller's context, so a short-lived component is
     * not retained. The client is cached from config at this point. Integer.parseInt throws
     * NumberFormatException if appKey is null or not numeric, and then stats are not initialized.
     * When it does not throw, the method returns true.
     */
    public boolean init(Context context, HttpConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.client = config.getClient();
        NetworkMonitor.initStats(context, Integer.parseInt(config.getAppKey()), config.getUserId());
        return true;
    }

    public HttpConfig getConfig() {
        return config;
    }

    public OkHttpClient getClient() {
        return this.client;
    }

    public Executor getExecutor() {
        return dispatcher.getExecutor();
    }

    public static BasicRequest createBasicRequest(Context context){
        return new BasicRequest(context);
    }
    
    public static ScreenRequest createScreenRequest(Context context){
        return new ScreenRequest(context);
    }

    public List<Interceptor> getInterceptors() {
        return config.getInterceptors();
    }
    /**
     * Falls back to "unknow" before init, the same value as the Builder default.
     */
    public String getChannel() {
        return config != null ? config.getChannel() : "unknow";
    }

    public Context getContext() {
        return context;
    }
}
