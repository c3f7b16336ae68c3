/*
 * Builds and signs the screen-aware header set. Like the basic set, it URL-encodes device, app and
 * session values, but it also signs a resolution that does not depend on orientation. It then adds
 * unsigned channel, language, status and package headers. The signature is computed first, then
 * the map is cleared and refilled, and callers read it through getHeaders.
 */
package com.dalneno.http.header;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.dalneno.http.HttpConfig;
import com.dalneno.http.HttpManager;
import com.dalneno.http.error.ApiException;
import com.dalneno.http.net.AppInfo;
import com.dalneno.http.net.LanguageUtils;
import com.dalneno.http.net.NetUtil;
import com.dalneno.http.net.TelephonyUtil;
import com.dalneno.executor.SignUtil;

import java.net.URLEncoder;
import java.util.HashMap;

import lombok.SneakyThrows;

public class ScreenHeaders implements HeaderProvider {

    private HashMap<String, String> headers = new HashMap<>();

    @Override
    public HashMap<String, String> getHeaders() {
        return this.headers;
    }

    @Override
    @SneakyThrows
    public void fillHeaders(Context context, String params) {
        // Empty or null body text enters the signature as "".
        if (TextUtils.isEmpty(params)) params = "";
        HttpConfig config = HttpManager.getInstance().getConfig();
        try {
            String DivideVersion = NetUtil.urlEncode(AppInfo.getAppVersion(context));
            String SupPhone = URLEncoder.encode(Build.MODEL, "UTF-8");
            String SupFirm = NetUtil.urlEncode(Build.VERSION.RELEASE);
            String IMEI = NetUtil.urlEncode(TelephonyUtil.getDeviceId(context));
            String IMSI = NetUtil.urlEncode(TelephonyUtil.getSubscriberId(context));
            // Escapes any "|" that remains after URL encoding, keeping the header value and the
            // signed value identical.
            String CUID = NetUtil.urlEncode(AppInfo.getCuid(context, IMEI)).replace("|", "%7c");
            String SessionId = TextUtils.isEmpty(config.getSessionId()) ? "" : config.getSessionId();
            int[] size = getScreenSize(context);
            // Width is the shorter side, e.g. a 1920x1080 landscape display yields "1080x1920".
            String Resolution = size[0] + "x" + size[1];
            String ProtocolVersion = PROTOCOL_V3;
            // Signed order: pid, "4", version, model, OS release, device id, subscriber id,
            // session, CUID, resolution, protocol, body, salt; changing it changes every Sign.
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
            sb.append(Resolution);
            sb.append(ProtocolVersion);
            sb.append(params);
            sb.append("YOUR_SCREEN_SIGN_SALT");
            String sign = SignUtil.sign(sb.toString());
            sb.delete(0, sb.length());

            // Refilled only once the signature exists; on failure the map keeps its earlier
            // contents.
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
            headers.put("ProtocolVersion", ProtocolVersion);
            headers.put("Resolution", Resolution);
            headers.put("Sign", sign);
            // These four headers are sent but are not part of the signed string.
            headers.put("ChannelID", config.getUserId());
            headers.put("Language", LanguageUtils.getLanguage());
            headers.put("EnableStatus", config.getFormat());
            headers.put("Pkg", context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            throw new ApiException(e.getMessage(), e.getClass().getName());
        } catch (Error e) {
            e.printStackTrace();
            throw new ApiException(e.getMessage(), e.getClass().getName());
        }
    }


    /**
     * Returns {width, height} with width no larger than height, and falls back to 720x1280 when
     * the display cannot be read.
     */
    private int[] getScreenSize(Context mContext) {
        int[] size = new int[]{720, 1280};
        try {
            WindowManager wm = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // A square display counts as landscape, which changes nothing because both sides are
            // equal.
            boolean isPortrait = display.getWidth() < display.getHeight();
            int width, height;
            width = isPortrait ? display.getWidth() : display.getHeight();
            height = isPortrait ? display.getHeight() : display.getWidth();
            // Both entries are written only after both are computed, so the result is either fully
            // measured or fully the default.
            size[0] = width;
            size[1] = height;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }
}
