/*
 * Runs the e-mail registration form, with account, password, an optional image captcha and a
 * license checkbox. After inflation the widgets, key and touch listeners and text watchers are
 * wired up. On the first layout pass a captcha is fetched unless the container disables captchas.
 * register() checks the license, e-mail, password and captcha in that order before starting an
 * EmailRegister request. Results come back through listener objects built with this view, which
 * reach it through package-private methods such as showCaptcha, handleRegisterResult,
 * handleRegisterError and updateEmailInfo. The registering and captchaRequested flags stop
 * duplicate requests. The address and password are stored through AccountUiUtils for the
 * activation step and cleared again by dismissDialogs.
 */
package com.qihoo360.accounts.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.CaptchaFetcher;
import com.qihoo360.accounts.api.auth.EmailRegister;
import com.qihoo360.accounts.api.auth.callback.CaptchaCallback;
import com.qihoo360.accounts.api.auth.callback.RegisterCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.api.auth.model.CaptchaData;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;

/**
 * 邮箱注册，显示验证码。
 */
public class RegisterEmailView extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    Context context;

    /**
     * Starts true, so registration is allowed until the checkbox reports unchecked.
     */
    private boolean licenseAccepted = true;; // 是否同意注册条款

    private ViewContainer container; // 视图容器

    QAccountEditText accountEdit; // 注册帐号编辑框
    
    EditText passwordEdit; // 密码编辑框

    Button deletePasswordButton; // 删除密码按钮

    private Button showPasswordButton; // 显示密码按钮
    /**
     * Static, so the show or hide choice is shared by every instance of this view.
     */
    private static Boolean passwordShown = false;

    private CheckBox autoReadCheckBox; // 阅读注册条款的checkbox

    /**
     * Once true, requestCaptcha returns immediately, so tapping the image sends no new fetch while
     * it stays set.
     */
    boolean captchaRequested; // 已请求验证码
    /**
     * Null until showCaptcha runs. register() asks for captcha text only when this is set.
     */
    private CaptchaData captchaData; // 验证码数据
    EditText captchaEdit; // 验证码编辑框
    Button deleteCaptchaButton; // 删除验证码按钮
    /**
     * Made visible by showCaptcha.
     */
    private View captchaLayout;
    private ImageView captchaImage; // 验证码图片
    private TextView phoneButton; // 跳转到手机注册

    // 帐号框按键监听
    private final OnKeyListener passwordKeyListener = new EmailKeyListener(this);
    // 密码框和验证码框按键监听
    private final OnKeyListener captchaKeyListener = new EmailEnterKeyListener(this);

    // 进度条和错误提示对话框
    private LoadingDialog progressDialog;
    private Dialog errorDialog;

    boolean registering; // 开始注册
    // 注册回调
    private final RegisterCallback registerCallback = new EmailAuthListener(this);

    /**
     * Passed to every CaptchaFetcher this view creates.
     */
    private final CaptchaCallback captchaCallback = new EmailCallbackListener(this);

    /**
     * Set as the account field's selection callback in initViews.
     */
    private final QAccountEditText.SelectListener accountEditListener = new EmailClearListener(this);
    private final LoadingDialog.ProgressListener dialogListener = new EmailDismissListener(this);

    /**
     * onLayout runs many times, and this flag limits the automatic captcha request to the first
     * pass.
     */
    private boolean layoutDone = false;

    public RegisterEmailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setContainer(ViewContainer container) {
        this.container = container;
        // accountEdit is looked up during inflation, so this must be called after onFinishInflate.
        accountEdit.setText(this.container.getAccount());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both watchers are attached after initViews because they need the fields it looks up.
        initViews();
        addPasswordWatcher();
        addCaptchaWatcher();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!layoutDone) {
            // The container is read on the first layout, so it must already be set by then.
            if (!container.isCaptchaDisabled()) {
                // 图形验证码
                requestCaptcha();
            }
            layoutDone = true;
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();

        if (vId == R.id.register_email_click) { // 注册
            register();
        } else if (vId == R.id.register_email_show_password) { // 显示密码
            // Flips the shared flag and reapplies the transformation before the cursor is moved to
            // the end.
            passwordShown = !passwordShown;
            updatePasswordVisibility();
            // 改变输入光标显示位置
            passwordEdit.setSelection(passwordEdit.getText().toString().length());
        } else if (vId == R.id.register_email_delete_password) { // 删除密码
            passwordEdit.setText(null);
            AccountUiUtils.focusView(passwordEdit);
            AccountUiUtils.showSoftInput(context, passwordEdit);
        } else if (vId == R.id.register_email_delete_captcha_btn) { // 删除验证码
            // Clears only the captcha text and leaves focus and the keyboard as they are.
            captchaEdit.setText(null);
        } else if (vId == R.id.register_email_captcha_imageView) { // 刷新验证码图片
            requestCaptcha();
        } else if (vId == R.id.register_email_license) { // 注册条款
            AccountUiUtils.showLicense(context);
        } else if (vId == R.id.register_phone_button) {// 跳到手机注册界面
            // Switches the container to view 3.
            container.showView(3);
        } else if (vId == R.id.add_accounts_dialog_error_title_icon) { // 关闭错误对话框
            dismissErrorDialog();
        } else if (vId == R.id.add_accounts_dialog_error_cancel_btn) { // 取消注册
            dismissErrorDialog();
        } else if (vId == R.id.add_accounts_dialog_error_ok_btn) { // 直接登录
            dismissErrorDialog();
            container.showView(0);
            
            // The account is trimmed before it is given to the container, while the password is
            // passed as typed.
            container.setAccount(accountEdit.getText().toString().trim());
            ((LoginView) container.getLoginView()).setPsw(passwordEdit.getText().toString());
            ((LoginView) container.getLoginView()).login();
        }
    }

    private void initViews() {
        context = getContext();

        passwordEdit = (EditText) findViewById(R.id.register_email_password);
        // The password field gets the same key listener as the captcha field.
        passwordEdit.setOnKeyListener(captchaKeyListener);

        findViewById(R.id.register_email_click).setOnClickListener(this);

        phoneButton = (TextView) findViewById(R.id.register_phone_button);
        phoneButton.setOnClickListener(this);

        // 显示密码
        showPasswordButton = (Button) findViewById(R.id.register_email_show_password);
        showPasswordButton.setOnClickListener(this);

        // 删除密码
        deletePasswordButton = (Button) findViewById(R.id.register_email_delete_password);
        deletePasswordButton.setOnClickListener(this);

        // 验证码
        captchaLayout = findViewById(R.id.register_email_captcha_layout);
        captchaEdit = (EditText) findViewById(R.id.register_email_captcha_text);
        captchaEdit.setOnKeyListener(captchaKeyListener);

        captchaImage = (ImageView) findViewById(R.id.register_email_captcha_imageView);
        captchaImage.setOnClickListener(this);
        // 删除验证码
        deleteCaptchaButton = (Button) findViewById(R.id.register_email_delete_captcha_btn);
        deleteCaptchaButton.setOnClickListener(this);

        // 注册条款
        findViewById(R.id.register_email_license).setOnClickListener(this);
        // 阅读注册条款
        autoReadCheckBox = (CheckBox) findViewById(R.id.register_email_auto_read_lisence);
        autoReadCheckBox.setOnCheckedChangeListener(this);

        // 切换密码显示
        updatePasswordVisibility();

        RelativeLayout accountLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_account_layout);
        accountEdit = (QAccountEditText) findViewById(R.id.register_qaet_account);
        // The listener named for the password is attached to the account row.
        accountLayout.setOnKeyListener(passwordKeyListener);
        // The pre-draw listener is given the account row itself.
        accountLayout.getViewTreeObserver().addOnPreDrawListener(new EmailPreDrawListener(this, accountLayout));
        accountEdit.setHintText(R.string.qihoo_accounts_register_email_account_hint);
        accountEdit.setTextColor(getResources().getColor(R.color.qihoo_accounts_black));
        accountEdit.setSelectedCallback(accountEditListener);

        RelativeLayout passwordLayout = (RelativeLayout) findViewById(R.id.qihoo_accounts_reg_email_psw_layout);
        accountLayout.setOnTouchListener(new EmailTouchListener(this));
        // The account row and the password row each get their own touch listener.
        passwordLayout.setOnTouchListener(new EmailFieldTouchListener(this));
    }

    /**
     * 处理注册条款
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.register_email_auto_read_lisence) {
            licenseAccepted = isChecked;
        }
    }

    /**
     * 切换密码可见性
     */
    private void updatePasswordVisibility() {
        // HideReturnsTransformationMethod shows the text plainly, while
        // PasswordTransformationMethod masks it. The button label names the opposite state.
        if (passwordShown) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_hide_password);
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            showPasswordButton.setText(R.string.qihoo_accounts_show_password);
        }
    }

    private void addPasswordWatcher() {
        passwordEdit.addTextChangedListener(new PasswordTextWatcher(this));
    }

    private void addCaptchaWatcher() {
        captchaEdit.addTextChangedListener(new CaptchaTextWatcher(this));
    }

    /**
     * 注册动作
     */
    final void register() {
        // 是否同意注册协议
        if (!licenseAccepted) {
            // The license is checked first, so the toast appears even while a request is running.
            AccountUiUtils.showErrorToast(context, 2, 10002, 201010, "");
            return;
        }

        AccountUiUtils.hideSoftInput(context, accountEdit);
        // Both keyboards are hidden before the registering check, so a tap during a request still
        // closes them.
        AccountUiUtils.hideSoftInput(context, passwordEdit);
        if (registering)
            return;

        // The account is not trimmed here, so surrounding spaces reach checkEmail and the request
        // as typed.
        String account = accountEdit.getText().toString();
        String passWord = passwordEdit.getText().toString();

        // 检查邮箱格式
        if (!AccountUiUtils.checkEmail(context, account)) {
            return;
        }

        // 检查是否符合密码要求
        if (!AccountUiUtils.checkPassword(context, passWord)) {
            return;
        }

        // With no captcha fetched, both stay "". With a captcha shown but the field empty, vCodeId
        // stays "" and checkCaptcha decides whether to stop. With text entered, the key from the
        // fetched captcha is sent with it.
        String captcha = "", vCodeId = "";
        if (captchaData != null) {
            captcha = captchaEdit.getText().toString();
        }
        if (captchaData != null && !TextUtils.isEmpty(captcha)) {
            vCodeId = captchaData.captchaKey;
        }
        // 最后验证验证码
        if (captchaData != null && !AccountUiUtils.checkCaptcha(context, captcha)) {
            return;
        }

        // The flag is set only after every check passes, so a rejected input can be retried.
        registering = true;
        progressDialog = AccountUiUtils.showLoadingDialog(context, 2);
        progressDialog.setProgressListener(dialogListener);

        // A new EmailRegister is built for each attempt, with its callback on the container's
        // looper.
        EmailRegister register = new EmailRegister(context.getApplicationContext(), container.getClientAuthKey(), container.getLooper(), registerCallback);
        if (container.isCaptchaDisabled()) {
            // When captchas are disabled, no fetch happens at layout, so both strings are ""
            // unless a captcha was fetched some other way.
            register.registerWithoutCaptcha(account, passWord, vCodeId, captcha);
        } else {
            register.register(account, passWord, vCodeId, captcha);
        }
    }

    final void updateEmailInfo() {
        ((TextView) container.getEmailActiveView().findViewById(R.id.register_email_addr)).setText(accountEdit.getText());

        // 保存注册邮箱和密码
        AccountUiUtils.setRegisterEmail(context, accountEdit.getText().toString());
        AccountUiUtils.setRegisterPassword(context, passwordEdit.getText().toString());

        container.showView(5);
    }

    final void handleRegisterError(AuthResult res) {
        // Saves the AuthResult through AccountUiUtils, then reports it to the register listener
        // through onRegisterSuccess.
        AccountUiUtils.saveAuthResult(container, context, res);
        container.getRegisterListener().onRegisterSuccess(res);
    }

    /**
     * 注册回调结果
     */
    final void handleRegisterResult(int type, int code, String desc) {
        // Code 1037 is rewritten to 201014 with the account text as its description and shown in a
        // dialog whose buttons come back to onClick. Every other code gets a toast, and the
        // listener always receives the possibly rewritten values.
        if (code == 1037) {
            // 用户名已存在
            code = 201014;
            desc = accountEdit.getText().toString();
            errorDialog = AccountUiUtils.showErrorDialog(context, this, 2, type, code, desc);
        } else {
            AccountUiUtils.showErrorToast(context, 2, type, code, desc);
        }
        container.getRegisterListener().onRegisterError(type, code, desc);
    }

    final void requestCaptcha() {
        if (captchaRequested) {
            return;
        }

        // The flag is set before the fetch starts, so taps during the request do not start another
        // one.
        captchaRequested = true;
        new CaptchaFetcher(context.getApplicationContext(), container.getClientAuthKey(), container.getLooper(), captchaCallback).fetch();
    }

    /**
     * 显示验证码
     */
    final void showCaptcha(CaptchaData cap) {
        // Stored and shown before decoding, so register() will require captcha text even if the
        // image fails to decode.
        captchaData = cap;
        captchaLayout.setVisibility(View.VISIBLE); // 允许显示验证码

        byte[] data = cap.imageData;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // inSampleSize 1 decodes at full resolution, and ARGB_8888 keeps full colour depth.
            options.inSampleSize = 1;
            // decodeByteArray returns null for bytes it cannot decode, and the call to setDensity
            // then throws. The catch absorbs that, as it does null data, leaving the old image in
            // a visible layout.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            // Marking the bitmap as high density makes it draw smaller on lower-density screens.
            bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);

            captchaImage.setImageBitmap(bitmap);
            captchaImage.setAdjustViewBounds(true);
            // The image is bounded by the show-password button's size; those sizes are 0 if that
            // button has not been laid out yet.
            captchaImage.setMaxHeight(showPasswordButton.getHeight());
            captchaImage.setMaxWidth(showPasswordButton.getWidth());
            captchaImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } catch (Throwable e) {
            // 可以继续进行，不影响
        }
    }

    final void showAccountNotice(int accountNoticeType) {
        // Shows a fixed toast of type 1, whatever value is passed in.
        AccountUiUtils.showErrorToast(context, 1, 10002, 201011, "");
    }

    /**
     * 关闭所有对话框
     */
    public final void dismissDialogs() {
        AccountUiUtils.dismissDialog(progressDialog);
        AccountUiUtils.dismissDialog(errorDialog);
        // 删除注册信息的缓存
        AccountUiUtils.setRegisterEmail(context, "");
        // Also clears the stored registration address and password by writing empty strings.
        AccountUiUtils.setRegisterPassword(context, "");
    }

    /**
     * 停止加载
     */
    public final void dismissProgressDialog() {
        AccountUiUtils.dismissDialog(progressDialog);
    }

    private final void dismissErrorDialog() {
        // Used by the three error-dialog buttons, and leaves the progress dialog open.
        AccountUiUtils.dismissDialog(errorDialog);
    }
}
