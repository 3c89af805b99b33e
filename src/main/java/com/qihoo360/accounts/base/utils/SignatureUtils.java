package com.qihoo360.accounts.base.utils;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA check of single sign-on callers. The public key that callers' signatures are made with is not
 * part of this program, so PUBLIC_KEY is empty and every check fails.
 */
public final class SignatureUtils {

    /** Base64 of the X.509 public key; not shipped. */
    public static final String PUBLIC_KEY = "";

    private SignatureUtils() {
    }

    /**
     * Despite the name, this returns the UTF-8 bytes of text, with the platform charset only as a
     * fallback.
     */
    public static byte[] decode(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    public static boolean verifySignature(String publicKey, byte[] data, byte[] signature)
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException {
        // DEFAULT tolerates line breaks in the Base64 text.
        byte[] raw = Base64.decode(publicKey, Base64.DEFAULT);
        // A key that decodes to no bytes is refused here rather than handed to KeyFactory.
        if (raw.length == 0) {
            throw new InvalidKeySpecException("no public key");
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(raw));
        // The caller's signature must have been made with SHA1withRSA over exactly these bytes.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(signature);
    }
}
