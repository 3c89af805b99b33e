/*
 * Checks the new password locally, then sends it as one AuthClient request together with the phone
 * held by the earlier find-password page and the code typed on the captcha page. The saving flag
 * and a loading dialog cover the request, and both callbacks clear the flag and close the dialog.
 * On success the container is switched to the login page and that page is given the password and
 * told to log in. On error a toast is shown and the user stays here.
 */
package com.qihoo360.accounts.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 8, last step of finding a password by mobile: the new password is saved with the number and
 * the SMS code of the two pages before (CommonAccount.findAccountPwd), then the login page signs in
 * with it.
 */
public class FindPwdByMobileSavePwdView extends LinearLayout implements View.OnClickListener {
    Context context;
    EditText passwordEdit;
    /**
     * True from the moment the request is sent until a callback runs; while it is set,
     * savePassword returns early, so a repeated tap or key press sends nothing.
     */
    boolean saving;
    private ViewContainer container;
    private LoadingDialog progress;

    public FindPwdByMobileSavePwdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        passwordEdit = (EditText) findViewById(R.id.findpwd_by_mobile_savePwd_passwd_input);
        passwordEdit.setOnKeyListener(new FindPwdSavePwdKeyListener(this));
        findViewById(R.id.findpwd_by_mobile_savePwd_click).setOnClickListener(this);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.findpwd_by_mobile_savePwd_click) {
            savePassword();
        }
    }

    final void savePassword() {
        // The keyboard is hidden first, even when one of the checks below ends the call.
        AccountUiUtils.hideSoftInput(context, passwordEdit);
        if (saving) {
            return;
        }
        final String password = passwordEdit.getText().toString();
        // A rejected password returns before the flag is set, so the user can correct it and try
        // again at once.
        if (!AccountUiUtils.checkPassword(context, password)) {
            return;
        }
        // The cast needs the container's find-password view to be a FindPwdByMobileView; the phone
        // is taken from that page instance.
        final String phone = ((FindPwdByMobileView) container.getFindPwdByMobileView()).getPhone();
        // The code is read from the captcha page's field at the moment of saving, so it is
        // whatever that field holds now.
        String code = ((EditText) container.getFindPwdCaptchaView()
                .findViewById(R.id.findpwd_by_mobile_captcha_text)).getText().toString();
        // Set only after every check has passed, so a failed check never leaves the page locked.
        saving = true;
        progress = AccountUiUtils.showLoadingDialog(context, 3);
        progress.setProgressListener(new FindPwdSavePwdDismissListener(this));
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("smscode", code));
        params.add(new BasicNameValuePair("newpwd", password));
        // The client gets the application context rather than this view's context.
        new AuthClient(context.getApplicationContext(), container.getClientAuthKey(), container.getLooper(),
                new AuthMobileCallback() {
                    public void onSuccess(UserDetailResult result) {
                        // phone and password are final locals captured when the request was built,
                        // so the login below uses exactly the values that were sent, even if the
                        // field changed in the meantime.
                        saving = false;
                        dismissProgress();
                        // The account is stored and the login page brought forward before its
                        // password is set and login() is called, so the sign-in runs on the page
                        // that is now showing.
                        container.setAccount(phone);
                        container.showView(0);
                        LoginView login = (LoginView) container.getLoginView();
                        login.setPsw(password);
                        login.login();
                    }

                    public void onError(int type, int code, String msg, UserDetailResult result) {
                        saving = false;
                        dismissProgress();
                        AccountUiUtils.showErrorToast(context, 3, type, code, msg);
                    }
                }).request("CommonAccount.findAccountPwd", params, null, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
    }

    /**
     * progress is null until the first save starts; this is called from both callbacks and is
     * public so the host can close the dialog as well.
     */
    public final void dismissProgress() {
        AccountUiUtils.dismissDialog(progress);
    }
}
