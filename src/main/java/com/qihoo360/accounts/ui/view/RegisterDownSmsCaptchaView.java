/*
 * Finds the previous page through the root view to get its DownSmsRegister, and uses that same
 * object for both actions. Each action sets its own callback before starting the object: commit
 * sends the code, and resend calls register again with that page's phone and password. requesting
 * and dialogShowing guard the two actions separately, and each action has its own loading dialog.
 * On success the auth result is saved and handed to the container's RegisterListener.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.DownSmsRegister;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * Page 4: the SMS code sent for a mobile registration. Commit makes the account with the code
 * through the register object of the previous page; resend asks for a new code.
 */
public class RegisterDownSmsCaptchaView extends LinearLayout implements View.OnClickListener {
    Context context;
    EditText captchaEdit;
    /** The password typed on the previous page. */
    EditText passwordEdit;
    Button deleteButton;
    private Button sendButton;
    /**
     * Makes commitCaptcha return early while it is true; within this class it is only ever set to
     * true.
     */
    boolean requesting;
    /**
     * Makes resend return early while it is true; within this class it is only ever set to true.
     */
    boolean dialogShowing;
    private ViewContainer container;
    private LoadingDialog registerDialog;
    private LoadingDialog resendDialog;
    private Dialog errorDialog;

    public RegisterDownSmsCaptchaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        captchaEdit = (EditText) findViewById(R.id.register_down_sms_captcha_text);
        deleteButton = (Button) findViewById(R.id.register_down_sms_captcha_delete);
        sendButton = (Button) findViewById(R.id.register_down_sms_captcha_send_click);
        captchaEdit.addTextChangedListener(new DownSmsCaptchaTextWatcher(this));
        captchaEdit.setOnKeyListener(new DownSmsCaptchaKeyListener(this));
        captchaEdit.setOnTouchListener(new DownSmsCaptchaTouchListener(this));
        deleteButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        findViewById(R.id.register_down_sms_captcha_commit).setOnClickListener(this);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
    }

    /**
     * Looked up by id from the root view on every call and not cached, so it works only while both
     * pages are in the same view tree.
     */
    private RegisterDownSmsView smsView() {
        return (RegisterDownSmsView) getRootView().findViewById(R.id.register_down_sms_view);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.register_down_sms_captcha_delete) {
            captchaEdit.setText(null);
        } else if (id == R.id.register_down_sms_captcha_send_click) {
            resend();
        } else if (id == R.id.register_down_sms_captcha_commit) {
            commitCaptcha();
        }
    }

    final void commitCaptcha() {
        AccountUiUtils.hideSoftInput(context, captchaEdit);
        if (requesting) {
            return;
        }
        String code = captchaEdit.getText().toString();
        DownSmsRegister register = smsView().getDownSmsRegister();
        // A null register or a rejected code returns before the flag is set, so nothing is left
        // locked.
        if (register == null || !AccountUiUtils.checkSmsCode(context, code)) {
            return;
        }
        // Assigned only once a commit really starts.
        passwordEdit = (EditText) smsView().findViewById(R.id.register_down_sms_password_text);
        requesting = true;
        registerDialog = AccountUiUtils.showLoadingDialog(context, 2);
        registerDialog.setProgressListener(new DownSmsCaptchaCloseListener(this));
        // The callback is set right before commit because resend installs a different callback on
        // the same object; the answer goes to whichever callback was set last.
        register.setCallback(new DownSmsCaptchaAuthListener(this));
        register.commit(code);
    }

    private void resend() {
        DownSmsRegister register = smsView().getDownSmsRegister();
        // Checked before any dialog opens, so a tap during a running resend does nothing.
        if (dialogShowing || register == null) {
            return;
        }
        dialogShowing = true;
        resendDialog = AccountUiUtils.showLoadingDialog(context, 4);
        resendDialog.setProgressListener(new DownSmsCaptchaDismissListener(this));
        register.setCallback(new DownSmsCaptchaAuthCallback(this));
        // The phone and password are read from the previous page at the moment of the tap.
        register.register(smsView().getPhone(),
                ((EditText) smsView().findViewById(R.id.register_down_sms_password_text)).getText().toString(), true);
        AccountUiUtils.prepareCaptchaButton(context, sendButton);
    }

    final void onRegisterSuccess(com.qihoo360.accounts.api.auth.model.AuthResult result) {
        // The register dialog is closed before the result is saved and the host is told, so it is
        // gone by the time the host reacts.
        closeRegisterDialog();
        AccountUiUtils.saveAuthResult(container, context, result);
        container.getRegisterListener().onRegisterSuccess(result);
    }

    final void dismissDialog() {
        AccountUiUtils.dismissDialog(resendDialog);
    }

    final void closeRegisterDialog() {
        AccountUiUtils.dismissDialog(registerDialog);
    }

    final void showVerifyError(int type, int code, String msg) {
        AccountUiUtils.showErrorToast(context, 4, type, code, msg);
    }

    final void showRegisterError(int type, int code, String msg) {
        // Same toast as showVerifyError; a register error also moves the focus back to the code
        // field so the user can retype it.
        AccountUiUtils.showErrorToast(context, 4, type, code, msg);
        AccountUiUtils.focusView(captchaEdit);
    }

    public final void dismissDialogs() {
        // Closes both loading dialogs and the error dialog, whichever of them exist.
        closeRegisterDialog();
        dismissDialog();
        AccountUiUtils.dismissDialog(errorDialog);
    }
}
