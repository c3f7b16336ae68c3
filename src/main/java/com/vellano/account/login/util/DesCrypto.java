package com.vellano.account.login.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 请求头里设备参数的 DES 加密（CBC，PKCS5 填充），结果为 Base64。
 */
public class DesCrypto {
    public static String desKey = "DES_KEY_PLACEHOLDER";
    public static String desIv = "DES_IV_P";

    public static String encryptDes(String key, String iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))),
                new IvParameterSpec(iv.getBytes("UTF-8"), 0, 8));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }
}
