package com.qihoo.flexcloud.module;

import com.qihoo.flexcloud.module.calllog.CallLogEntry;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.List;

/**
 * ItemListCallback takes CallLogEntry lists and FileListCallback takes SmsRecord lists, each
 * through its own onResult, sharing onError.
 */
public interface ListCallback extends ErrorCallback {
    public interface ItemListCallback extends ListCallback
    {
        public void onResult(List<CallLogEntry> records);
    }

    public interface FileListCallback extends ListCallback
    {
        public void onResult(List<SmsRecord> records);
    }
}
