package com.talmetec.upload;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.d.a.storage.AnalyticsConfig;
import com.d.a.storage.AppConfig;
import com.d.a.storage.DeviceInfo;
import com.d.a.storage.AnalyticsLog;
import com.d.a.storage.SessionRecordStore;
import com.sdk.analytics.storage.model.LoginRecord;
import com.sdk.analytics.storage.model.RecordBatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUploader extends UploadTask {
    private long lastLoginId = -1;
    private boolean reInstall = false;
    private Context context;
    private static String macAddress;

    public LoginUploader(Context context){
        super(context);
        this.priority = 5;
        this.type = 2;
        this.url = "http://appuse.stats.example/api2.ashx";
        this.context = context.getApplicationContext();
    }

    public void setReInstall(boolean reInstall) {
        this.reInstall = reInstall;
    }

    @Override
    protected String buildPayload() {
        JSONObject json = new JSONObject();
        try {
            json.put("IMEI", DeviceInfo.getImei());
            String cuid = DeviceInfo.getDeviceUniqueId();
            if(!TextUtils.isEmpty(cuid)) {
                json.put("CUID", cuid);
            }

            json.put("AppVersion", DeviceInfo.getAppVersionName());
            json.put("Revision", AnalyticsConfig.getRevision());
            addSimInfo(json);
            json.put("OsVersion", DeviceInfo.getSdkVersion());
            json.put("RomVersion", DeviceInfo.getOsVersion());

            String model = AppConfig.channelInfo.getModel();
            if(!TextUtils.isEmpty(model)) {
                json.put("Model", model);
            }
            else {
                json.put("Model", DeviceInfo.getDeviceModel());
            }
            json.put("Jailbroken", AnalyticsConfig.isRooted() ? 1 : 0);

            String channel = AppConfig.channelInfo.getChannel();
            if(TextUtils.isEmpty(channel)) {
                channel = AppConfig.defaultChannel;
            }
            if(!TextUtils.isEmpty(channel)) {
                json.put("Channel", channel);
                AnalyticsLog.log("9Analytics", "Channel:"+channel);
            }

            String uid = AppConfig.uid;
            if(!TextUtils.isEmpty(uid)) {
                json.put("Uid", uid);
            }

            json.put("ReInstall", reInstall ? 1 : 0);

            if(macAddress == null) {
                WifiManager wifi = (WifiManager) AppConfig.context.getSystemService(Context.WIFI_SERVICE);
                if(wifi == null) {
                    macAddress = "";
                } else {
                    try {
                        WifiInfo info = wifi.getConnectionInfo();
                        if(info == null) {
                            macAddress = "";
                        }
                        else {
                            macAddress = info.getMacAddress();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
            if(!TextUtils.isEmpty(macAddress)) {
                json.put("MAC", macAddress);
            }

            json.put("Language", DeviceInfo.getLocaleTag());
            json.put("SendTime", System.currentTimeMillis());
            json.put("TimeZone", DeviceInfo.getTimezoneOffsetMinutes());

            RecordBatch batch = SessionRecordStore.getLogins();
            List<LoginRecord> list = batch.records;
            if(list != null && list.size() > 0) {
                lastLoginId = batch.lastId;
                JSONArray arr = new JSONArray();

                Map<Long, Boolean> dates = new HashMap<Long, Boolean>(list.size());
                long currentDate = startOfDay(System.currentTimeMillis());

                for(LoginRecord r : list) {
                    // when enabled, send at most one login per day and none for today
                    if(AppConfig.dedupLogins) {
                        long date = startOfDay(Math.abs(r.millis));
                        if(date == currentDate || dates.get(date) != null) {
                            continue;
                        }

                        dates.put(date, true);
                    }

                    JSONObject t = new JSONObject();
                    t.put("Time", r.millis);
                    if(!TextUtils.isEmpty(r.uid)) {
                        t.put("Uid", r.uid);
                    }
                    t.put("NetMode", r.netMode);
                    t.put("ReInstall", r.recall ? 1 : 0);
                    arr.put(t);
                }

                json.put("Logins", arr);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    private static long startOfDay(long ts) {
        try {
            Date date = new Date(ts);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getDefault());
            String dateStr = format.format(date);
            Date d =format.parse(dateStr);
            return d.getTime();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return ts;
    }

    private void addSimInfo(JSONObject json) throws JSONException {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if(manager == null) {
            return;
        }

        String iccid = null;
        String imsi = null;
        try {
            iccid = manager.getSimSerialNumber();
            imsi = manager.getSubscriberId();
        } catch (SecurityException e) {
            // API 29+ keeps these ids from ordinary apps
        }

        if(!TextUtils.isEmpty(iccid)) {
            json.put("ICCID", iccid);
        }
        if(!TextUtils.isEmpty(imsi)) {
            json.put("IMSI", imsi);
        }
    }

    @Override
    protected void onResponse(String result) {
        super.onResponse(result);
        if(lastLoginId >= 0) {
            SessionRecordStore.deleteLogins(lastLoginId);
        }

        if(TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            int revision = json.optInt("Revision", 0);
            if(revision <= 0) {
                return;
            }

            AnalyticsConfig.setRevision(revision);
            AnalyticsConfig.setWifiOnly(json.optInt("SendNetwork", 0) != 0);
            AnalyticsConfig.setSendPolicy(json.optInt("SendPolicy", 0));
            if(AnalyticsConfig.isNotSendPolicyOne()) {
                AnalyticsConfig.setSendDelay(json.optLong("SendDelay", 0));
            }
            else if(AnalyticsConfig.isSendPolicyOne()) {
                AnalyticsConfig.setInterval(json.optInt("SendInterval", 1440));
            }
            AnalyticsConfig.setSwitches(json.optInt("CollectSwitch", 0));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
