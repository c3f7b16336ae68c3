/*
 * Turns an OkHttp Response into an HttpResponse. Result code, message, body encryption type and
 * Idf are read from the headers into an ApiResult and copied to the new HttpResponse. On a 2xx
 * status the body is decoded according to the encryption type. The interceptors registered in
 * HttpManager then each get a chance to consume the result, and if none does, the decoded json is
 * attached. The ApiResult belongs to the parser and is reused across parse calls. Headers and the
 * body overwrite it only when present or decodable, so values from an earlier response can carry
 * over.
 */
package com.dalneno.http.parser;

import android.text.TextUtils;

import com.dalneno.http.HttpManager;
import com.dalneno.http.crypto.CryptoUtils;
import com.dalneno.http.core.HttpResponse;
import com.dalneno.http.core.Interceptor;
import com.dalneno.http.core.send.EncryptedRequest;
import com.dalneno.http.net.NetUtil;
import com.dalneno.http.result.ApiResult;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.CharArrayBuffer;

/**
 * http请求回应结果解析器，解析后包装成封装类{@link HttpResponse}
 * 将http返回的结果的body读取、解密，设置到{@link HttpResponse}的body,
 * 解析http响应头中的code和message,设置到{@link HttpResponse}.
 */
public class ResponseParser {

    private String charset = "UTF-8";

    private ApiResult resultBuilder;

    /**
     * The URL-encoded form of the 3DES key, used only by body type 5.
     */
    private String key;

    public ResponseParser(String threeDesKey, String charset) {
        resultBuilder = new ApiResult();
        this.key = NetUtil.urlEncode(threeDesKey);
        this.charset = charset;
    }

    /**
     * Chains to the two-argument constructor with EncryptedRequest.ENCRYPT_KEY and UTF-8.
     */
    public ResponseParser() {
        this(EncryptedRequest.ENCRYPT_KEY);
    }

    public ResponseParser(String threeDesKey) {
        this(threeDesKey, "UTF-8");
    }

    /**
     * Header values are copied to the HttpResponse before the body is read. For a non-2xx status
     * the body is never read and json stays unset.
     */
    public <T> HttpResponse<T> parse(String url, Response response) throws IOException {
        parseHeaders(response);
        HttpResponse httpResponse = new HttpResponse<T>();
        httpResponse.resultCode = resultBuilder.getResultCode();
        httpResponse.resultMessage = resultBuilder.getResultMessage();
        httpResponse.extraData = resultBuilder.getExtraData();
        if (response.isSuccessful()) {
            decodeBody(response, resultBuilder.getExtraCode());
            // Requires HttpManager.init, because getInterceptors dereferences the config. The
            // first interceptor whose validate returns true stops the loop, and httpResponse.json
            // is then left unset.
            List<Interceptor> interceptors = HttpManager.getInstance().getInterceptors();
            boolean consume = false;
            if (interceptors != null && interceptors.size() > 0) {
                for (Interceptor interceptor : interceptors) {
                    // Each interceptor receives the decoded json, the id parsed from the URL path,
                    // and the full URL.
                    if (interceptor.validate(httpResponse, resultBuilder.getResponseJson(), NetUtil.parseIdFromPath(url), url)) {
                        consume = true;
                        break;
                    }
                }
            }
            if (!consume) {
                httpResponse.json = resultBuilder.getResponseJson();
            }
        }
        return httpResponse;
    }

