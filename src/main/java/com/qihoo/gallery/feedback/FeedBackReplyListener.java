package com.qihoo.gallery.feedback;

import com.umeng.fb.c_2;
import com.umeng.fb.d.k;

import java.util.List;

/**
 * Both callbacks are empty, so sync results and replies are ignored.
 */
class FeedBackReplyListener implements c_2 {
    final FeedBackActivity activity;

    FeedBackReplyListener(FeedBackActivity feedBackActivity) {
        activity = feedBackActivity;
    }

    @Override
    public void a(List<k> list) {
    }

    @Override
    public void b(List<k> list) {
    }
}
