package com.qihoo360.accounts.api.auth.model;

/** An image captcha: the picture and the key the typed text is checked against. */
public class CaptchaData {
    public byte[] imageData;
    /**
     * Send this back with the typed text from the same captcha as imageData.
     */
    public String captchaKey;
}
