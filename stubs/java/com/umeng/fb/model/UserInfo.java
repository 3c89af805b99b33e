/*
 * Stand-in for Umeng's feedback SDK class com.umeng.fb.model.UserInfo (not served by any registry here):
 * the user's contact entries (e.g. "plain" -> the text the user typed).
 */
package com.umeng.fb.model;

import java.util.Map;

public class UserInfo {
    private Map<String, String> mContact;

    public Map<String, String> getContact() {
        return mContact;
    }

    public void setContact(Map<String, String> contact) {
        mContact = contact;
    }
}