    /**
     * Dispatches on the encryption type from the headers: 0 reads the body as a plain string, 1
     * reads it with gzip detection, 2 hex-decodes it and then DES-decrypts it with the default
     * key, and 5 3DES-decrypts the raw bytes. Any other value leaves the stored json as it was.
     */
    private void decodeBody(Response response, int type) throws IOException {
        switch (type) {
            case 0:// 直接读取body字符串
                resultBuilder.setResponseJson(response.body().string());
                break;

            case 1:// 按charset读取，自动识别gzip
                resultBuilder.setResponseJson(readEntity(response.body()));
                break;

            case 2:// 16进制字符串，用默认密钥des解密
                String _3Desresponse = readEntity(response.body());
                // An empty body is stored as is, so hex decoding never runs on an empty string.
                if (TextUtils.isEmpty(_3Desresponse)) {
                    resultBuilder.setResponseJson(_3Desresponse);
                } else {
                    try {
                        byte[] hexToBytes = CryptoUtils.hexToBytes(_3Desresponse);
                        final byte[] decData = CryptoUtils.desDecryptWithDefaultKey(hexToBytes);
                        // This String constructor uses the platform default charset, not the
                        // parser's charset field.
                        String reJsonString = new String(decData);
                        resultBuilder.setResponseJson(reJsonString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

            case 5:// 3des解密
                try {
                    byte[] chunk = CryptoUtils.tripleDesDecrypt(key, response.body().bytes());
                    String decodeJson = new String(chunk, charset);
                    resultBuilder.setResponseJson(decodeJson);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Reads the whole stream into a string. A null entity throws, and a null stream yields "". The
     * buffer is sized from Content-Length, or 4096 chars when the length is unknown (-1), and
     * grows from there as 1024-char chunks are appended.
     */
    private static String readContent(ResponseBody entity, InputStream instream, String charsetName) throws IOException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        if (instream == null) {
            return "";
        }
        // Without this check, a length above the int range would wrap to a wrong size when cast.
        if (entity.contentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
        }

        int content = (int) entity.contentLength();
        if (content < 0) {
            content = 4096;
        }

        Reader reader = new InputStreamReader(instream, charsetName);
        CharArrayBuffer buffer = new CharArrayBuffer(content);
        try {
            char[] tmp = new char[1024];
            int l;
            while ((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } catch (Exception e) {
            throw new IOException(e);

        } catch (Error error) {
            error.printStackTrace();
        } finally {
            // Closing the reader also closes the stream it wraps.
            reader.close();
        }
        return buffer.toString();
    }

    /**
     * Peeks at the first two bytes to decide whether to unzip, then decodes with the parser's
     * charset. If that charset is unsupported, it falls back to ISO-8859-1.
     */
    private String readEntity(ResponseBody entity) throws IOException {
        InputStream myInput = null;
        String result = "";
        BufferedInputStream bufferedInputStream = null;
        try {
            myInput = entity.byteStream();
            bufferedInputStream = new BufferedInputStream(myInput);
            // mark(2) lets reset rewind after the two-byte peek, so the chosen stream still starts
            // at the first byte.
            bufferedInputStream.mark(2);
            byte[] header = new byte[2];
            int result2 = bufferedInputStream.read(header);
            bufferedInputStream.reset();
            // gzip魔数 1f 8b
            if (result2 != -1 && readUnsignedShort(header, 0) == 0x8b1f) {
                myInput = new GZIPInputStream(bufferedInputStream);
            } else {
                myInput = bufferedInputStream;
            }
            result = readContent(entity, myInput, charset);
        } catch (UnsupportedEncodingException e) {
            result = readContent(entity, myInput, "ISO-8859-1");
            e.printStackTrace();
        } catch (Exception ex) {
            throw new IOException(ex);
        } catch (Error error) {
            error.printStackTrace();
        } finally {
            if (myInput != null) {
                myInput.close();
            }
            if (bufferedInputStream != null) {
                bufferedInputStream.close();
            }
        }
        return result;
    }

    /**
     * Combines two bytes little-endian. For {0x1f, (byte) 0x8b} the result is 0x8b << 8 | 0x1f =
     * 0x8b1f. The & 0xff masks stop negative bytes from sign-extending.
     */
    private static int readUnsignedShort(byte[] value, int index) {
        int low = value[index++] & 0xff;
        return (value[index] & 0xff) << 8 | low;
    }

    /**
     * The full header names are checked first and the short forms (Rc, Rm, Bet) second. A field is
     * written only when its header is non-empty.
     */
    private void parseHeaders(Response httpResponse) {
        String resultCode = httpResponse.header("ResultCode");
        if (TextUtils.isEmpty(resultCode)) {// 兼容简写的响应头
            resultCode = httpResponse.header("Rc");
        }

        if (!TextUtils.isEmpty(resultCode)) {
            resultBuilder.setResultCode(NetUtil.parseIntSafe(resultCode));
        }

        String message = httpResponse.header("ResultMessage");
        if (TextUtils.isEmpty(message)) {// 兼容简写的响应头
            message = httpResponse.header("Rm");
        }
        if (!TextUtils.isEmpty(message)) {
            try {
                // The message is URL-decoded with the parser's charset, so "a+b%21" becomes "a
                // b!". If the charset is unsupported, the raw value is stored instead.
                resultBuilder.setResultMessage(URLDecoder.decode(message, charset));
            } catch (UnsupportedEncodingException e) {
                resultBuilder.setResultMessage(message);
                e.printStackTrace();
            }
        }

        String extraCode = httpResponse.header("BodyEncryptType");
        if (TextUtils.isEmpty(extraCode)) {// 兼容简写的响应头
            extraCode = httpResponse.header("Bet");
        }
        if (!TextUtils.isEmpty(extraCode)) {
            resultBuilder.setExtraCode(NetUtil.parseIntSafe(extraCode));
        }
        
        // Idf has no short-form fallback and is stored as the extra data.
        String idf = httpResponse.header("Idf");
        if(!TextUtils.isEmpty(idf)){
            resultBuilder.setExtraData(idf);
        }

    }

}
