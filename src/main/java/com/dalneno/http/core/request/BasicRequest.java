/*
 * BaseRequest variant whose headers come from BasicHeaders, which signs device, app and session
 * fields without screen resolution.
 */
package com.dalneno.http.core.request;

import android.content.Context;

import com.dalneno.http.header.BasicHeaders;
import com.dalneno.http.header.HeaderProvider;

/**
 * 基础头协议构造器
 */

public class BasicRequest extends BaseRequest {

    public BasicRequest(Context context) {
        super(context);
    }

    @Override
    protected HeaderProvider createHeaders() {
        return new BasicHeaders();
    }
}
