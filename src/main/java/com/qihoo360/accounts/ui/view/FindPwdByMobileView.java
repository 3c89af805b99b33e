/*
 * First page of phone-based password recovery, where the user enters a phone number and asks for
 * an SMS code. sendSmsCode checks the number, shows a loading dialog and posts the send-SMS action
 * through AuthClient. On success, showCaptchaPage fills in and resets the widgets of the
 * container's code page and then shows view 7. On error, a toast is shown, and two error numbers
 * swap the server text for a local message. The sending flag keeps one request in flight; the
 * callback and a dialog cancel both reset it.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo.utils.ScreenUtils;
import com.qihoo360.accounts.base.utils.PhoneChecker;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPwdByMobileView extends LinearLayout implements View.OnClickListener {
    EditText phoneEdit;
    Button deleteButton;
    /**
     * Same remote action name as the code page, so both pages request the SMS the same way.
     */
    private static String smsCodeAction = "CommonAccount.sendSmsCode";
    Context context;
    private ViewContainer container;
    /**
     * Set only after the phone passes checkPhone. Cleared by either callback branch or a dialog
     * cancel.
     */
    boolean sending;
    private LoadingDialog progress;
    /**
     * Cancelling the dialog clears the sending flag so the user can try again.
     */
    private final LoadingDialog.ProgressListener progressListener = new LoadingDialog.ProgressListener() {
        public void onCancel() {
            sending = false;
        }

        public void onDialogClosed(Dialog dialog) {
        }
    };


    /**
     * Inflation constructor; the children are looked up later, in onFinishInflate.
     */
    public FindPwdByMobileView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This writes to phoneEdit, so it must run after inflation. The container's initial account is
     * copied into the field only when PhoneChecker.check returns 0 for it.
     */
    public final void setContainer(ViewContainer viewContainer) {
        container = viewContainer;

        if (PhoneChecker.check(container.getInitAccount()) == 0) {
            this.phoneEdit.setText(container.getInitAccount());
        }
    }

    /**
     * Returns the raw field text, without trimming. The code page reads it when it resends.
     */
    public String getPhone() {
        return this.phoneEdit.getText().toString();
    }

    /**
     * LoginView calls this to carry the trimmed account over before showing view 6.
     */
    public void setPhone(String phone) {
        this.phoneEdit.setText(phone);
    }

    /**
     * initViews must run before addTextWatcher, because the watcher is attached to the phoneEdit
     * found there.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
        addTextWatcher();
    }

    /**
     * The next button sends the code. Delete empties the field, focuses it and reopens the
     * keyboard.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.findpwd_by_mobile_next) {
            sendSmsCode();
        } else if (id == R.id.findpwd_by_mobile_delete_tel) {
            this.phoneEdit.setText(null);
            AccountUiUtils.focusView(phoneEdit);
            AccountUiUtils.showSoftInput(this.context, phoneEdit);
        }
    }

    private final void initViews() {
        this.context = getContext();

        this.phoneEdit = ((EditText) findViewById(R.id.findpwd_by_mobile_text));
        this.phoneEdit.setOnKeyListener(this.keyListener);
        this.deleteButton = ((Button) findViewById(R.id.findpwd_by_mobile_delete_tel));

        this.deleteButton.setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_next).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.qihoo_accounts_findpwd_by_mobile_layout)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AccountUiUtils.hideSoftInput(FindPwdByMobileView.this.context, FindPwdByMobileView.this.phoneEdit);
                }

                // Consumes every touch on the layout and hides the keyboard once, on ACTION_UP.
                return true;
            }
        });
    }

    private void addTextWatcher() {
        this.phoneEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, clearing the field with delete hides the delete button again.
                FindPwdByMobileView.this.deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Enter on key down works like the next button.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                sendSmsCode();
                return true;
            }
            return false;
        }
    };

    /**
     * Both the next button and the Enter key come here. The keyboard is hidden before the
     * in-flight check.
     */
    final void sendSmsCode() {
        AccountUiUtils.hideSoftInput(this.context, this.phoneEdit);

        if (!this.sending) {
            String phone = this.phoneEdit.getText().toString();

            // A number that fails checkPhone sends nothing and leaves sending false.
            if (AccountUiUtils.checkPhone(this.context, phone)) {
                this.sending = true;
                // This page uses 5 for the dialog, while the code page uses 4.
                this.progress = AccountUiUtils.showLoadingDialog(this.context, 5);

                this.progress.setProgressListener(this.progressListener);

                // A new AuthClient is built for each request; requestCallback answers on the
                // container's looper.
                AuthClient authMobile = new AuthClient(this.context.getApplicationContext(), this.container.getClientAuthKey(), this.container.getLooper(), this.requestCallback);

                // account holds the raw phone text, condition is the literal "1", and mid is the
                // device hash from ScreenUtils.
                List params = new ArrayList();
                params.add(new BasicNameValuePair("account", phone.toString()));
                params.add(new BasicNameValuePair("condition", "1"));
                params.add(new BasicNameValuePair("mid", ScreenUtils.getImeiMd5(this.context)));

                authMobile.request(smsCodeAction, params, null, null);
            }
        }
    }

    /**
     * The code page's phone label gets the text from this page's field. Its code input and send
     * button are reset through AccountUiUtils before the container switches to view 7.
     */
    final void showCaptchaPage(UserDetailResult userResult) {
        View currentPage = this.container.getFindPwdCaptchaView();

        TextView captchaPhoneText = (TextView) currentPage.findViewById(R.id.findpwd_by_mobile_captcha_phone);
        captchaPhoneText.setText(this.phoneEdit.getText());
        EditText captchaText = (EditText) currentPage.findViewById(R.id.findpwd_by_mobile_captcha_text);
        Button sendButton = (Button) currentPage.findViewById(R.id.findpwd_by_mobile_captcha_send_click);
        AccountUiUtils.prepareCaptchaInput(this.context, captchaText);
        AccountUiUtils.prepareCaptchaButton(this.context, sendButton);

        this.container.showView(7);
    }

    /**
     * Success dismisses the dialog before switching pages. Both branches clear sending first.
     */
    private final AuthMobileCallback requestCallback = new AuthMobileCallback() {
        public void onSuccess(UserDetailResult userResult) {
            sending = false;
            dismissProgress();
            showCaptchaPage(userResult);
        }

        public void onError(int errorType, int errno, String errmsg, UserDetailResult result) {
            sending = false;

            AccountUiUtils.dismissDialog(progress);
            showError(errorType, errno, errmsg);
        }
    };

    /**
     * For example, errno 1660 with any server text shows the local valid-phone string, while errno
     * 1 keeps the server text. In both cases 3 is passed to showErrorToast.
     */
    final void showError(int errorType, int errno, String errmsg) {
        if (errno == 1660 || errno == 1105) {
            errmsg = getResources().getString(R.string.qihoo_accounts_findpwd_valid_phone);
        }
        AccountUiUtils.showErrorToast(this.context, 3, errorType, errno, errmsg);
    }

    public final void dismissProgress() {
        AccountUiUtils.dismissDialog(this.progress);
    }

    /**
     * Reuses the dialog made by the last send; before any send, progress is null.
     */
    public final void showProgress() {
        AccountUiUtils.showLoading(this.context, this.progress);
    }
}
