/*
 * Holds the settings shared by every HTTP request: ids, the encryptor, the OkHttpClient and the
 * interceptor list. Instances come only from the nested Builder, because the constructor is
 * private. build() checks that pid is present and creates a default client when none was supplied.
 * After build, only sessionId and channel can still change, through chained setters.
 */
package com.dalneno.http;

import android.text.TextUtils;

import com.dalneno.http.cipher.Encryptor;
import com.dalneno.http.core.Interceptor;
import com.dalneno.http.core.intercept.LoggingInterceptor;
import com.dalneno.http.core.intercept.ServerUrlInterceptor;

import okhttp3.OkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HttpConfig {
    //请求 Pid
    private String pid;
    //请求 AppKey
    private String appKey;
    //请求 Token
    private String token;
    //请求 UserId
    private String  userId;
    //请求 format
    private String format;
    //请求 加解密实现
    private Encryptor encryptor;
    //请求 OkHttpClient实例
    private OkHttpClient client;
    //请求 拦截器
    private List<Interceptor> interceptors;
    //请求 channel
    private String channel;
    //请求 sessionId
    private String sessionId;
    //本地服务器地址：设置后所有请求都发往该地址（保留路径和参数）
    private String serverUrl;
    
    /**
     * Copies each builder value across. The interceptors list is the builder's own list object,
     * not a copy, so later calls to addInterceptor on the same builder also change the built
     * config.
     */
    private HttpConfig(Builder builder) {
        this.pid = builder.pid;
        this.appKey = builder.appKey;
        this.token = builder.token;
        this.encryptor = builder.encryptor;
        this.userId = builder.userId;
        this.client = builder.client;
        this.interceptors = builder.interceptors;
        this.channel = builder.channel;
        this.sessionId = builder.sessionId;
        this.format = builder.format;
        this.serverUrl = builder.serverUrl;
    }
    
    
    public String getFormat() {
        return format;
    }



    public String getPid() {
        return pid;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }

    public OkHttpClient getClient() {
        return client;
    }


    public List<Interceptor> getInterceptors() {
        return interceptors;
    }


    public String getChannel() {
        return channel;
    }


    public String getSessionId() {
        return sessionId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
    
    /**
     * Returns this so calls can be chained. It changes the config in place, so every holder of
     * this instance sees the new value.
     */
    public HttpConfig setSessionId(String sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    public HttpConfig setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public static class Builder {
        private String pid;
        private String appKey;
        private String token;
        /**
         * userId and sessionId start as empty strings, so their getters return "" rather than null
         * unless null is set explicitly.
         */
        private String userId = "";
        private Encryptor encryptor;
        private OkHttpClient client;
        private String sessionId = "";
        /**
         * format starts as "0" and channel starts as "unknow". The Builder has no setter for
         * either, so the built config keeps these values until setChannel is called on it.
         */
        private String format = "0";
        private List<Interceptor> interceptors = new ArrayList<Interceptor>(2);
        private String channel = "unknow";
        private String serverUrl;
        
        public Builder setPid(String pid) {
            this.pid = pid;
            return this;
        }
        
        
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }
        
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }
        
        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
        
        
        public Builder setEncryptor(Encryptor encryptor) {
            this.encryptor = encryptor;
            return this;
        }
        
        
        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }
        
        /**
         * Skips an interceptor that the list already contains, judged by equals. Insertion order
         * is kept, and that is the order ResponseParser asks interceptors to validate.
         */
        public Builder addInterceptor(Interceptor interceptor){
            if(!this.interceptors.contains(interceptor)){
                this.interceptors.add(interceptor);
            }
            return this;
        }
        
        /**
         * validate runs first. It either throws or fills in the client, so the constructor always
         * receives a non-null client.
         */
        public HttpConfig build(){
            validate();
            return new HttpConfig(this);
        }

        /**
         * A null or empty pid throws IllegalArgumentException. The Builder has no client setter,
         * so client is null here and a default client is built each time.
         */
        private void validate() {
            if (TextUtils.isEmpty(pid)) {
                throw new IllegalArgumentException("pid can not be null");
            }
            if (client == null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // OkHttp runs application interceptors in the order they are added.
                // ServerUrlInterceptor therefore rewrites the request before LoggingInterceptor
                // sees it, and it is added only when serverUrl is non-empty.
                if (!TextUtils.isEmpty(serverUrl)) {
                    builder.addInterceptor(new ServerUrlInterceptor(serverUrl));
                }
                // Connect timeout is 10 s, read and write timeouts are 30 s, and failed
                // connections are retried.
                client = builder
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .addInterceptor(new LoggingInterceptor())
                        .build();
            }
        }
    }
}
