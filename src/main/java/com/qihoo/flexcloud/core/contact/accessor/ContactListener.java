/*
 * Callback for reading contacts: onStart, onFinish, and onItem, which takes one Contact per call.
 */
package com.qihoo.flexcloud.core.contact.accessor;

import com.qihoo.flexcloud.module.contacts.model.Contact;

/**
 * 读取联系人接口。
 */
public interface ContactListener
{
    public void onStart();

    public void onItem(Contact item);

    public void onFinish();
}
