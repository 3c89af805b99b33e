/*
 * When one-key login is tapped, starts an SmsRegister behind a loading dialog and hands its answer
 * to UplineSmsRegisterListener. The activity offers package-level helpers to close that dialog,
 * show a toast, or move on to the full login page.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.SmsRegister;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * One-key login (qihoo_accounts_login_upline_sms): this phone sends an SMS to the service number
 * and is signed in, or registered, by its number. Other ways lead to the login screen.
 */
public class UplineLoginActivity extends Activity implements View.OnClickListener {
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_accounts_login_upline_sms);
        findViewById(R.id.one_key_login).setOnClickListener(this);
        findViewById(R.id.login_other_bt).setOnClickListener(this);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.one_key_login) {
            progressDialog = AccountUiUtils.showLoadingDialog(this, 1);
            new SmsRegister(getApplicationContext(), new UplineSmsRegisterListener(this)).start();
        } else {
            showOtherWay();
        }
    }

    final void dismissProgressDialog() {
        AccountUiUtils.dismissDialog(progressDialog);
    }

    final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    final void showOtherWay() {
        UserLoginManager.getInstance().openLoginPage(this);
        // finish() after opening the login page, so Back does not return to this screen.
        finish();
    }
}
