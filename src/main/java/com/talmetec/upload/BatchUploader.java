package com.talmetec.upload;

import android.content.Context;
import android.text.TextUtils;

import com.d.a.storage.AppConfig;
import com.d.a.storage.DeviceInfo;
import com.d.a.storage.SessionRecordStore;
import com.sdk.analytics.storage.model.AccumulatedEventRecord;
import com.sdk.analytics.storage.model.EventRecord;
import com.sdk.analytics.storage.model.ExceptionRecord;
import com.sdk.analytics.storage.model.RecordBatch;
import com.sdk.analytics.storage.model.SessionRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchUploader extends UploadTask {
    private long sessionCursor = -1;
    private long exceptionCursor = -1;
    private long eventCursor = -1;
    private long eventTotalCursor = -1;
    private boolean overflow = false;

    private final int maxRecords = 900;

    public BatchUploader(Context context) {
        super(context);
        this.priority = 6;
        this.type = 3;
        this.url = "http://funcstatic.stats.example/api2.ashx";
    }

    @Override
    protected String buildPayload() {
        JSONObject json = new JSONObject();
        // set once a record list has been added; without any, nothing is sent
        boolean hasData = false;
        try {
            json.put("IMEI", DeviceInfo.getImei());
            String cuid = DeviceInfo.getDeviceUniqueId();
            if(!TextUtils.isEmpty(cuid)) {
                json.put("CUID", cuid);
            }

            json.put("AppVersion", DeviceInfo.getAppVersionName());

            String channel = AppConfig.channelInfo.getChannel();
            if(TextUtils.isEmpty(channel)) {
                channel = AppConfig.defaultChannel;
            }
            if(!TextUtils.isEmpty(channel)) {
                json.put("Channel", channel);
            }

            json.put("SendTime", System.currentTimeMillis());
            json.put("TimeZone", DeviceInfo.getTimezoneOffsetMinutes());

            //起始会话日志
            RecordBatch batch = SessionRecordStore.getSessions();
            List<SessionRecord> list = batch.records;
            if(list != null && list.size() > 0) {
                sessionCursor = batch.lastId;
                JSONArray arr = new JSONArray();
                for(SessionRecord r : list) {
                    JSONObject t = new JSONObject();
                    if(!TextUtils.isEmpty(r.uid)) {
                        t.put("Uid", r.uid);
                    }
                    JSONArray ts = new JSONArray();
                    ts.put(r.startTime);
                    ts.put(r.endTime);
                    t.put("Times", ts);
                    arr.put(t);
                }
                json.put("Sessions", arr);

                if(list.size() > maxRecords) {
                    overflow = true;
                }
                hasData = true;
            }

            batch = SessionRecordStore.getEvents();
            List<EventRecord> eventList = batch.records;
            if(eventList != null && eventList.size() > 0) {
                eventCursor = batch.lastId;
                JSONArray arr = new JSONArray();
                for(EventRecord r : eventList) {
                    JSONObject t = new JSONObject();
                    t.put("EventID", r.id);
                    if(r.module > 0) {
                        t.put("ModuleID", r.module);
                    }
                    if(!TextUtils.isEmpty(r.uid)) {
                        if(r.uid.length() > 200) {
                            t.put("Uid", r.uid.substring(0, 200));
                        }
                        else {
                            t.put("Uid", r.uid);
                        }
                    }
                    t.put("Time", r.millis);
                    t.put("Session", r.session % 86400000L);
                    if(!TextUtils.isEmpty(r.label)) {
                        if(r.label.length() > 50) {
                            t.put("Label", r.label.substring(0, 50));
                        }
                        else {
                            t.put("Label", r.label);
                        }
                    }
                    if(!TextUtils.isEmpty(r.params)) {
                        try {
                            JSONObject params = new JSONObject(r.params);
                            t.put("Params", params);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!TextUtils.isEmpty(r.extentData)) {
                        if(r.extentData.length() > 200) {
                            t.put("ExtentData", r.extentData.substring(0, 200));
                        }
                        else {
                            t.put("ExtentData", r.extentData);
                        }
                    }
                    arr.put(t);
                }
                json.put("Events", arr);

                if(eventList.size() > maxRecords) {
                    overflow = true;
                }
                hasData = true;
            }

            batch = SessionRecordStore.getAccumulatedEvents();
            List<AccumulatedEventRecord> totalList = batch.records;
            if(totalList != null && totalList.size() > 0) {
                eventTotalCursor = batch.lastId;
                JSONArray arr = new JSONArray();
                for(AccumulatedEventRecord r : totalList) {
                    JSONObject t = new JSONObject();
                    t.put("EventID", r.id);
                    if(r.module > 0) {
                        t.put("ModuleID", r.module);
                    }
                    t.put("Time", r.millis);
                    if(!TextUtils.isEmpty(r.label)) {
                        if(r.label.length() > 50) {
                            t.put("Label", r.label.substring(0, 50));
                        }
                        else {
                            t.put("Label", r.label);
                        }
                    }
                    t.put("Count", r.count);
                    arr.put(t);
                }
                json.put("EventTotal", arr);

                if(totalList.size() > maxRecords) {
                    overflow = true;
                }
                hasData = true;
            }

            batch = SessionRecordStore.getExceptions();
            List<ExceptionRecord> exceptionList = batch.records;
            if(exceptionList != null && exceptionList.size() > 0) {
                exceptionCursor = batch.lastId;
                JSONArray arr = new JSONArray();
                for(ExceptionRecord r : exceptionList) {
                    JSONObject t = new JSONObject();
                    if(r.log.length() > 2000) {
                        t.put("Log", r.log.substring(0, 2000));
                    }
                    else {
                        t.put("Log", r.log);
                    }

                    t.put("Time", r.millis);

                    if(!TextUtils.isEmpty(r.versionName)) {
                        t.put("AppVersion", r.versionName);
                    }
                    arr.put(t);
                }
                json.put("Exceptions", arr);

                if(exceptionList.size() >= 100) {
                    overflow = true;
                }
                hasData = true;
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return hasData ? json.toString() : null;
    }

    @Override
    protected void onResponse(String result) {
        super.onResponse(result);

        if(sessionCursor >= 0) {
            SessionRecordStore.deleteSessions(sessionCursor);
        }

        if(eventCursor >= 0) {
            SessionRecordStore.deleteEvents(eventCursor);
        }

        if(eventTotalCursor >= 0) {
            SessionRecordStore.deleteAccumulatedEvents(eventTotalCursor);
        }

        if(exceptionCursor >= 0) {
            SessionRecordStore.deleteExceptions(exceptionCursor);
        }
    }

    public boolean canAcceptMore() {
        return !overflow;
    }
}
