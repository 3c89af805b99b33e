package com.qihoo.flexcloud.module;

import com.qihoo.flexcloud.module.calllog.CallLogEntry;
import com.qihoo.flexcloud.module.sms.SmsRecord;

import java.util.List;

/**
 * Like ListCallback, but each onResult also receives a path and a more flag; ItemResultCallback
 * carries CallLogEntry lists, FileResultCallback SmsRecord lists.
 */
public interface ListResultCallback extends ErrorCallback {
    public interface ItemResultCallback extends ListResultCallback {
        public void onResult(List<CallLogEntry> records, String path, boolean more);
    }

    public interface FileResultCallback extends ListResultCallback {
        public void onResult(List<SmsRecord> records, String path, boolean more);
    }
}
