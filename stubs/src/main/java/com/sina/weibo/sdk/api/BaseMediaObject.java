/*
 * Stands in for the Weibo SDK (com.sina.weibo.sdk 4.x), which no registry serves:
 * the card of a shared link: its id, texts, link and thumbnail.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
