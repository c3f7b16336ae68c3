/*
 * Helpers for sharing: file names with a time-based fallback, a fresh empty file in the media temp
 * directory, JPEG saving shrunk toward a size limit, and a share link built from a format string
 * and the device id.
 */
package com.dalneno.android.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ShareUtils {

    public static String uniqueName(String defaultName, String prefix) {
        // A non-empty defaultName is returned unchanged. Otherwise the name is the current time in
        // milliseconds, with the prefix in front when one is given.
        if (!TextUtils.isEmpty(defaultName)) {
            return defaultName;
        } else if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        } else
            return prefix + System.currentTimeMillis();
    }

    /**
     * 分享图片的存放路径
     */
    public static String createShareImagePath() {
        String path = MediaFiles.instance.getTempDir() + "/share_image_" + System.currentTimeMillis() + ".cnt";
        try {
            File sharePathF = new File(MediaFiles.instance.getTempDir());
            if (!sharePathF.exists()) {
                sharePathF.mkdirs();
            }

            File shareFile = new File(path);
            // Any file already at the path is deleted and an empty one created. Failures are only
            // printed, and the path is still returned.
            if (shareFile.exists()) {
                shareFile.delete();
            }
            shareFile.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return path;
    }

    /**
     * 保存压缩图片
     */
    public static boolean saveCompressedBitmap(Bitmap bitmap, String path, int maxKB) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            do {
                // Size is measured in whole kilobytes by integer division, so 200.9 KB counts as
                // 200. With maxKB 200, a 512 KB result at quality 100 is re-encoded at 90, 80 and
                // so on until it fits or quality reaches 10.
                int bytes = (baos.toByteArray().length / 1024);
                if (bytes > maxKB && quality > 10) {
                    baos.reset();
                    // Quality steps 100, 90, …, 10; the result at 10 is kept even if still larger.
                    quality -= 10;
                    if (quality <= 0) {
                        quality = 10;
                    }
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                } else {
                    break;
                }
            } while (true);

            FileOutputStream fos = new FileOutputStream(path);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    private final static String SHARE_URL_FORMAT = "http://share.example/pages/wqshare/index.html?rt=%d&id=%s&mt=4&pid=%s&imei=%s";

    /**
     * 构建分享路径
     */
    public static String buildShareUrl(Context context, int resourceType, String id, String pid) {
        // The placeholders take the resource type as a decimal number, then id, pid and the device
        // id from DeviceInfo, in that order.
        String formatUrl = String.format(SHARE_URL_FORMAT, resourceType, id, pid, DeviceInfo.INSTANCE.getDeviceId(context));
        return formatUrl;
    }
}
