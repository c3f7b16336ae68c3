/*
 * Queues and uploads behavior records per type in a concurrent map whose values are comma-joined
 * record strings. enqueue sends most types right away, merged with any backlog for that type, or
 * appends them to the backlog while offline. Type 5 is batched until six records have built up.
 * upload builds a JSON body on a serial executor, and addCommonParams adds signed device and
 * session headers, caching the device fields on first use. flushPending, which BehaviorAnalytics
 * calls periodically, sends and clears each queued type when the network is available.
 */
package com.dalneno.behavior;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalneno.e.http.HttpHelper;
import com.dalneno.executor.ApiClient;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.SignUtil;
import com.dalneno.executor.TaskExecutor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 用户行为上传
 * User behavior upload
 */
public class BehaviorUploader {

    /**
     * Maps a type code to a comma-separated list of formatted records, for example key 7 to
     * "12:30,15:8".
     */
    private static ConcurrentHashMap<Integer, String> pendingRecords;

    private static String deviceModel;
    private static String osVersion;
    private static String imei;
    private static String imsi;
    private static String cuid;

    static {
        pendingRecords = new ConcurrentHashMap<>();
    }

    public static void flushPending(Context context) {
        if (!DeviceInfo.isNetworkAvailable(context)) return;

        Set<Integer> keys = pendingRecords.keySet();
        if (keys.size() == 0) {
            return;
        }
        // Each type's string is read and handed to upload before its key is removed, so the string
        // being sent is the one present at that moment.
        for (Integer type : keys) {
            upload(context, type, pendingRecords.get(type));
            pendingRecords.remove(type);
        }
    }

