/*
 * Posts its content string as a plain-text body whose bytes depend on encryptMode. The modes apply
 * gzip compression, RSA encryption through CryptoUtils, or Triple DES with the static ENCRYPT_KEY;
 * every other mode sends the raw bytes.
 */
package com.dalneno.http.core.send;

import com.dalneno.http.crypto.CryptoUtils;
import com.dalneno.http.net.GzipUtil;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class EncryptedRequest extends AbstractRequest {

    private static final MediaType MEDIA_TYPE = MediaType.parse("test/plain; charset=utf-8");

    public static String ENCRYPT_KEY = "YOUR_ENCRYPT_KEY_HERE";

    private int encryptMode;
    private String content;

    protected EncryptedRequest() {
        super(null, null, null, 0, null);
    }

    @Override
    protected Request buildRequest(RequestBody body) {
        return requestBuilder.post(body).build();
    }

    @Override
    protected RequestBody createBody() {
        RequestBody requestBody;
        try {
            if (encryptMode == 0) {
                // The raw branches use the platform default charset, unlike the gzip branch, which
                // encodes as UTF-8.
                requestBody = RequestBody.create(MEDIA_TYPE, content.getBytes());
            } else if (encryptMode == 1) {
                requestBody = RequestBody.create(MEDIA_TYPE, GzipUtil.gzip(content.getBytes("UTF-8")));
            } else if (encryptMode == 6) {
                requestBody = RequestBody.create(MEDIA_TYPE, content.getBytes());
            } else if (encryptMode == 3) {
                requestBody = RequestBody.create(MEDIA_TYPE, content.getBytes());
            } else if (encryptMode == 4) {
                // rsaEncrypt takes the string itself, while the Triple DES branch takes
                // default-charset bytes.
                byte[] bs = CryptoUtils.rsaEncrypt(content);
                requestBody = RequestBody.create(MEDIA_TYPE, bs);
            } else if (encryptMode == 5) {
                byte[] sb = CryptoUtils.tripleDesEncrypt(ENCRYPT_KEY, content.getBytes());
                requestBody = RequestBody.create(MEDIA_TYPE, sb);
            } else {
                requestBody = RequestBody.create(MEDIA_TYPE, content.getBytes());
            }
        } catch (Exception e) {
            // Any failure in gzip or encryption falls back to the untransformed bytes, so the
            // request is still sent.
            requestBody = RequestBody.create(MEDIA_TYPE, content.getBytes());
        }
        return requestBody;
    }

    /**
     * Returns the plain content, not the transformed bytes that are posted.
     */
    @Override
    public String getBodyString() {
        return content;
    }
}
