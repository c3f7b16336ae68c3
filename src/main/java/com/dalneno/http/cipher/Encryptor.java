package com.dalneno.http.cipher;

/**
 * 请求加解密实现，由 HttpConfig 保存。
 */
public interface Encryptor {
}
