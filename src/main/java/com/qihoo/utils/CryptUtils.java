/*
 * Encrypts and decrypts byte arrays with DES in CBC mode and PKCS5 padding, using the same key
 * bytes as both key and IV. encrypt and decrypt supply a built-in key, while the WithKey variants
 * accept any key string.
 */
package com.qihoo.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {

    /*
     *  key的值长度为8   zshTtp^1
     */
    public static byte[] encrypt(final byte[] data) throws Exception {
        return CryptUtils.encryptWithKey(data, "zshTtp^1");
    }

    public static byte[] encryptWithKey(final byte[] data, final String key) throws Exception {
        byte[] encryptedData = null;
        // Null or empty input returns null without touching the cipher. The key string's bytes, in
        // the platform default charset, must be exactly 8 long, because the same array serves as
        // the DES key and the 8-byte IV; any other length makes init throw.
        if (data != null && data.length > 0) {
            final byte[] kbytes = key.getBytes();
            final IvParameterSpec iv = new IvParameterSpec(kbytes);
            final SecretKeySpec keySpec = new SecretKeySpec(kbytes, "DES");
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            encryptedData = cipher.doFinal(data);

        }
        return encryptedData;
    }

    public static byte[] decrypt(final byte[] data) throws Exception {
        return CryptUtils.decryptWithKey(data, "zshTtp^1");
    }

    public static byte[] decryptWithKey(final byte[] data, final String key) throws Exception {
        byte[] decryptedData = null;
        // Decryption mirrors encryption; a wrong key or corrupted data usually surfaces as a
        // padding exception from doFinal.
        if (data != null && data.length > 0) {
            final byte[] kbytes = key.getBytes();
            final IvParameterSpec iv = new IvParameterSpec(kbytes);
            final SecretKeySpec keySpec = new SecretKeySpec(kbytes, "DES");
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
            decryptedData = cipher.doFinal(data);
        }
        return decryptedData;
    }

}