    /**
     * 上传数据, 或在无网络时加入队列中
     *
     * @param playSecond 播放时长, 仅用于类型 7
     */
    public static void enqueue(Context context, int type, long actionId, int playSecond) {
        // A non-positive type or action id is ignored without any error.
        if (type <= 0) return;

        if (actionId <= 0) {
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        // type 5 records are collected until there are at least 6 of them
        if (type != 5) {
            // Formatted once and reused, whether it is sent now or queued.
            final String record = formatRecord(type, actionId, playSecond);

            if (DeviceInfo.isNetworkAvailable(applicationContext)) {

                String str = record;
                // When online, any backlog is put in front of the new record: queued "3,4" plus a
                // new 5 uploads "3,4,5", and the key is cleared.
                if (pendingRecords.containsKey(type)) {
                    str = pendingRecords.get(type) + "," + str;
                    pendingRecords.remove(type);
                }

                upload(applicationContext, type, str);

            } else {

                // When offline, the record is appended to the type's backlog, and the backlog is
                // created for the first record.
                if (pendingRecords.containsKey(type))
                    pendingRecords.put(type, pendingRecords.get(type) + "," + record);
                else
                    pendingRecords.put(type, record);

            }

        } else {

            if(pendingRecords.containsKey(type)) {

                String queue = pendingRecords.get(type) + "," + formatRecord(type, actionId, playSecond);
                pendingRecords.put(type, queue);

                // With five ids queued, a sixth makes the split length 6 and triggers an upload.
                // If the device is offline, the queue keeps growing and is tried again on the next
                // type 5 event or by flushPending.
                if (queue.split(",").length >= 6) {
                    if (DeviceInfo.isNetworkAvailable(applicationContext)) {
                        upload(applicationContext, type, queue);
                        pendingRecords.remove(type);
                    }
                }

            } else {
                // The first type 5 record only starts the queue; nothing is sent.
                pendingRecords.put(type, formatRecord(type, actionId, playSecond));
            }
        }
    }

    /**
     * Produces "actionId", or "actionId:seconds" for type 7 with positive seconds, so 42 and 30
     * give "42:30".
     */
    private static String formatRecord(int type, long actionId, int playSecond) {
        String formatted = actionId + "";
        if (type == 7 && playSecond > 0) {
            formatted += ":" + playSecond;
        }
        return formatted;
    }

    private static void upload(final Context context, final int type, final String records) {

        // Runs on the serial executor, so uploads go out in call order and the network is checked
        // again at send time. Any failure is only printed, and the records are not queued again.
        TaskExecutor.executeSerially(new Runnable() {
            @Override
            public void run() {
                try {

                    if (!DeviceInfo.isNetworkAvailable(context)) {
                        return;
                    }

                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ot", type);

                    if (type == 7) { /* 播放时长特殊处理 */

                        // Splits each "id:seconds" entry into two parallel lists, so "42:30,43:5"
                        // becomes oids "42,43" and playseconds "30,5". Entries that do not split
                        // into exactly two parts are skipped.
                        String[] arrayRecords = records.split(",");
                        StringBuffer strOidBuffer = new StringBuffer();
                        StringBuffer strParamsBuffer = new StringBuffer();

                        for (int i = 0; i < arrayRecords.length; i++) {
                            String[] oidsAndSeconds = arrayRecords[i].split(":");
                            if (oidsAndSeconds.length != 2) {
                                continue;
                            }
                            strOidBuffer.append(oidsAndSeconds[0]);
                            strParamsBuffer.append(oidsAndSeconds[1]);
                            if (i < arrayRecords.length - 1) {
                                strOidBuffer.append(",");
                                strParamsBuffer.append(",");
                            }
                        }

                        jsonObject.put("oids", strOidBuffer.toString());

                        final JSONObject jsonParams = new JSONObject();
                        jsonParams.put("playseconds", strParamsBuffer.toString());
                        jsonObject.put("params", jsonParams);

                    } else {

                        jsonObject.put("oids", records);

                    }

                    final String json = jsonObject.toString();

                    HashMap<String, String> headers = new HashMap<>();
                    // The signature covers the JSON body, so the headers are built only after the
                    // body is final.
                    addCommonParams(headers, context.getApplicationContext(), json);

                    HttpHelper.request(new HttpHelper.RequestParams.HttpRequestBuilder()
                            .url("http://stats.example/action.ashx/socialpostaction/2016")
                            .params(headers)
                            .body(json)
                            .build());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each value is computed and encoded once, then reused for every later request; cuid is
     * encoded with UTF-8 URL encoding directly.
     */
    private static void initDeviceInfo(Context context) throws UnsupportedEncodingException {
        if (deviceModel == null) deviceModel = ApiClient.urlEncode(Build.MODEL);
        if (osVersion == null) osVersion = ApiClient.urlEncode(Build.VERSION.RELEASE);
        if (imei == null) imei = ApiClient.urlEncode(DeviceInfo.getImei(context));
        if (imsi == null) imsi = ApiClient.urlEncode(DeviceInfo.getImsi(context));
        if (cuid == null) cuid = URLEncoder.encode(DeviceInfo.getCuid(context), "UTF-8");
    }

    private static void addCommonParams(HashMap<String, String> map, Context context, String params) {
        if (map == null) {
            return;
        }

        if (params == null) {
            params = "";
        }
        try {
            initDeviceInfo(context);

            // An empty session id is sent when BehaviorAnalytics has none.
            String sessionId = "";
            if (!TextUtils.isEmpty(BehaviorAnalytics.sessionId)) {
                sessionId = BehaviorAnalytics.sessionId;
            }

            final int pid = ApiClient.getPid(context);
            map.put("PID", pid + "");
            map.put("MT", "4");
            map.put("DivideVersion", ApiClient.resolveDeviceVersion(context));
            map.put("SupPhone", deviceModel);
            map.put("SupFirm", osVersion);
            map.put("IMEI", imei);
            map.put("IMSI", imsi);
            map.put("SessionId", sessionId);
            map.put("CUID", cuid);
            map.put("ProtocolVersion", "3.0");

            // Sign is computed from this concatenation: the same header values in the order they
            // are put above, then the body, then a key. Any change to a header value or to this
            // order changes the signature.
            String str = pid +
                    "4" +
                    ApiClient.resolveDeviceVersion(context) +
                    deviceModel +
                    osVersion +
                    imei +
                    imsi +
                    sessionId +
                    cuid +
                    "3.0" +
                    params +
                    "YOUR_SIGN_KEY";

            map.put("Sign", SignUtil.sign(str));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
