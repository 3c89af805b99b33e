/*
 * Receives sync callbacks for the feedback conversation; both callbacks ignore their reply lists,
 * and the stored activity is held but never read.
 */
package com.qihoo.gallery.feedback;

import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;

import java.util.List;

class FeedBackReplyListener implements SyncListener {
    final FeedBackActivity activity;

    FeedBackReplyListener(FeedBackActivity feedBackActivity) {
        activity = feedBackActivity;
    }

    @Override
    public void onReceiveDevReply(List<Reply> list) {
    }

    @Override
    public void onSendUserReply(List<Reply> list) {
    }
}
