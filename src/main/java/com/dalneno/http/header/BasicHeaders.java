/*
 * Builds and signs the basic header set for a request. Device, app and session values are
 * URL-encoded, concatenated with the body text and a salt, and passed to SignUtil.sign to produce
 * Sign. All values are stored in a map that getHeaders returns live, so a caller's clear() empties
 * this provider's map.
 */
package com.dalneno.http.header;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dalneno.http.HttpConfig;
import com.dalneno.http.HttpManager;
import com.dalneno.http.error.ApiException;
import com.dalneno.http.net.AppInfo;
import com.dalneno.http.net.NetUtil;
import com.dalneno.http.net.TelephonyUtil;
import com.dalneno.executor.SignUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import lombok.SneakyThrows;

public class BasicHeaders implements HeaderProvider {

    private HashMap<String, String> headers = new HashMap<>();

    @Override
    public HashMap<String, String> getHeaders() {
        return this.headers;
    }

    @Override
    @SneakyThrows
    public void fillHeaders(Context context, String params) {
        // A null or empty body is signed as the empty string.
        if (TextUtils.isEmpty(params)) params = "";
        HttpConfig config = HttpManager.getInstance().getConfig();
        try {
            String DivideVersion = NetUtil.urlEncode(AppInfo.getAppVersion(context));
            // OkHttp needs ASCII header values, so the model name is URL-encoded as UTF-8.
            String SupPhone = URLEncoder.encode(Build.MODEL, "UTF-8");
            String SupFirm = NetUtil.urlEncode(Build.VERSION.RELEASE);
            String IMEI = NetUtil.urlEncode(TelephonyUtil.getDeviceId(context));
            String IMSI = NetUtil.urlEncode(TelephonyUtil.getSubscriberId(context));
            // Any "|" left after encoding becomes "%7c", so the header and the signed string use
            // the same escaped form.
            String CUID = NetUtil.urlEncode(AppInfo.getCuid(context, IMEI)).replace("|", "%7c");
            String SessionId = TextUtils.isEmpty(config.getSessionId()) ? "" : config.getSessionId();
            // The signed string is these header values in this exact order, then the body and the
            // salt; reordering or adding a field changes every Sign value.
            StringBuilder sb = new StringBuilder();
            sb.append(config.getPid());
            sb.append("4");
            sb.append(DivideVersion);
            sb.append(SupPhone);
            sb.append(SupFirm);
            sb.append(IMEI);
            sb.append(IMSI);
            sb.append(SessionId);
            sb.append(CUID);
            sb.append(PROTOCOL_V3);
            sb.append(params);
            sb.append("YOUR_BASIC_SIGN_SALT");
            String sign = SignUtil.sign(sb.toString());
            sb.delete(0, sb.length());
            // The map is cleared only after signing succeeds, so a failure leaves its previous
            // contents in place.
            headers.clear();
            headers.put("PID", String.valueOf(config.getPid()));
            headers.put("MT", "4");
            headers.put("DivideVersion", DivideVersion);
            headers.put("SupPhone", SupPhone);
            headers.put("SupFirm", SupFirm);
            headers.put("IMEI", IMEI);
            headers.put("IMSI", IMSI);
            headers.put("SessionId", SessionId);
            headers.put("CUID", CUID);
            headers.put("ProtocolVersion", PROTOCOL_V3);
            headers.put("Sign", sign);
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException(e.getMessage(), e.getClass().getName());
        } catch (Error e) {
            e.printStackTrace();
            throw new ApiException(e.getMessage(), e.getClass().getName());
        }
    }
}
