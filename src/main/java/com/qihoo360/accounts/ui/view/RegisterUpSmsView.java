/*
 * Requires the license box to be checked, then starts an SmsRegister behind a loading dialog. The
 * JSON answer is mapped field by field into an AuthResult and passed to one shared
 * UpSmsAuthListener. A failure of the SMS route reaches that same listener as a server-type error.
 * registering keeps a second attempt from starting.
 */
package com.qihoo360.accounts.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.callback.UpSmsRegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.login.SmsRegister;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

import org.json.JSONObject;

/**
 * Page 2 (with a chosen SIM): registration by an SMS this phone sends (SmsRegister); the server
 * answers with the new account.
 */
public class RegisterUpSmsView extends LinearLayout implements View.OnClickListener {
    Context context;
    EditText codeEdit;
    /**
     * Set when an attempt starts; within this class it is never set back to false.
     */
    boolean registering;
    private CheckBox licenseBox;
    private ViewContainer container;
    private LoadingDialog progressDialog;
    /**
     * A single callback for the life of the view; both SmsRegister outcomes in register() go
     * through it.
     */
    private final UpSmsRegisterCallback callback = new UpSmsAuthListener(this);

    public RegisterUpSmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        codeEdit = (EditText) findViewById(R.id.register_up_sms_password_text);
        codeEdit.setOnKeyListener(new UpSmsKeyListener(this));
        codeEdit.setOnTouchListener(new UpSmsTouchListener(this));
        licenseBox = (CheckBox) findViewById(R.id.register_up_sms_auto_read_lisence);
        findViewById(R.id.register_up_sms_click).setOnClickListener(this);
        findViewById(R.id.register_up_sms_license).setOnClickListener(this);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.register_up_sms_click) {
            register();
        } else if (v.getId() == R.id.register_up_sms_license) {
            AccountUiUtils.showLicense(context);
        }
    }

    final void register() {
        // The license is checked before the registering flag, so an unchecked box shows its error
        // even while an attempt is running.
        if (!licenseBox.isChecked()) {
            AccountUiUtils.showErrorToast(context, 2, CoreConstant.ERROR_TYPE_LOCAL, 201010, "");
            return;
        }
        if (registering) {
            return;
        }
        registering = true;
        progressDialog = AccountUiUtils.showLoadingDialog(context, 2);
        progressDialog.setProgressListener(new UpSmsDismissListener(this));
        new SmsRegister(context.getApplicationContext(), new SmsRegister.Callback() {
            public void onSuccess(JSONObject json) {
                // The code takes the first two entries of parseToken's result as q and t, so it
                // needs an array of at least two.
                String[] qt = UserLoginManager.getInstance().getAccountManager().parseToken(json.optString("qt"));
                AuthResult r = new AuthResult();
                // optString and optBoolean give an empty string or false for a missing key, so an
                // absent field never throws.
                r.account = json.optString("account");
                r.qid = json.optString("qid");
                r.q = qt[0];
                r.t = qt[1];
                r.username = json.optString("username");
                r.loginEmail = json.optString("loginemail");
                r.nickName = json.optString("nickname");
                r.avatarUrl = json.optString("head_pic");
                r.isDefaultAvatar = json.optBoolean("isDefaultAvatar");
                r.phone = json.optString("mobile");
                callback.onSuccess(r);
            }

            public void onFail() {
                // The failure carries no detail: server error type, code 0, a null argument and an
                // empty string.
                callback.onError(CoreConstant.ERROR_TYPE_SERVER, 0, null, "");
            }
        }).start();
    }

    final void onRegisterSuccess(AuthResult result) {
        // The dialog is closed first, then the result is saved through the container, and only
        // then is the host's listener told.
        dismissProgressDialog();
        AccountUiUtils.saveAuthResult(container, context, result);
        container.getRegisterListener().onRegisterSuccess(result);
    }

    final void dismissProgressDialog() {
        AccountUiUtils.dismissDialog(progressDialog);
    }

    final void handleRegisterError(int type, int code, String url, String msg) {
        AccountUiUtils.showErrorToast(context, 2, type, code, msg);
    }

    public final void dismissDialogs() {
        dismissProgressDialog();
    }
}
