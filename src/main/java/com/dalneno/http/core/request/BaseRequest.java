/*
 * Turns the builder's params into a JSON body and asks the subclass's HeaderProvider to fill and
 * sign headers over that exact body text. It then merges those headers and a BodyEncryptType
 * header into the builder's own headers, and wraps everything in a JsonRequest call.
 */
package com.dalneno.http.core.request;

import android.content.Context;

import com.dalneno.http.core.HttpCall;
import com.dalneno.http.core.send.JsonRequest;
import com.dalneno.http.header.HeaderProvider;
import com.dalneno.http.net.NetUtil;

public abstract class BaseRequest extends RequestBuilder<BaseRequest> {

    protected Context context;

    public BaseRequest(Context context) {
        this.context = context;
        // Encryption defaults to on, so BodyEncryptType is 1 unless setEncrypt(false) is called
        // before buildCall.
        encrypt = true;
    }

    public HttpCall buildCall() {
        String bodyText = NetUtil.toJson(params);
        HeaderProvider Headers = createHeaders();
        Headers.fillHeaders(context, bodyText);
        for (String key : Headers.getHeaders().keySet()) {
            addHeader(key, Headers.getHeaders().get(key));
        }
        Headers.getHeaders().clear();
        if (encrypt) {
            addHeader("BodyEncryptType", String.valueOf(1));
        } else {
            addHeader("BodyEncryptType", String.valueOf(0));
        }
        JsonRequest request = new JsonRequest(context, baseUrl, url, mode, headers, bodyText);
        return request.newCall();
    }
}
