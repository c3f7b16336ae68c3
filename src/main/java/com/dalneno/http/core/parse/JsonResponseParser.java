/*
 * Turns an OkHttp response into a typed HttpResponse<T> in two passes. A generic parser first
 * yields the raw JSON and success state. When that JSON has a "data" member, Gson re-reads the
 * whole body as HttpResponse of the requested type and copies only its data across. Successful
 * results reach subclasses through onData, which carries just the payload.
 */
package com.dalneno.http.core.parse;

import android.text.TextUtils;

import com.dalneno.http.core.HttpCall;
import com.dalneno.http.core.HttpResponse;
import com.google.gson.Gson;

import okhttp3.Response;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseParser<T> extends ResponseParser<T> {

    @Override
    public HttpResponse<T> parseResponse(HttpCall httpCall, Response response, final Type type, String url) throws IOException, JSONException {
        com.dalneno.http.parser.ResponseParser parser = new com.dalneno.http.parser.ResponseParser();
        // The URL comes from httpCall, not from the url argument.
        HttpResponse result = parser.parse(httpCall.getUrl(), response);
        String json = result.json;
        if (!TextUtils.isEmpty(json) && result.isSuccess()) {
            // Throws JSONException if the body is not a JSON object; a failed or empty response is
            // returned as the generic parser built it, with no data set.
            JSONObject object = new JSONObject(json);
            if (object.has("data") && type != null) {

                Gson gson = new Gson();
                // Builds HttpResponse<type> at runtime because T is erased, e.g. type User yields
                // HttpResponse<User>.
                HttpResponse realResult = gson.fromJson(result.json, new ParameterizedType() {

                    @Override
                    public Type[] getActualTypeArguments() {
                        return new Type[]{type};
                    }

                    @Override
                    public Type getRawType() {
                        return HttpResponse.class;
                    }

                    @Override
                    public Type getOwnerType() {
                        return null;
                    }
                });
                result.setData((T) realResult.getData());
            }
        }
        return result;
    }


    /**
     * Unwraps the payload so that subclasses deal only with T and the module name.
     */
    @Override
    public void onSuccess(HttpResponse<T> result, String module) {
        onData(result.getData(), module);
    }

}
