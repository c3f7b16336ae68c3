/*
 * BaseRequest variant whose headers come from ScreenHeaders, which also signs a resolution and
 * adds unsigned channel, language and package headers.
 */
package com.dalneno.http.core.request;

import android.content.Context;

import com.dalneno.http.header.HeaderProvider;
import com.dalneno.http.header.ScreenHeaders;

public class ScreenRequest extends BaseRequest {

    public ScreenRequest(Context context) {
        super(context);
    }

    @Override
    protected HeaderProvider createHeaders() {
        return new ScreenHeaders();
    }
}
