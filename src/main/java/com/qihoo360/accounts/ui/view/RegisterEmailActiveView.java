/*
 * Handles the e-mail activation step that follows an e-mail registration. submit() opens an
 * error-style dialog whose buttons come back to onClick, offering either to resend the activation
 * mail or to log in directly. The address and password are not passed in but read back from values
 * stored through AccountUiUtils, and the direct-login path clears both after handing them to the
 * login view. setContainer must be called before a dialog button is used or a mail is sent.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.QEmailActive;
import com.qihoo360.accounts.api.auth.callback.EmailActiveCallback;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * 邮箱激活.
 */
public class RegisterEmailActiveView extends LinearLayout implements View.OnClickListener {
    Context context;
    private ViewContainer container;

    private Button submitButton;

    /**
     * Static, so one setting is shared by every instance. In this class it is only read and
     * written through the getter and setter below.
     */
    private static boolean loginNeedEmailActive = false; // 是否要求在激活后才能登录，默认不需要
    

    /**
     * Filled by submit() from the stored registration address.
     */
    private String email; // 注册邮箱名

    // 进度条和错误提示对话框
    private LoadingDialog progressDialog;
    private Dialog errorDialog;

    /**
     * Set when an activation mail is requested, and it blocks further sends while it stays true.
     */
    boolean requesting; // 发送激活请求
    private final EmailActiveCallback activeCallback = new EmailActiveAuthListener(this);
    private final LoadingDialog.ProgressListener dialogListener = new EmailActiveDismissListener(this);

    public RegisterEmailActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
    }

    public final boolean isLoginNeedEmailActive() {
        return loginNeedEmailActive;
    }

    public final void setLoginNeedEmailActive(boolean isNeed) {
        loginNeedEmailActive = isNeed;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.register_email_submit) { // 提交
            submit();
        } else if (vId == R.id.add_accounts_dialog_error_title_icon) { // 关闭错误对话框
            dismissErrorDialog();
        } else if (vId == R.id.add_accounts_dialog_error_cancel_btn) { // 发送激活邮件
            dismissErrorDialog();
            // The dialog closes first, then a resend starts, which is itself skipped if a request
            // is already running.
            sendActivation();
        } else if (vId == R.id.add_accounts_dialog_error_ok_btn) { // 直接登录
            dismissErrorDialog();

            container.showView(0);
            // The stored address and password are handed to the container and login view before
            // they are cleared; the other order would pass empty strings.
            container.setAccount(AccountUiUtils.getRegisterEmail(context));
            ((LoginView) container.getLoginView()).setPsw(AccountUiUtils.getRegisterPassword(context));
            AccountUiUtils.setRegisterEmail(context, "");
            AccountUiUtils.setRegisterPassword(context, "");
            ((LoginView) container.getLoginView()).login();
        }
    }

    private void initViews() {
        context = getContext();

        submitButton = (Button) findViewById(R.id.register_email_submit);
        submitButton.setOnClickListener(this);
    }

    final void submit() {
        email = AccountUiUtils.getRegisterEmail(context);
        AccountUiUtils.setRegisterEmail(context, email);

        // This view is passed as the click listener, so the dialog's three buttons are handled by
        // onClick.
        errorDialog = AccountUiUtils.showErrorDialog(context, this, 6, 10002, 
                20108, "");
    }

    /**
     * 发送激活邮件
     */
    private final void sendActivation() {
        if (requesting)
            return;

        // The flag is set before the request is created, so a second tap during the call returns
        // at once.
        requesting = true;
        progressDialog = AccountUiUtils.showLoadingDialog(context, 5);
        progressDialog.setProgressListener(dialogListener);

        // A new QEmailActive is built for each send, with its callback tied to the container's
        // looper.
        QEmailActive qEmailActive = new QEmailActive(context.getApplicationContext(), container.getClientAuthKey(), container.getLooper(), activeCallback);

        qEmailActive.sendEmail(AccountUiUtils.getRegisterEmail(context), "");
    }

    private final void dismissErrorDialog() {
        AccountUiUtils.dismissDialog(errorDialog);
    }

    final void dismissProgressDialog() {
        AccountUiUtils.dismissDialog(progressDialog);
    }

    /**
     * Closes both dialogs, whether or not either one was ever created.
     */
    public final void dismissDialogs() {
        AccountUiUtils.dismissDialog(errorDialog);
        AccountUiUtils.dismissDialog(progressDialog);
    }

}
