/*
 * Deletes the owner's items one at a time through DataManager, posts progress to the owner's
 * handler, and reports the processed items when the loop ends or is cancelled.
 */
package com.qihoo.gallery.ui;

import android.os.Message;

import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.bucket.DataManager;

import java.util.ArrayList;
import java.util.List;

class DeleteTask implements Runnable {
    final DeleteProgressDialog owner;
    DeleteTask(DeleteProgressDialog owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        List deleted  = new ArrayList<>();
        if(owner.items != null) {
            final int size = owner.items.size();
            Message maxMsg = owner.handler.obtainMessage();
            maxMsg.what = 0;
            maxMsg.arg1 = size;
            // The maximum is sent first so the bar's range is set before any progress message
            // arrives on the same handler.
            owner.handler.sendMessage(maxMsg);
            for(BaseMode data : (List<BaseMode>)owner.items) {
                if(owner.cancelled) {
                    break;
                }
                // Each item is recorded before it is deleted, so the count sent already includes
                // it: after the first of 5 items, arg2 is 1 and arg1 is 5.
                deleted.add(data);
                DataManager.getInstance().deleteMode(data);
                final int delSize = deleted.size();
                Message msg = owner.handler.obtainMessage();
                msg.what = 1;
                msg.arg2 = delSize;
                msg.arg1 = size;
                owner.handler.sendMessage(msg);
            }
        }
        // Reached whether the loop finished, was cancelled or never ran, so deleted may be empty.
        owner.onDeleteFinished(deleted);
    }
}
