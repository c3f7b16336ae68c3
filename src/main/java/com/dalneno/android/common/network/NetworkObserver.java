package com.dalneno.android.common.network;

/**
 * 接收一次请求的结果：成功时得到解析出的数据，失败时得到 {@link ErrorEntity}。
 */
public abstract class NetworkObserver<T> {

    public abstract void onSuccess(T t);

    public abstract void onError(ErrorEntity err);
}
