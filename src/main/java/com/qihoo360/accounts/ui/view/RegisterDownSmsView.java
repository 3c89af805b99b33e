/*
 * Drives the phone-number registration step where the user chooses a password. After inflation,
 * initViews wires the password field, the show and delete buttons and the license checkbox.
 * register() then validates the phone and password and starts a DownSmsRegister request. The
 * container supplies the phone number, client auth key, sibling views and register listener, so
 * setContainer must run before register, updateWelcomeText or any dialog button. Results come back
 * through listener objects that are built with this view and reach it through the package-private
 * methods such as handleRegisterResult, handleRegisterError, showCaptchaView and
 * dismissProgressDialog. The registering flag stops a second request while it is set.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.utils.AppContext;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.base.utils.AccountUtils;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * 手机号注册，设置密码。
 */
public class RegisterDownSmsView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Cached from getContext() in initViews, so it stays null until inflation has finished.
     */
    Context context;

    private ViewContainer container; // 视图容器

    EditText passwordText; // 密码编辑框

    Button deletePasswordButton; // 删除密码按钮

    private Button showPasswordButton; // 显示密码按钮
    /**
     * Static, so the show or hide choice is shared by every instance of this view and carries over
     * when the screen is built again in the same process.
     */
    private static Boolean passwordShown = false;

    private CheckBox autoReadCheckBox; // 阅读注册条款的checkbox
    /**
     * Starts true, so registration is allowed until the checkbox reports unchecked through
     * onCheckedChanged.
     */
    private boolean licenseAccepted = true; // 是否同意注册条款

    /**
     * Replaced on every register() attempt that passes validation, and null before the first one.
     */
    private com.qihoo360.accounts.api.auth.DownSmsRegister downSmsRegister; // 当前注册类

    private TextView welcomeText; // 帐号注册欢迎语
    // 密码框按键监听
    private final View.OnKeyListener keyListener = new DownSmsKeyListener(this);
    // 进度条和错误提示对话框
    private LoadingDialog progressDialog;
    private Dialog errorDialog;

    /**
     * Set only after validation passes. While it is true, register() returns early, so repeated
     * taps send no duplicate request.
     */
    boolean registering; // 开始注册

    // 注册回调
    private final com.qihoo360.accounts.api.auth.callback.DownSmsRegisterCallback callback = new DownSmsAuthListener(this);

    /**
     * Attached to each new loading dialog in register().
     */
    private final LoadingDialog.ProgressListener dialogListener = new DownSmsDismissListener(this);

    public RegisterDownSmsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
        // Reads the container's account at once, so passing a null container throws here.
        if (AccountUtils.getAccountType(this.container.getAccount()) != 0) {
        }
    }

    public com.qihoo360.accounts.api.auth.DownSmsRegister getDownSmsRegister() {
        return downSmsRegister;
    }

    public String getPhone() {
        // Read from the container on each call rather than stored here, so it reflects whatever an
        // earlier step put there.
        return container.getPhone();
    }
    

    public String getPsw() {
        return passwordText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // initViews must run first because the watcher is attached to passwordText, which
        // initViews looks up.
        initViews();
        addPasswordWatcher();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.register_down_sms_reg) { // 注册
            com.umeng.analytics.MobclickAgent.onEvent(AppContext.getAppContext(), "login_registnow");
            register();
        } else if (vId == R.id.register_down_sms_delete_password) { // 删除密码
            // After clearing, focus and the keyboard are brought back so the user can retype
            // straight away.
            passwordText.setText(null);
            AccountUiUtils.focusView(passwordText);
            AccountUiUtils.showSoftInput(context, passwordText);
        } else if (vId == R.id.register_down_sms_show_password) { // 显示密码
            // Flips the shared flag and reapplies the transformation. The selection then moves to
            // the text length, for example 8 for an 8-character password, so the cursor ends up
            // after the last character.
            passwordShown = !passwordShown;
            updatePasswordVisibility();
            passwordText.setSelection(passwordText.getText().toString().length());
        } else if (vId == R.id.register_down_sms_license) { // 注册条款
            AccountUiUtils.showLicense(context);
        } else if (vId == R.id.add_accounts_dialog_error_title_icon) { // 关闭错误对话框
            dismissErrorDialog();
        } else if (vId == R.id.add_accounts_dialog_error_cancel_btn) { // 取消注册
            dismissErrorDialog();
        } else if (vId == R.id.add_accounts_dialog_error_ok_btn) { // 直接登录
            dismissErrorDialog();

            // Switches the container to view 0, hands the typed password to the login view, then
            // calls its login().
            container.showView(0);
            ((LoginView) container.getLoginView()).setPsw(passwordText.getText().toString());
            ((LoginView) container.getLoginView()).login();
        }
    }

    /**
     * Each findViewById result is used without a null check, so the inflated layout must contain
     * every one of these ids.
     */
    private void initViews() {
        context = getContext();

        welcomeText = (TextView) findViewById(R.id.login_account_welcom_regirst);

        passwordText = (EditText) findViewById(R.id.register_down_sms_password_text);
        passwordText.setOnKeyListener(keyListener);

        findViewById(R.id.register_down_sms_reg).setOnClickListener(this);

        // 注册条款
        findViewById(R.id.register_down_sms_license).setOnClickListener(this);

        // 显示密码
        showPasswordButton = (Button) findViewById(R.id.register_down_sms_show_password);
        showPasswordButton.setOnClickListener(this);

        // 删除密码
        deletePasswordButton = (Button) findViewById(R.id.register_down_sms_delete_password);
        deletePasswordButton.setOnClickListener(this);

        // 阅读注册条款
        autoReadCheckBox = (CheckBox) findViewById(R.id.register_down_sms_auto_read_lisence);
        autoReadCheckBox.setOnCheckedChangeListener(this);

        // 切换密码显示
        updatePasswordVisibility();
        RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_down_sms_psw_layout);
        // The touch listener is attached to the surrounding password row, not to the EditText
        // itself.
        passwordLayout.setOnTouchListener(new DownSmsTouchListener(this));
    }

    /**
     * 刷新页面欢迎语
     */
    public void updateWelcomeText() {
        // Does nothing until a container with a non-empty phone exists. Otherwise the phone number
        // fills the placeholder in the string resource.
        if (container != null && !TextUtils.isEmpty(container.getPhone())) {
            String mWelcomeString = String.format(context.getResources().getString(R.string.qihoo_accounts_regirst_text), container.getPhone());
            welcomeText.setText(mWelcomeString);
        }
    }

    /**
     * 处理注册条款
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.register_down_sms_auto_read_lisence) {
            // Only this checkbox id updates the flag. A change from any other button is ignored.
            licenseAccepted = isChecked;
        }
    }

    /**
     * 切换密码可见性
     */
    private void updatePasswordVisibility() {
        // HideReturnsTransformationMethod shows the text plainly, while
        // PasswordTransformationMethod masks it. The button label always names the opposite state.
        if (passwordShown) {
            passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    private void addPasswordWatcher() {
        passwordText.addTextChangedListener(new DownSmsTextWatcher(this));

    }

    /**
     * 注册动作
     */
    final void register() {
        // 是否同意注册协议
        if (!licenseAccepted) {
            // The license is checked before anything else, so an unchecked box gives a toast even
            // while a request is running.
            AccountUiUtils.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }

        // The keyboard is hidden before the registering check, so a tap during a request still
        // closes it.
        AccountUiUtils.hideSoftInput(context, passwordText);
        if (registering) {
            return;
        }

        String account = getPhone();
        String passWord = passwordText.getText().toString();

        // 检查手机号格式
        if (!AccountUiUtils.checkPhone(context, account)) {
            // Each check returns false to stop here, with the phone checked before the password.
            return;
        }

        if (!AccountUiUtils.checkPassword(context, passWord)) {
            return;
        }

        // The flag is set only after both checks pass, so a rejected input leaves the view free to
        // try again.
        registering = true;
        progressDialog = AccountUiUtils.showLoadingDialog(context, 2);
        progressDialog.setProgressListener(dialogListener);
        // A new request object is built for each attempt from the application context, the
        // container's auth key and the shared callback.
        downSmsRegister = new com.qihoo360.accounts.api.auth.DownSmsRegister(context.getApplicationContext(), container.getClientAuthKey(), callback);
        downSmsRegister.setCallback(callback);

        downSmsRegister.register(account, passWord, true);
       
    }

    final void handleRegisterError(AuthResult res) {
        // Saves the returned AuthResult through AccountUiUtils, then reports it to the container's
        // register listener through onRegisterSuccess.
        AccountUiUtils.saveAuthResult(container, context, res);
        container.getRegisterListener().onRegisterSuccess(res);
    }

    /**
     * 注册回调结果
     */
    final void handleRegisterResult(int type, int code, String desc) {
        // Code 1106 is rewritten to 201013 with the phone as its description and shown in a dialog
        // whose buttons arrive back in onClick, because this view is passed as the listener. For
        // example (type, 1106, "x") becomes (type, 201013, phone). Every other code gets a toast,
        // and the listener always receives the possibly rewritten values.
        if (code == 1106) {
            // 用户名已存在
            code = 201013;
            desc = getPhone();
            errorDialog = AccountUiUtils.showErrorDialog(context, this, 2, type, code, desc);
        } else {
            AccountUiUtils.showErrorToast(context, 2, type, code, desc);
        }
        container.getRegisterListener().onRegisterError(type, code, desc);
    }

    /**
     * 显示验证码界面
     */
    final void showCaptchaView() {
        // This local named container shadows the field, which is why the view switch below goes
        // through this.container.
        View container = this.container.getDownSmsCaptchaView();

        // 设置电话
        ((TextView) container.findViewById(R.id.register_down_sms_captcha_phone)).setText(getPhone());

        EditText stringText = (EditText) container.findViewById(R.id.register_down_sms_captcha_text);
        Button captchaButton = (Button) container.findViewById(R.id.register_down_sms_captcha_send_click);
        // The captcha input and button are prepared before the switch to view 4, so they are ready
        // when that view appears.
        AccountUiUtils.prepareCaptchaInput(context, stringText);
        AccountUiUtils.prepareCaptchaButton(context, captchaButton);
        this.container.showView(4);
    }

    /**
     * 关闭所有对话框
     */
    public final void dismissDialogs() {
        // dismissDialog is used on both dialogs; either one may still be
        // null if no request or error has happened yet.
        AccountUiUtils.dismissDialog(progressDialog);
        // Both dialogs go through the same helper, including the one that was never created.
        AccountUiUtils.dismissDialog(errorDialog);
    }

    /**
     * 停止加载
     */
    public final void dismissProgressDialog() {
        AccountUiUtils.dismissDialog(progressDialog);
    }

    /**
     * Used by all three error-dialog buttons; it leaves the progress dialog open.
     */
    private final void dismissErrorDialog() {
        AccountUiUtils.dismissDialog(errorDialog);
    }

}
