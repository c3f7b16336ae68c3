/*
 * Static helpers for hex decoding and for DES, Triple DES and RSA through the JCA Cipher API. The
 * RSA path depends on shared state: modulus and exponent must be filled before rsaEncrypt, which
 * turns them into a key through buildPublicKey. desDecrypt and buildPublicKey print every
 * exception and return null, while the Triple DES and RSA methods pass checked exceptions to the
 * caller.
 */
package com.dalneno.http.crypto;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtils {

    /**
     * Must hold the RSA modulus and exponent as unsigned big-endian bytes before rsaEncrypt runs.
     * Every caller shares them.
     */
    public static byte[] modulus;
    public static byte[] exponent;

    /**
     * 将16进制的字符串变为二进制数据
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        // Two hex digits make one byte, so an odd-length string loses its last digit. For example,
        // "1aF0" is uppercased to "1AF0" and yields {0x1A, 0xF0}.
        int len = hex.length() / 2;
        char[] chars = hex.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            byte high = (byte) (hexValue(chars[pos]) << 4);
            byte low = hexValue(chars[pos + 1]);
            bytes[i] = (byte) (high | low);
        }
        return bytes;
    }

    private static byte hexValue(char hexChar) {
        // A character outside 0-9 and A-F gives -1 here and raises no error. That sets the upper
        // four bits of the byte, or all of them when it is the low digit.
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }

    /**
     * DES解密
     */
    public static byte[] desDecrypt(String key, byte[] data) {
        try {
            // DESKeySpec uses the first 8 bytes of the key's default-charset bytes and throws if
            // there are fewer. The same key bytes also serve as the CBC IV.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey seckey = skf.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, seckey, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] desDecryptWithDefaultKey(byte[] data) {
        return desDecrypt("YOUR_KEY", data);
    }

    /**
     * 3DES加密 TripleDES
     *
     * @param key    密钥，至少24个字节
     * @param data   （二进制数据） 要加密的数据
     * @return 加密后数据（二进制数据）
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] tripleDesEncrypt(String key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // 生成密钥
        DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
        // The key string must give at least 24 bytes. Only the first 24 form the Triple DES key.
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey seckey = skf.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, seckey);
        return cipher.doFinal(data);
    }

    /**
     * RSA加密
     * <pre>
     *     用modulus与exponent
     * </pre>
     *
     * @param data 要加密的字符串
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] rsaEncrypt(String data) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // If modulus or exponent is null, buildPublicKey returns null instead of throwing, and
        // that null key reaches init.
        RSAPublicKey pbk = buildPublicKey(modulus, exponent);
        // This needs the "BC" provider to be registered. PKCS#1 padding limits input to the
        // modulus length minus 11 bytes, so a 1024-bit key takes at most 117 bytes.
        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, pbk);
        return cipher.doFinal(data.getBytes());
    }

    /**
     * 将m与e传入生成公钥实例
     */
    public static RSAPublicKey buildPublicKey(byte[] mb, byte[] eb) {
        try {
            // Signum 1 reads the arrays as unsigned, so a leading byte such as 0x80 still gives a
            // positive value.
            BigInteger m = new BigInteger(1, mb);
            BigInteger e = new BigInteger(1, eb);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
            return publicKey;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 3des解密
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] tripleDesDecrypt(String key, byte[] data) throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // 生成密钥
        DESedeKeySpec dks = new DESedeKeySpec(key.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DESede");
        SecretKey seckey = skf.generateSecret(dks);
        // Mirrors tripleDesEncrypt, with the same key rules and transformation, and exceptions
        // passed to the caller.
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, seckey);
        return cipher.doFinal(data);
    }


}
