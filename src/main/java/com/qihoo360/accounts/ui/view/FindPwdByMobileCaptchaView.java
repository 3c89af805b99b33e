/*
 * Second page of phone-based password recovery, where the user types the SMS code, clears it, asks
 * for a new one or submits it. Submitting checks the code through AccountUiUtils, and only a
 * passing code makes the shared ViewContainer show view 8. getCaptcha exposes the typed code.
 * Resending reads the phone number from the container's FindPwdByMobileView and posts the send-SMS
 * action through a new AuthClient. The sending flag and a loading dialog block a second request
 * until the callback or a dialog cancel clears the flag. setContainer must run before any send or
 * commit, since both use the container without a null check.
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

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo.utils.ScreenUtils;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FindPwdByMobileCaptchaView extends LinearLayout implements View.OnClickListener {
    EditText captchaEdit;
    Button deleteButton;
    Button sendButton;
    /**
     * Remote action name given to AuthClient.request; the phone-entry page sends the same action.
     */
    private static String smsCodeAction = "CommonAccount.sendSmsCode";
    Context context;
    private ViewContainer container;
    /**
     * True from the start of a request until requestCallback answers or the dialog is cancelled.
     */
    boolean sending;
    private LoadingDialog progress;
    /**
     * Cancelling the dialog only clears the sending flag, which lets the user send again.
     */
    private final LoadingDialog.ProgressListener progressListener = new LoadingDialog.ProgressListener() {
        public void onCancel() {
            sending = false;
        }

        public void onDialogClosed(Dialog dialog) {
        }
    };


    /**
     * Inflation constructor; child views can only be looked up once onFinishInflate runs.
     */
    public FindPwdByMobileCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setContainer(ViewContainer viewContainer) {
        container = viewContainer;
    }

    public String getCaptcha() {
        return this.captchaEdit.getText().toString();
    }

    /**
     * Lookups and listeners are set up here because the children exist only after inflation, and
     * addTextWatcher needs captchaEdit from initViews.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
        addTextWatcher();
    }

    /**
     * One listener serves all three buttons, dispatching by view id. Delete empties the field,
     * focuses it and reopens the keyboard so the user can retype at once.
     */
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.findpwd_by_mobile_captcha_delete) {
            this.captchaEdit.setText(null);
            AccountUiUtils.focusView(this.captchaEdit);
            AccountUiUtils.showSoftInput(this.context, this.captchaEdit);
        } else if (id == R.id.findpwd_by_mobile_captcha_commit) {
            commit();
        } else if (id == R.id.findpwd_by_mobile_captcha_send_click) {
            sendSmsCode();
        }
    }

    private final void initViews() {
        this.context = getContext();

        this.captchaEdit = ((EditText) findViewById(R.id.findpwd_by_mobile_captcha_text));
        // Enter in the code field submits through the same commit path as the button.
        this.captchaEdit.setOnKeyListener(keyListener);

        this.deleteButton = ((Button) findViewById(R.id.findpwd_by_mobile_captcha_delete));
        this.sendButton = ((Button) findViewById(R.id.findpwd_by_mobile_captcha_send_click));

        this.deleteButton.setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_captcha_commit).setOnClickListener(this);
        findViewById(R.id.findpwd_by_mobile_captcha_send_click).setOnClickListener(this);

        ((RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_captcha_layout)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_UP hides the keyboard, so it hides once per tap rather than on
                // every move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AccountUiUtils.hideSoftInput(FindPwdByMobileCaptchaView.this.context, FindPwdByMobileCaptchaView.this.captchaEdit);
                }

                // Returning true consumes every touch on the layout, not just ACTION_UP.
                return true;
            }
        });
    }

    private void addTextWatcher() {
        this.captchaEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The delete button is shown only while the field holds text, so "" hides it and "1"
            // shows it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                FindPwdByMobileCaptchaView.this.deleteButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only ACTION_DOWN counts, so Enter submits once per press, not again on key up.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                commit();
                return true;
            }

            return false;
        }
    };

    final void commit() {
        // The keyboard is hidden even when the code then fails the check.
        AccountUiUtils.hideSoftInput(this.context, this.captchaEdit);

        String smsCode = this.captchaEdit.getText().toString();
        // On false the method returns and leaves the page as it is.
        if (AccountUiUtils.checkSmsCode(this.context, smsCode)) {

            container.showView(8);
        }
    }

    private void sendSmsCode() {
        AccountUiUtils.hideSoftInput(this.context, this.captchaEdit);

        // A tap while a request is pending only hides the keyboard.
        if (!this.sending) {
            this.sending = true;
            // The same value 4 is passed to showErrorToast below.
            this.progress = AccountUiUtils.showLoadingDialog(this.context, 4);

            this.progress.setProgressListener(this.progressListener);

            // The number comes from the first page's field, and the cast requires the container to
            // return a FindPwdByMobileView.
            String phone = ((FindPwdByMobileView) this.container.getFindPwdByMobileView()).getPhone();

            // A new AuthClient is built for each request and answers on the container's looper
            // through requestCallback.
            AuthClient authMobile = new AuthClient(this.context.getApplicationContext(),
                    this.container.getClientAuthKey(), this.container.getLooper(),
                    this.requestCallback);

            // The request carries the phone as account, the literal "1" as condition and the
            // device hash from ScreenUtils.getImeiMd5 as mid, the same three parameters the first
            // page sends.
            List params = new ArrayList();
            params.add(new BasicNameValuePair("account", phone.toString()));
            params.add(new BasicNameValuePair("condition", "1"));
            params.add(new BasicNameValuePair("mid", ScreenUtils.getImeiMd5(this.context)));

            authMobile.request(smsCodeAction, params, null, null);
        }
    }

    /**
     * Both branches clear sending first, so another send is possible. Success restarts the send
     * button through prepareCaptchaButton. An error closes the dialog and shows a toast.
     */
    private final AuthMobileCallback requestCallback = new AuthMobileCallback() {
        public void onSuccess(UserDetailResult userResult) {
            sending = false;

            dismissProgress();
            AccountUiUtils.prepareCaptchaButton(context, sendButton);
        }

        public void onError(int errorType, int errno, String errmsg, UserDetailResult result) {
            sending = false;

            AccountUiUtils.dismissDialog(progress);
            showError(errorType, errno, errmsg);
        }
    };

    final void showError(int errorType, int errno, String errmsg) {
        AccountUiUtils.showErrorToast(this.context, 4, errorType, errno, errmsg);
    }

    /**
     * progress stays null until the first send creates it.
     */
    public final void dismissProgress() {
        AccountUiUtils.dismissDialog(this.progress);
    }

    final void showProgress() {
        AccountUiUtils.showLoading(this.context, this.progress);
    }
}
