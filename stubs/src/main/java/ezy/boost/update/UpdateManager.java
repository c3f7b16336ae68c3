/*
 * Stands in for the update library (ezy.boost.update), which no registry serves: asks the update
 * server for the newest version, offers it in a dialog, downloads the APK (progress in a
 * notification) and hands it to the system installer, first asking for the permission to install
 * apps where that is missing.
 */
package ezy.boost.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class UpdateManager {
    private static final String PREFS = "ezy_boost_update";
    private static final String KEY_IGNORED = "ignored_md5";
    private static final String KEY_PENDING_APK = "pending_apk_";
    private static final String CHANNEL_ID = "update";

    public static Builder create(Context context) {
        return new Builder(context);
    }

    /**
     * Installs the downloaded APK that waited for the permission to install apps, which was asked
     * for with this request code (the builder's notify id).
     */
    public static void install(Context context, int requestCode) {
        SharedPreferences prefs = prefs(context);
        String path = prefs.getString(KEY_PENDING_APK + requestCode, null);
        if (path == null || !canInstall(context)) {
            return;
        }
        prefs.edit().remove(KEY_PENDING_APK + requestCode).apply();
        File apk = new File(path);
        if (apk.exists()) {
            startInstaller(context, apk);
        }
    }

    private static void install(Context context, File apk, int requestCode) {
        if (canInstall(context)) {
            startInstaller(context, apk);
            return;
        }
        // The caller's onActivityResult for requestCode comes back through install(Context, int).
        prefs(context).edit().putString(KEY_PENDING_APK + requestCode, apk.getPath()).apply();
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + context.getPackageName())), requestCode);
        }
    }

    private static boolean canInstall(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    private static void startInstaller(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static class Builder {
        private final Context mContext;
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private String mUrl;
        private boolean mManual;
        private int mNotifyId;
        private IUpdateParser mParser;
        private OnFailureListener mOnFailureListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }

        /** A check the user asked for also offers a version that was ignored before. */
        public Builder setManual(boolean isManual) {
            mManual = isManual;
            return this;
        }

        /** Id of the download notification, and request code of the install-permission screen. */
        public Builder setNotifyId(int notifyId) {
            mNotifyId = notifyId;
            return this;
        }

        public Builder setParser(IUpdateParser parser) {
            mParser = parser;
            return this;
        }

        public Builder setOnFailureListener(OnFailureListener listener) {
            mOnFailureListener = listener;
            return this;
        }

        public void check() {
            new Thread(() -> {
                UpdateInfo info = null;
                UpdateError error = null;
                try {
                    info = mParser.parse(new String(get(mUrl, null, 0, null), StandardCharsets.UTF_8));
                } catch (UpdateError e) {
                    error = e;
                } catch (IOException e) {
                    error = new UpdateError(UpdateError.CHECK_NETWORK_IO);
                } catch (Exception e) {
                    error = new UpdateError(UpdateError.CHECK_PARSE);
                }
                UpdateInfo result = info;
                UpdateError failure = error;
                mMainHandler.post(() -> onChecked(result, failure));
            }, "update-check").start();
        }

        private void onChecked(UpdateInfo info, UpdateError error) {
            if (error != null) {
                fail(error);
            } else if (info == null || !info.hasUpdate) {
                fail(new UpdateError(UpdateError.UPDATE_NO_NEWER));
            } else if (!mManual && info.md5 != null && info.md5.equals(prefs(mContext).getString(KEY_IGNORED, null))) {
                fail(new UpdateError(UpdateError.UPDATE_IGNORED));
            } else if (info.isSilent) {
                download(info);
            } else {
                prompt(info);
            }
        }

        private void fail(UpdateError error) {
            if (mOnFailureListener != null) {
                mOnFailureListener.onFailure(error);
            }
        }

        private void prompt(UpdateInfo info) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                    .setTitle("应用更新")
                    .setMessage(String.format("发现新版本：%s\n新版本大小：%s\n\n更新内容\n%s", info.versionName,
                            Formatter.formatShortFileSize(mContext, info.size), info.updateContent))
                    .setCancelable(!info.isForce)
                    .setPositiveButton("立即更新", (d, which) -> download(info));
            if (!info.isForce) {
                dialog.setNegativeButton("以后再说", null);
                if (info.isIgnorable) {
                    dialog.setNeutralButton("忽略该版",
                            (d, which) -> prefs(mContext).edit().putString(KEY_IGNORED, info.md5).apply());
                }
            }
            dialog.show();
        }

        private void download(UpdateInfo info) {
            File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
            File apk = new File(dir, info.md5 + ".apk");
            if (info.size > 0 && apk.length() == info.size) {
                downloaded(info, apk);
                return;
            }
            NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "应用更新", NotificationManager.IMPORTANCE_LOW));
                notification = new Notification.Builder(mContext, CHANNEL_ID);
            } else {
                notification = new Notification.Builder(mContext);
            }
            notification.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("下载中").setOngoing(true);
            new Thread(() -> {
                File tmp = new File(dir, info.md5 + ".tmp");
                try {
                    get(info.url, tmp, info.size, percent ->
                            manager.notify(mNotifyId, notification.setProgress(100, percent, false)
                                    .setContentText(percent + "%").build()));
                    if (!tmp.renameTo(apk)) {
                        throw new IOException("rename " + tmp);
                    }
                    mMainHandler.post(() -> {
                        manager.cancel(mNotifyId);
                        downloaded(info, apk);
                    });
                } catch (IOException | UpdateError e) {
                    tmp.delete();
                    int code = e instanceof UpdateError ? UpdateError.DOWNLOAD_HTTP_STATUS : UpdateError.DOWNLOAD_NETWORK_IO;
                    mMainHandler.post(() -> {
                        manager.cancel(mNotifyId);
                        fail(new UpdateError(code));
                    });
                }
            }, "update-download").start();
        }

        private void downloaded(UpdateInfo info, File apk) {
            if (info.isAutoInstall) {
                install(mContext, apk, mNotifyId);
            }
        }

        private interface Progress {
            void onPercent(int percent);
        }

        /** GETs url into file (returning nothing) or, when file is null, into the returned bytes. */
        private static byte[] get(String url, File file, long size, Progress progress) throws IOException, UpdateError {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new UpdateError(file == null ? UpdateError.CHECK_HTTP_STATUS : UpdateError.DOWNLOAD_HTTP_STATUS);
                }
                long total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : size;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = file == null ? bytes : new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int lastPercent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (progress != null && percent != lastPercent) {
                            progress.onPercent(percent);
                            lastPercent = percent;
                        }
                    }
                }
                return bytes.toByteArray();
            } finally {
                connection.disconnect();
            }
        }
    }
}
