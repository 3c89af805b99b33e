/*
 * Stand-in for Umeng's feedback SDK interface com.umeng.fb.SyncListener (not served by any registry here):
 * told, after Conversation.sync, of the developer replies received and of the user replies sent.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    void onReceiveDevReply(List<Reply> replies);

    void onSendUserReply(List<Reply> replies);
}
