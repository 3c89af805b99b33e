/*
 * Runs the whole add-account flow in one activity: a username-only entry page, login, several
 * registration pages and a three-step mobile password recovery. All of these live in one layout
 * and are switched by visibility. onCreate inflates the layout and reads options from a subclass
 * bundle or the intent. It then wires every sub-view to one shared ViewContainer and asks it for
 * page 10. showPage hides every layout and shows the ones chosen by a numeric id, while handleBack
 * reads which layouts are visible to decide where back leads; login and registration results reach
 * the abstract onLoginComplete and onRegisterComplete through the listener methods.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.qihoo.utils.AppContext;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.base.exception.MultimSimSupportLibNotInstalledException;
import com.qihoo360.accounts.base.storage.LocalAccountStorage;
import com.qihoo360.accounts.base.utils.MultiSimUtil;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;
import com.qihoo360.accounts.ui.view.FindPwdByMobileCaptchaView;
import com.qihoo360.accounts.ui.view.FindPwdByMobileSavePwdView;
import com.qihoo360.accounts.ui.view.FindPwdByMobileView;
import com.qihoo360.accounts.ui.view.LoadingDialog;
import com.qihoo360.accounts.ui.view.LoginView;
import com.qihoo360.accounts.ui.view.PreLoginView;
import com.qihoo360.accounts.ui.view.RegisterDownSmsCaptchaView;
import com.qihoo360.accounts.ui.view.RegisterDownSmsView;
import com.qihoo360.accounts.ui.view.RegisterEmailActiveView;
import com.qihoo360.accounts.ui.view.RegisterEmailView;
import com.qihoo360.accounts.ui.view.RegisterUpSmsView;
import com.qihoo360.accounts.ui.view.AuthListener;
import com.qihoo360.accounts.ui.view.RegisterListener;
import com.qihoo360.accounts.ui.view.ViewContainer;
import com.umeng.analytics.MobclickAgent;

/**
 * 添加新帐号和登录的activity
 */
