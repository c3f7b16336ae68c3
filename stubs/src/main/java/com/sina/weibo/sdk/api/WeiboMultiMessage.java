/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * what one share sends.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
