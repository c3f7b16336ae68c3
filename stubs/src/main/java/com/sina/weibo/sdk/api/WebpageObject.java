/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * a web page to share.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