public abstract class AddAccountActivity extends Activity implements View.OnClickListener, AuthListener, RegisterListener,
        UserLoginManager.LoginStateListener {

    /**
     * Sub-views found in initViews; each gets the shared viewContainer, and onDestroy closes their
     * dialogs or progress indicators after checking each for null.
     */
    private PreLoginView preLoginView;
    private RegisterEmailView registerEmailView;
    RegisterEmailActiveView registerEmailActiveView;
    private RegisterUpSmsView registerUpSmsView;
    RegisterDownSmsView registerDownSmsView;
    RegisterDownSmsCaptchaView registerDownSmsCaptchaView;
    FindPwdByMobileView findPwdByMobileView;
    FindPwdByMobileCaptchaView findPwdByMobileCaptchaView;
    private FindPwdByMobileSavePwdView findPwdByMobileSavePwdView;
    private TextView titleView; // 手机找回密码View的标题

    private LoadingDialog loadingDialog;
    /**
     * Created in onCreate after the arguments are read, using a fixed preferences name.
     */
    LocalAccountStorage sdkModule;

    // 配置项
    private int addType, addMobileType, addEmailType, addEmail;
    String initUser, accountHint;
    /**
     * Built from the three client_auth_* strings in the arguments; any missing key gives a null
     * field.
     */
    AuthConfig authParams;

    // 界面
    private View loginLayout, loginUsernameLayout, registerEmailLayout, registerEmailActiveLayout;
    private View registerLayout, registerUpSmsLayout, registerDownSmsLayout, registerDownSmsCaptchaLayout;
    private View findPwdLayout, findPwdStep1Layout, findPwdStep2Layout, findPwdStep3Layout;
    LoginView loginView;

    /**
     * Cleared by readIntentArgs when the low byte of add_email is non-zero.
     */
    private boolean allowEmail = true;
    /**
     * Cleared by the same low-byte rule, applied to add_email_type.
     */
    boolean allowEmailType = true;
    /**
     * Set, together with multiSimAvailable, only when the low byte of add_mobile_type is non-zero;
     * multiSimAvailable gates the page-2 routes in showPage and handleBack.
     */
    boolean multiSimRequired = false;
    private boolean multiSimAvailable = false;

    /**
     * Created during field initialization with this activity and handed to every sub-view in
     * initViews, so page requests and checks such as canRegisterByUpSms go through one shared
     * object.
     */
    ViewContainer viewContainer = new AddAccountViewContainer(this);

    // 供视图容器切换界面
    static void openPage(AddAccountActivity activity, int id) {
        // Static entry point that forwards to the private showPage, so a caller holding the
        // activity can switch pages without showPage being exposed.
        activity.showPage(id);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView must run before initViews because every findViewById there needs the content
        // view it sets; readIntentArgs also runs before the views are wired, and it can throw
        // before any of them exist.
        setupView(savedInstanceState);
        readIntentArgs();

        sdkModule = new LocalAccountStorage();
        sdkModule.setPrefsName("qihoo360_accounts_ui");
        initViews();

        // 设置结果回调
        UserLoginManager.getInstance().addListener(this);
    }

    /**
     * Overridable so a subclass can supply another layout, which must still contain every id that
     * initViews looks up.
     */
    protected void setupView(Bundle savedInstanceState) {
        setContentView(R.layout.qihoo_accounts_add_account_activity);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The back key always goes to handleBack and is reported as not consumed by returning
        // false; all other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The back arrow and the title in each top bar both act as back, because initViews
        // registers this activity as the click listener for both.
        if (v.getId() == R.id.qihoo_accounts_top_back || v.getId() == R.id.qihoo_accounts_top_title) {
            handleBack();
        }
    }

    @Override
    public final void onAuthSuccess(AuthResult result){
        // Final, so subclasses receive a successful login only through onLoginComplete.
        onLoginComplete(result);
    }

    @Override
    public void onAuthError(int errCode, int subErrcode, String errMsg) {

    }

    @Override
    public final boolean handleAuthError(int errCode, int subErrcode, String errMsg){
        // Final; subclasses change error handling by overriding handleAuthErrorDefault instead.
        return AddAccountActivity.this.handleAuthErrorDefault(errCode, subErrcode, errMsg);
    }

    @Override
    public void onRegisterSuccess(AuthResult result) {
        onRegisterComplete(result);
    }

    private final void readIntentArgs() {
        // 读取传入的参数
        Bundle args = getExtraBundle();

        if ((args == null || args.isEmpty()) && getIntent() != null) {
            args = getIntent().getExtras();
        }
        if (args == null) {
            args = new Bundle();
        }

        // Subclasses may supply their own bundle; the intent extras are read only when that bundle
        // is null or empty. If both are null an empty bundle is used, so every key takes its
        // default.
        addType = args.getInt("add_type", 255);
        initUser = args.getString("init_user");
        addEmail = args.getInt("add_email", 65280);
        addEmailType = args.getInt("add_email_type", 65280);
        addMobileType = args.getInt("add_mobile_type", 65280);

        // Only the low byte of each option sets a flag: add_email 0x01 has a non-zero low byte and
        // disables email, while the default 65280 (0xFF00) gives 0 here and keeps email allowed.
        if ((addEmail & 0xff) != 0) {
            allowEmail = false;
        }

        if ((addEmailType & 0xff) != 0) {
            allowEmailType = false;
        }

        if ((addMobileType & 0xff) != 0) {
            // Asking for the mobile option without the multi-SIM support library aborts onCreate
            // with an exception instead of falling back.
            if (!MultiSimUtil.isSupportLibInstalled(this)) {
                throw new MultimSimSupportLibNotInstalledException();
            }
            multiSimAvailable = AccountUiUtils.isMultiSimAvailable(this);
            multiSimRequired = true;
        }

        String from = args.getString("client_auth_from");
        String signKey = args.getString("client_auth_sign_key");
        String cryptKey = args.getString("client_auth_crypt_key");
        authParams = new AuthConfig(from, signKey, cryptKey);
    }

    /**
     * Step layouts are looked up inside their parent, registerLayout or findPwdLayout, so showPage
     * has to make both parent and child visible for a step to appear.
     */
    private final void initViews() {
        // 加载布局
        loginUsernameLayout = findViewById(R.id.qihoo_accounts_login_only_username);
        loginLayout = findViewById(R.id.qihoo_accounts_login);
        registerLayout = findViewById(R.id.qihoo_accounts_register);
        findPwdLayout = findViewById(R.id.qihoo_accounts_findpwd_view);
        registerUpSmsLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_up_sms_layout);
        registerDownSmsLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_down_sms_layout);
        registerDownSmsCaptchaLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_down_sms_captcha_layout);
        registerEmailLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_email_layout);
        registerEmailActiveLayout = registerLayout.findViewById(R.id.qihoo_accounts_register_email_active_layout);
        findPwdStep1Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step1_layout);
        findPwdStep2Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step2_layout);
        findPwdStep3Layout = findPwdLayout.findViewById(R.id.qihoo_accounts_findpwd_step3_layout);

        // 设置各种界面，并且统一由某个ID来获取
        preLoginView = (PreLoginView) loginUsernameLayout.findViewById(R.id.login_view);
        preLoginView.setContainer(viewContainer); //设置结果回调
        loginView = (LoginView) loginLayout.findViewById(R.id.login_view);
        loginView.setContainer(viewContainer);
        registerDownSmsView = (RegisterDownSmsView) registerDownSmsLayout.findViewById(R.id.register_down_sms_view);
        registerDownSmsView.setContainer(viewContainer);
        registerDownSmsCaptchaView = (RegisterDownSmsCaptchaView) registerDownSmsCaptchaLayout
                .findViewById(R.id.register_down_sms_captcha_view);
        registerDownSmsCaptchaView.setContainer(viewContainer);
        registerEmailView = (RegisterEmailView) registerEmailLayout.findViewById(R.id.register_email);
        registerEmailView.setContainer(viewContainer);
        registerEmailActiveView = (RegisterEmailActiveView) registerEmailActiveLayout
                .findViewById(R.id.register_email_active_view);
        registerEmailActiveView.setContainer(viewContainer);
        registerUpSmsView = (RegisterUpSmsView) registerUpSmsLayout.findViewById(R.id.register_up_sms_view);
        registerUpSmsView.setContainer(viewContainer);

        // 找回密码
        findPwdByMobileView = (FindPwdByMobileView) findPwdStep1Layout.findViewById(R.id.findpwd_by_mobile_view);
        findPwdByMobileView.setContainer(viewContainer);
        findPwdByMobileCaptchaView = (FindPwdByMobileCaptchaView) findPwdStep2Layout.findViewById(R.id.findpwd_by_mobile_captcha_view);
        findPwdByMobileCaptchaView.setContainer(viewContainer);
        findPwdByMobileSavePwdView = (FindPwdByMobileSavePwdView) findPwdStep3Layout.findViewById(R.id.findpwd_by_mobile_savePwd);
        findPwdByMobileSavePwdView.setContainer(viewContainer);

        // 显示初始界面
        viewContainer.showView(10);

        // 返回按钮
        loginView.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        preLoginView.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        // The back button is looked up once in each parent layout, so one listener covers every
        // registration step and one covers every recovery step.
        registerLayout.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);
        findPwdLayout.findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);

        // 点击标题同样执行返回
        loginView.findViewById(R.id.qihoo_accounts_top_title).setOnClickListener(this);
        preLoginView.findViewById(R.id.qihoo_accounts_top_title).setOnClickListener(this);
        registerLayout.findViewById(R.id.qihoo_accounts_top_title).setOnClickListener(this);
        findPwdLayout.findViewById(R.id.qihoo_accounts_top_title).setOnClickListener(this);

        // 设置手机号找回密码界面的heading
        titleView = (TextView) findPwdLayout.findViewById(R.id.qihoo_accounts_top_title);
        // showPage never changes this heading, so it stays the same across the three recovery
        // steps.
        titleView.setText(R.string.qihoo_accounts_findpwd_by_mobile_title);
    }

    /**
     * Hides all twelve layouts first, so only the layouts named by the requested id end up
     * visible; an id with no case, such as 9, leaves everything hidden.
     */
    private void showPage(int id) {
        loginUsernameLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);
        registerLayout.setVisibility(View.GONE);
        registerDownSmsLayout.setVisibility(View.GONE);
        registerDownSmsCaptchaLayout.setVisibility(View.GONE);
        registerEmailLayout.setVisibility(View.GONE);
        registerEmailActiveLayout.setVisibility(View.GONE);
        registerUpSmsLayout.setVisibility(View.GONE);
        findPwdLayout.setVisibility(View.GONE);
        findPwdStep1Layout.setVisibility(View.GONE);
        findPwdStep2Layout.setVisibility(View.GONE);
        findPwdStep3Layout.setVisibility(View.GONE);

        switch (id) {
            case 0:
                loginLayout.setVisibility(View.VISIBLE);
                loginView.updateWelcomeText();
                break;
            case 1:
                registerLayout.setVisibility(View.VISIBLE);
                registerEmailLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Page 2 appears only when multiple SIMs are available and the container allows
                // up-SMS registration; otherwise the request is passed to the container as page 3,
                // after every layout has already been hidden above.
                if (multiSimAvailable && viewContainer.canRegisterByUpSms()) {
                    registerLayout.setVisibility(View.VISIBLE);
                    registerUpSmsLayout.setVisibility(View.VISIBLE);
                    break;
                } else {
                    viewContainer.showView(3);
                }
                break;
            case 3:
                registerLayout.setVisibility(View.VISIBLE);
                registerDownSmsLayout.setVisibility(View.VISIBLE);
                registerDownSmsView.updateWelcomeText();
                break;
            case 4:
                registerLayout.setVisibility(View.VISIBLE);
                registerDownSmsCaptchaLayout.setVisibility(View.VISIBLE);
                break;
            case 5:
                registerLayout.setVisibility(View.VISIBLE);
                registerEmailActiveLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep1Layout.setVisibility(View.VISIBLE);
                break;
            case 7:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep2Layout.setVisibility(View.VISIBLE);
                break;
            case 8:
                findPwdLayout.setVisibility(View.VISIBLE);
                findPwdStep3Layout.setVisibility(View.VISIBLE);
                break;
            // Case 10 falls through into default, which only breaks, so the username-only page
            // needs no break of its own.
            case 10:
                loginUsernameLayout.setVisibility(View.VISIBLE);
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A view is still null if initViews never assigned it; the three recovery views close a
        // progress indicator rather than dialogs.
        if (preLoginView != null) {
            preLoginView.dismissDialogs();
        }
        if (loginView != null) {
            loginView.dismissDialogs();
        }
        if (registerDownSmsView != null) {
            registerDownSmsView.dismissDialogs();
        }
        if (registerUpSmsView != null) {
            registerUpSmsView.dismissDialogs();
        }
        if (registerEmailView != null) {
            registerEmailView.dismissDialogs();
        }
        if (registerDownSmsCaptchaView != null) {
            registerDownSmsCaptchaView.dismissDialogs();
        }
        if (registerEmailActiveView != null) {
            registerEmailActiveView.dismissDialogs();
        }

        // 找回密码界面
        if (findPwdByMobileView != null) {
            findPwdByMobileView.dismissProgress();
        }
        if (findPwdByMobileCaptchaView != null) {
            findPwdByMobileCaptchaView.dismissProgress();
        }
        if (findPwdByMobileSavePwdView != null) {
            findPwdByMobileSavePwdView.dismissProgress();
        }

        AccountUiUtils.dismissDialog(loadingDialog);

        super.onDestroy();
    }

    /**
     * Checks run from a step before its parent, because a registration step is visible together
     * with registerLayout; testing registerLayout first would send every registration step to page
     * 0. Example with the default add_type 255 on the down-SMS page without up-SMS: 255 & 0xff00
     * is 0 and 255 & 0xff is non-zero, so back logs an event and shows page 10.
     */
    private void handleBack() {
        if (registerDownSmsCaptchaLayout.getVisibility() == View.VISIBLE) {
            showPage(3);
        } else if (registerEmailActiveLayout.getVisibility() == View.VISIBLE
                && ((RegisterEmailActiveView) viewContainer.getEmailActiveView()).isLoginNeedEmailActive()) {
            ((RegisterEmailActiveView) viewContainer.getEmailActiveView()).setLoginNeedEmailActive(false);
            // The flag is reset before leaving, so a later back from the email-activation page
            // goes to page 1 rather than the login page.
            showPage(0);
        } else if (registerEmailActiveLayout.getVisibility() == View.VISIBLE
                && !((RegisterEmailActiveView) viewContainer.getEmailActiveView()).isLoginNeedEmailActive()) {
            showPage(1);
        } else if (registerEmailLayout.getVisibility() == View.VISIBLE) {
            showPage(3);
        } else if (registerUpSmsLayout.getVisibility() == View.VISIBLE
                && (addType & 0xff00) != 0) {
            // A non-zero high byte of add_type closes the activity from this page; only when it is
            // zero does a non-zero low byte lead to page 10.
            finishActivity();
        } else if (registerUpSmsLayout.getVisibility() == View.VISIBLE
                && (addType & 0xff) != 0) {
            showPage(10);
        } else if (registerDownSmsLayout.getVisibility() == View.VISIBLE
                && multiSimAvailable && viewContainer.canRegisterByUpSms()) {
            // When up-SMS registration is usable, back from the down-SMS page returns to page 2
            // before the add_type bytes are looked at.
            showPage(2);
        } else if (registerDownSmsLayout.getVisibility() == View.VISIBLE
                && (addType & 0xff00) != 0) {
            finishActivity();
        } else if (registerDownSmsLayout.getVisibility() == View.VISIBLE
                && (addType & 0xff) != 0) {
            MobclickAgent.onEvent(AppContext.getAppContext(), "login_registback");// 统计返回按钮点击事件
            showPage(10);
        } else if (registerLayout.getVisibility() == View.VISIBLE) {
            // Reached when registerLayout is visible but no step above matched, for example the
            // up-SMS page when both bytes of add_type are 0.
            showPage(0);
        } else if (findPwdStep3Layout.getVisibility() == View.VISIBLE) {
            // Recovery goes back one step at a time: step 3 to page 7, step 2 to page 6, and step
            // 1 to the login page.
            showPage(7);
        } else if (findPwdStep2Layout.getVisibility() == View.VISIBLE) {
            showPage(6);
        } else if (findPwdStep1Layout.getVisibility() == View.VISIBLE) {
            showPage(0);
        } else if (findPwdLayout.getVisibility() == View.VISIBLE) {
            // The recovery parent visible with no step visible also falls back to the login page.
            showPage(0);
        } else if (loginLayout.getVisibility() == View.VISIBLE) {
            MobclickAgent.onEvent(AppContext.getAppContext(), "login_loginback");// 统计返回按钮点击事件
            showPage(10);
        } else if (loginUsernameLayout.getVisibility() == View.VISIBLE) {
            MobclickAgent.onEvent(AppContext.getAppContext(), "login_back");// 统计返回按钮点击事件
            finishActivity();
        }
    }

    /**
     * Every closing path in handleBack calls this hook, so a subclass can replace the plain
     * finish().
     */
    protected void finishActivity() {
        finish();
    }

    /**
     * 登录成功时的回调。
     *
     * @param result AuthResult对象，包含生成的结果.
     */
    public abstract void onLoginComplete(AuthResult result);

    /**
     * 注册成功时的回调
     *
     * @param result AuthResult对象，包含生成的结果.
     */
    public abstract void onRegisterComplete(AuthResult result);

    /**
     * ower使用Extra来传入参数.
     *
     * @return Bundle 来传入参数.
     * 实现用于读取自定义传入参数.
     */
    protected Bundle getExtraBundle() {
        // A null return makes readIntentArgs read the intent extras instead; an empty bundle has
        // the same effect.
        return null;
    }

    /**
     * 默认的登录错误处理.
     */
    public boolean handleAuthErrorDefault(int errCode, int subError, String errString) {
        // handleAuthError returns this unchanged, so unless overridden every error reports true.
        return true;
    }

}
