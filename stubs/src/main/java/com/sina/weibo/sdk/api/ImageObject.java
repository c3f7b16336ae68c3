/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * a picture to share, as a local file.
 */
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String imagePath;
}
