/*
 * Callback interface for editing a contact: begin and end hooks, hooks that take name, phone,
 * email and address strings, and save, cancel, reset and close actions.
 */
package com.qihoo.flexcloud.core.contact.accessor;

import java.util.List;

/**
 * 更新联系人回调。
 */
public interface ContactEditCallback
{
    public void onBegin();
    public void onName(String name);
    public void onNames(List<String> names);
    public void onPhone(String phone);
    public void onEmail(String email);
    public void onSave();
    public void onCancel();
    public void onAddress(String address);
    public void onReset();
    public void onClose();
    public void onEnd();
}
