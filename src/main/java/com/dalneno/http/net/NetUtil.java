/*
 * Stateless static network helpers. They percent-encode characters above Latin-1, parse a trailing
 * numeric id from a path, turn a map into JSON, parse ints without throwing, classify the active
 * connection into NetworkType codes, and build a cache key from a URL tail plus parameter values.
 */
package com.dalneno.http.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetUtil {

    public enum NetworkType {
        /**
         * The codes do not follow declaration order (NET_WIFI is 10 and NET_UNKNOWN is 4), so
         * callers must use getCode rather than ordinal.
         */
        NET_NO(0), NET_2G(1), NET_3G(2), NET_4G(3), NET_WIFI(10), NET_UNKNOWN(4);

        private int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * URL 编码
     */
    public static String urlEncode(String URL) {
        // Only characters above 0xFF change; ASCII, including spaces, '/' and '?', and Latin-1
        // pass through as they are. For example, 'д' (U+0434) becomes the UTF-8 bytes D0 B4,
        // giving "%D0%B4".
        if (URL == null) {
            return "";
        }
        int codePoint;
        byte[] ctnUTF8Bytes;
        byte utf8Byte;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < URL.length(); i++) {
            codePoint = URL.charAt(i);
            // characters above 0xFF are percent-encoded as UTF-8 bytes
            if (codePoint < 0 || codePoint > 255) {
                ctnUTF8Bytes = new byte[]{};
                try {
                    ctnUTF8Bytes = Character.toString(URL.charAt(i)).getBytes("UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (int p = 0; p < ctnUTF8Bytes.length; p++) {
                    utf8Byte = ctnUTF8Bytes[p];
                    codePoint = utf8Byte;
                    // Java bytes are signed: 0xD0 reads as -48, and adding 256 gives 208, so
                    // toHexString yields "D0" rather than "FFFFFFD0". Multi-byte UTF-8 bytes are
                    // all at least 0x80, so each encodes to exactly two hex digits.
                    if (utf8Byte < 0) {
                        codePoint = (byte) utf8Byte + 256;
                    }

                    sb.append("%" + Integer.toHexString(codePoint).toUpperCase());
                }
            } else {
                sb.append(URL.charAt(i));
            }
        }
        return sb.toString();
    }

    /**
     * 从接口url得到接口id
     *
     * @return 解析失败为-1
     */
    public static int parseIdFromPath(String url) {
        // The text after the last '/' is parsed, so "api/v1/123" gives 123 and a path with no
        // slash parses whole. A trailing slash leaves an empty string, which fails and returns -1.
        if (TextUtils.isEmpty(url)) {
            return -1;
        }
        try {
            int start = url.lastIndexOf("/");
            String id = url.substring(start + 1);
            return Integer.parseInt(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static String toJson(HashMap<String, Object> params) {
        // An empty map gives "" rather than "{}". Empty keys are skipped, and key order follows
        // HashMap iteration. A JSONException on any put aborts and returns "" for the whole map.
        if (params == null || params.size() == 0) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        Set<String> keySets = params.keySet();

        for (String key : keySets) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            try {
                jsonObject.put(key, params.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
        return jsonObject.toString();
    }

    public static int parseIntSafe(String str) {
        try {
            // Null, empty and non-numeric input all give -1, which cannot be told apart from a
            // real "-1".
            if (!TextUtils.isEmpty(str)) {
                return Integer.parseInt(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static NetworkType getNetworkType(Context context) {
        // Starts as NET_NO, which stays when there is no active network or it is neither connected
        // nor connecting. Mobile subtypes map to 2G, 3G or 4G, and other connection types such as
        // ethernet map to NET_UNKNOWN. The system service is assumed non-null.
        NetworkType netType = NetworkType.NET_NO;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            int nType = networkInfo.getType();
            if (nType == ConnectivityManager.TYPE_MOBILE) {
                switch (networkInfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netType = NetworkType.NET_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = NetworkType.NET_3G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = NetworkType.NET_4G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        netType = NetworkType.NET_UNKNOWN;
                        break;
                }
            } else if (nType == ConnectivityManager.TYPE_WIFI) {
                netType = NetworkType.NET_WIFI;
            } else {
                netType = NetworkType.NET_UNKNOWN;
            }
        }
        return netType;
    }

    public static String buildCacheKey(String url, HashMap<String, Object> params) {
        // The url must be non-null. The key is the text after the last '/' plus "_value" for each
        // non-null value; keys are not included and the order follows HashMap iteration. For
        // example, "a/list" with {page=2} gives "list_2".
        int start = url.lastIndexOf("/");
        StringBuffer fileNameBuffer = new StringBuffer(url.substring(start + 1));

        if (params != null && params.size() > 0) {
            Set<String> paramsKey = params.keySet();
            for (String key : paramsKey) {
                Object value = params.get(key);
                if (value != null) {
                    fileNameBuffer.append("_");
                    fileNameBuffer.append(value);
                }
            }
        }
        return fileNameBuffer.toString();
    }

}
