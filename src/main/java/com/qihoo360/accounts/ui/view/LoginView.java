/*
 * Password step of login: the account comes from the container, and the user types a password and,
 * once a captcha has been loaded, the captcha text. login checks these inputs, shows a loading
 * dialog and runs Login with loginCallback. Success saves the result and tells the container's
 * listener. An error focuses the password field and may show a toast with the attempts left. A
 * login that needs email activation moves to view 5. A tap on the captcha image runs
 * CaptchaFetcher, and a loaded captcha makes the captcha field required for later logins.
 * Forgot-password goes either to AccountUiUtils.startFindPassword or to the phone recovery page,
 * view 6.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.utils.AppContext;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.CaptchaFetcher;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.callback.CaptchaCallback;
import com.qihoo360.accounts.api.auth.callback.LoginCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.api.auth.model.CaptchaData;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

import org.json.JSONObject;

public class LoginView extends LinearLayout implements View.OnClickListener {
    Context context;
    EditText passwordEdit;
    Button deletePasswordButton;
    private Button showPasswordButton;
    private View captchaLayout;
    EditText captchaEdit;
    Button deleteCaptchaButton;
    private ImageView captchaImage;
    /**
     * Static, so the show or hide choice is shared by every LoginView in the process and applied
     * to each new one by initViews.
     */
    private static boolean showPassword = false;

    ViewContainer container;
    private TextView welcomeText;
    private TextView titleText;
    /**
     * Set just before Login starts. Cleared by every loginCallback branch and by a dialog cancel.
     */
    boolean loggingIn;
    public LoadingDialog progress;

    /**
     * Closed by dismissDialogs and by listeners made in createClickListener.
     */
    Dialog dialog;
    /**
     * Stops a second captcha fetch while one is pending. The success callback also checks it
     * before applying an image.
     */
    boolean loadingCaptcha;
    /**
     * Null until a captcha loads. Once set, login demands and sends a captcha.
     */
    CaptchaData captchaInfo;
    /**
     * Cancelling the dialog only clears loggingIn, which allows another login attempt.
     */
    private final LoadingDialog.ProgressListener progressListener = new LoadingDialog.ProgressListener() {
        public void onCancel() {
            loggingIn = false;
        }

        public void onDialogClosed(Dialog dialog) {
        }
    };

    /**
     * Attached to both the password and captcha fields. Enter on key down starts login.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    login();
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Every branch clears loggingIn and closes the dialogs. On success, the result is handled
     * before the dialogs close.
     */
    private final LoginCallback loginCallback = new LoginCallback() {
        public void onSuccess(AuthResult authResult) {
            loggingIn = false;
            handleLoginSuccess(authResult);

            dismissDialogs();
        }

        public void onError(int errorType, int errno, String errmsg, JSONObject extra) {
            loggingIn = false;

            AccountUiUtils.focusView(passwordEdit);

            dismissDialogs();

            showLoginError(errorType, errno, errmsg, extra);
        }

        public void onNeedEmailActive() {
            loggingIn = false;
            AccountUiUtils.focusView(passwordEdit);

            dismissDialogs();

            showEmailActive();
        }
    };

    /**
     * A result that arrives after loadingCaptcha was cleared is ignored. An error always clears
     * the flag.
     */
    private final CaptchaCallback captchaCallback = new CaptchaCallback() {
        public void onSuccess(CaptchaData captchaData) {
            if (loadingCaptcha) {
                loadingCaptcha = false;
                showCaptcha(captchaData);
            }
        }

        public void onError(int errno) {
            loadingCaptcha = false;
            showCaptchaError(errno);
        }
    };

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setContainer(ViewContainer viewContainer) {
        container = viewContainer;
    }

    public String getPsw() {
        return this.passwordEdit.getText().toString();
    }

    public void setPsw(String password) {
        this.passwordEdit.setText(password);
    }

    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.login_click) {
            // Records an analytics event with the app context before logging in.
            com.umeng.analytics.MobclickAgent.onEvent(AppContext.getAppContext(), "login_loginnow");
            login();
        } else if (id == R.id.login_delete_password) {
            this.passwordEdit.setText(null);
            AccountUiUtils.focusView(this.passwordEdit);
            AccountUiUtils.showSoftInput(this.context, this.passwordEdit);
        } else if (id == R.id.login_show_password) {
            // Flips the shared flag and reapplies the transformation. The cursor then goes to the
            // end, for example to 8 for an 8-character password.
            showPassword = !showPassword;
            updatePasswordVisibility();
            this.passwordEdit.setSelection(this.passwordEdit.getText().toString().length());
        } else if (id == R.id.login_delete_captcha_btn) {
            this.captchaEdit.setText(null);
        } else if (id == R.id.login_captcha_imageView) {
            loadCaptcha();
        } else if (id == R.id.login_forget_password) {
            com.umeng.analytics.MobclickAgent.onEvent(AppContext.getAppContext(), "login_forgetpass");
            String account = container.getAccount();
            if ((!TextUtils.isEmpty(account)) && (!AccountUiUtils.isPhone(this.context, account.trim()))) {
                AccountUiUtils.startFindPassword(this.context, account.trim());
            } else {
                ((FindPwdByMobileView) container.getFindPwdByMobileView()).setPhone(account.trim());

                container.showView(6);
            }
        }
    }

    /**
     * Builds a listener that closes dialog and then shows the view with the id it was given.
     */
    private View.OnClickListener createClickListener(final int resId) {
        return new View.OnClickListener() {
            public void onClick(View view) {
                AccountUiUtils.dismissDialog(dialog);
                container.showView(resId);
            }

        };
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        // context is set before initViews because the listeners registered there read it.
        this.context = getContext();

        initViews();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    private final void initViews() {
        this.welcomeText = ((TextView) findViewById(R.id.login_account_welcome));
        this.passwordEdit = ((EditText) findViewById(R.id.login_password));
        this.passwordEdit.setOnKeyListener(this.keyListener);
        findViewById(R.id.login_click).setOnClickListener(this);
        titleText = ((TextView) findViewById(R.id.qihoo_accounts_top_title));
        titleText.setText(R.string.qihoo_accounts_login_top_title_login);
        this.deletePasswordButton = ((Button) findViewById(R.id.login_delete_password));
        this.deletePasswordButton.setOnClickListener(this);
        this.showPasswordButton = ((Button) findViewById(R.id.login_show_password));
        this.showPasswordButton.setOnClickListener(this);

        this.captchaLayout = findViewById(R.id.login_captcha_layout);
        this.captchaEdit = ((EditText) findViewById(R.id.login_captcha_text));
        this.captchaEdit.setOnKeyListener(this.keyListener);
        this.deleteCaptchaButton = ((Button) findViewById(R.id.login_delete_captcha_btn));
        this.deleteCaptchaButton.setOnClickListener(this);
        this.captchaImage = ((ImageView) findViewById(R.id.login_captcha_imageView));
        this.captchaImage.setOnClickListener(this);

        findViewById(R.id.login_forget_password).setOnClickListener(this);

        // Applies the shared static flag so this view matches the last choice.
        updatePasswordVisibility();

        ((RelativeLayout) findViewById(R.id.qihoo_accounts_login_psw_layout)).setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AccountUiUtils.hideSoftInput(LoginView.this.context, LoginView.this.passwordEdit);
                }

                return true;
            }
        });
    }

    /**
     * With no container or an empty account, the welcome text is left as it was.
     */
    public void updateWelcomeText() {
        if ((this.container != null) && (!TextUtils.isEmpty(this.container.getAccount()))) {
            String welcome = String.format(this.context.getResources().getString(R.string.qihoo_accounts_login_text), new Object[]{this.container.getAccount()});
            welcomeText.setText(welcome);
        }
    }

    private void updatePasswordVisibility() {
        if (showPassword) {
            // HideReturnsTransformationMethod shows the password as plain text, and
            // PasswordTransformationMethod masks it.
            this.passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            this.showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            this.passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            this.showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    private void addPasswordWatcher() {
        this.passwordEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The delete button shows only while the password field holds text.
                LoginView.this.deletePasswordButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void addCaptchaWatcher() {
        this.captchaEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same visibility rule applies to the captcha field's delete button.
                LoginView.this.deleteCaptchaButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Marks the email-active view as reached from login and fills the address from the stored
     * register email. It also stores the typed password through AccountUiUtils before showing view
     * 5.
     */
    final void showEmailActive() {
        RegisterEmailActiveView emailActive = (RegisterEmailActiveView) container.getEmailActiveView();
        emailActive.setLoginNeedEmailActive(true);
        ((TextView) emailActive.findViewById(R.id.register_email_addr)).setText(AccountUiUtils.getRegisterEmail(this.context));
        AccountUiUtils.setRegisterPassword(this.context, this.passwordEdit.getText().toString());

        container.showView(5);
    }

    public final void login() {
        // The keyboard is hidden before the in-flight check, so a repeated tap still hides it.
        AccountUiUtils.hideSoftInput(this.context, this.passwordEdit);

        if (!loggingIn) {
            // container.getAccount() must be non-null here, since toString is called on it without
            // a check.
            String account = container.getAccount().toString();
            String password = this.passwordEdit.getText().toString();

            // If checkAccount fails, checkPassword is never called and nothing is sent.
            if ((AccountUiUtils.checkAccount(this.context, account)) && (AccountUiUtils.checkPassword(this.context, password))) {
                String captcha;
                // Trace: with no captcha loaded, captcha and captchaKey are both "". With a
                // captcha loaded and "ab12" typed, captchaKey is captchaInfo.captchaKey. With a
                // captcha loaded but the field empty, the key is "" and checkCaptcha decides.
                if (captchaInfo != null) {
                    captcha = this.captchaEdit.getText().toString();
                } else {
                    captcha = "";
                }
                String captchaKey = (captchaInfo != null) && (!TextUtils.isEmpty(captcha)) ? captchaInfo.captchaKey : "";

                if ((captchaInfo == null) || (AccountUiUtils.checkCaptcha(this.context, captcha))) {

                    this.loggingIn = true;

                    // The same value 1 is passed to showErrorToast for login errors.
                    this.progress = AccountUiUtils.showLoadingDialog(this.context, 1);
                    if (this.progress != null) {
                        this.progress.setProgressListener(this.progressListener);

                        // A new Login is built for each attempt, with the fixed arguments false
                        // and "s".
                        new Login(this.context.getApplicationContext(), container.getClientAuthKey(),
                                container.getLooper(), this.loginCallback).login(account, password, captchaKey, captcha, false, "s");
                    }
                }
            }
        }
    }

    /**
     * The result is saved before the listener hears of it.
     */
    private final void handleLoginSuccess(AuthResult authResult) {
        AccountUiUtils.saveAuthResult(container, context, authResult);
        container.getListener().onAuthSuccess(authResult);
    }

    final void showLoginError(int errorType, int errno, String errmsg, JSONObject extra) {
        // A toast is shown only when the listener's handleAuthError returns true.
        if (container.getListener().handleAuthError(errorType, errno, errmsg)) {
            // 5009: wrong password, the server reports the remaining attempts
            if (errno == 5009 && extra != null) {
                // restTimes stays -1 when the field is missing or cannot be parsed, and -1 skips
                // the custom message.
                int restTimes = -1;
                try {
                    restTimes = Integer.parseInt(extra.optString("restTimes", "-1"));
                } catch (Exception e) {
                }

                // For example, "3" gives the first string, then 3, then the last string, while "7"
                // keeps the server text.
                if ((restTimes <= 5) && (restTimes >= 0)) {
                    errmsg = context.getResources().getString(R.string.qihoo_accounts_login_pwd_error_first)
                            + restTimes
                            + context.getResources().getString(R.string.qihoo_accounts_login_pwd_error_last);
                }
            }

            AccountUiUtils.showErrorToast(this.context, 1, errorType, errno, errmsg);
        }
    }

    /**
     * Only one fetch runs at a time; a new CaptchaFetcher is built for each fetch.
     */
    final void loadCaptcha() {
        if (!loadingCaptcha) {
            loadingCaptcha = true;
            CaptchaFetcher captcha = new CaptchaFetcher(context.getApplicationContext(),
                    container.getClientAuthKey(), container.getLooper(), captchaCallback);
            captcha.fetch();
        }
    }

    private final void showCaptcha(CaptchaData captchaData) {
        // captchaInfo is set and the layout shown before decoding, so a failed decode still makes
        // the captcha required.
        captchaInfo = captchaData;

        this.captchaLayout.setVisibility(View.VISIBLE);
        byte[] bytes = captchaData.imageData;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            // decodeByteArray returns null on undecodable bytes. The Throwable catch then absorbs
            // the failure from setDensity and leaves the old image in place.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // Tagging the bitmap with density 240 sets how it is scaled against the display
            // density.
            bitmap.setDensity(240);
            this.captchaImage.setImageBitmap(bitmap);
            this.captchaImage.setAdjustViewBounds(true);
            // Bounded by the show-password button's current size, which is 0 before that button
            // has been laid out.
            this.captchaImage.setMaxHeight(this.showPasswordButton.getHeight());
            this.captchaImage.setMaxWidth(this.showPasswordButton.getWidth());
            this.captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
        }
    }

    final void showCaptchaError(int errno) {
        // The toast uses fixed codes whatever errno the fetch reported.
        AccountUiUtils.showErrorToast(this.context, 1, 10002, 201011, "");
    }

    /**
     * Closes the loading dialog and dialog together; both callbacks with a result use it.
     */
    public final void dismissDialogs() {
        AccountUiUtils.dismissDialog(this.progress);
        AccountUiUtils.dismissDialog(this.dialog);
    }

    public final void showProgress() {
        AccountUiUtils.showLoading(this.context, this.progress);
    }

    /**
     * Shows dialog through AccountUiUtils.
     */
    public final void showDialog() {
        AccountUiUtils.showDialog(this.context, this.dialog);
    }
}
