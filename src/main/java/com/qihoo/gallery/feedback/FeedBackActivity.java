/*
 * Shows a feedback form with a required message box and an optional contact box, and sends the
 * message through the feedback agent. On submit, onClick reads both boxes and attaches the contact
 * text to the agent's user info. It then passes a FeedBackSyncRunnable to ThreadUtils.executeAsync
 * to push that user info. Next it appends the message to the agent's default conversation, starts
 * a sync with a FeedBackReplyListener, and closes the page without waiting. The up arrow enabled
 * in setupActionBar also closes the page.
 */
package com.qihoo.gallery.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.StatBaseActivity;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.ThreadUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Desp: 意见反馈页面
 */
public class FeedBackActivity extends StatBaseActivity implements View.OnClickListener {


    private Conversation conversation;
    private String content;
    private String contact;
    private Button submitButton;
    private EditText contentEdit;
    private EditText contactEdit;

    /**
     * 启动intent
     *
     * @param context context
     */
    public static void start(Activity context) {
        // Because the caller is an Activity, startActivity needs no new-task flag here.
        Intent intent = new Intent(context, FeedBackActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        initViews();
    }

    private void initViews() {
        contentEdit = (EditText) findViewById(R.id.feedback_content_edit);
        contactEdit = (EditText) findViewById(R.id.feedback_contact_edit);
        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        feedbackAgent = new FeedbackAgent(this);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_feedback;
    }

    ActionBar actionBar;
    /**
     * Package-private so FeedBackSyncRunnable, in the same package, can call updateUserInfo on it;
     * it is null until initViews runs.
     */
    FeedbackAgent feedbackAgent;

    private void setupActionBar() {
        adjustToolbarForStatusBar();

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.draw_item_user_feedback));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id comes from the up arrow enabled in setupActionBar; the item is still passed
        // to the superclass and its result returned.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                content = contentEdit.getText().toString();
                contact = contactEdit.getText().toString();
                // An empty message shows a toast and keeps the page open; the contact box may be
                // empty and is still sent.
                if (TextUtils.isEmpty(content)) {
                    ToastUtils.showShort(this, getString(R.string.feedback_input_incomplete));
                } else {
                    UserInfo userInfo = new UserInfo();
                    // This local map shadows the contact field, so this.contact below is the text
                    // read from the contact box, stored under the key plain.
                    Map<String, String> contact = new HashMap<>();
                    contact.put("plain", this.contact);
                    userInfo.setContact(contact);
                    feedbackAgent.setUserInfo(userInfo);
                    // User info is set on the agent before the runnable is queued, so the
                    // background updateUserInfo call sends the contact just entered.
                    ThreadUtils.executeAsync(new FeedBackSyncRunnable(this));

                    conversation = feedbackAgent.getDefaultConversation();
                    conversation.addUserReply(content);

                    // finish runs right after sync is started, so the page closes without waiting;
                    // the listener's callbacks are empty, so neither a sent reply nor a developer
                    // reply is shown.
                    conversation.sync(new FeedBackReplyListener(this));
                    finish();
                }
                break;
        }
    }

}
