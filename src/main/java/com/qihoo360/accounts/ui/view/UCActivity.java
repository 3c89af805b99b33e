package com.qihoo360.accounts.ui.view;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.a.AddAccountActivity;

/**
 * The app's login screen: a finished login or registration becomes the process-wide session
 * (UserLoginManager), which closes the screen once it is stored.
 */
public class UCActivity extends AddAccountActivity {

    @Override
    public void onLoginComplete(AuthResult result) {
        // Login and registration end the same way. The screen closes later in onLoginStateChanged,
        // once the session is stored.
        UserLoginManager.getInstance().loginWithTokenInfo(result, this);
    }

    @Override
    public void onRegisterComplete(AuthResult result) {
        UserLoginManager.getInstance().loginWithTokenInfo(result, this);
    }

    @Override
    public void onRegisterError(int errorType, int errorCode, String errorMessage) {
    }

    /** The server asks for an image captcha: show one on the login page, and the error too. */
    @Override
    public boolean handleAuthErrorDefault(int errCode, int subError, String errString) {
        // True is always returned, so the error is shown whether or not a captcha was loaded.
        if (subError == Login.ERRNO_NEED_CAPTCHA) {
            LoginView login = (LoginView) findViewById(R.id.qihoo_accounts_login).findViewById(R.id.login_view);
            login.loadCaptcha();
        }
        return true;
    }

    @Override
    public void onLoginStateChanged(boolean isLogged, Object arg) {
        // The isFinishing check keeps a second state change from finishing the screen again.
        if (isLogged && !isFinishing()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so later session changes no longer reach this finished
        // screen.
        UserLoginManager.getInstance().removeListener(this);
        super.onDestroy();
    }
}
