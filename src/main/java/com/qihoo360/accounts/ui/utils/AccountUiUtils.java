/*
 * Static helpers for the account pages. Each check method tests one input; on failure it shows a
 * short toast naming the first rule broken and returns false, otherwise it returns true silently.
 * The dialog helpers skip showing while an Activity context is finishing. errorMessage turns an
 * error type, code and server text into the text that showErrorToast and showErrorDialog display.
 * The pending registration's email and password live in their own preferences file, and
 * saveAuthResult blanks the password.
 */
package com.qihoo360.accounts.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.CountDownTimer;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.base.storage.LocalAccountStorage;
import com.qihoo360.accounts.base.utils.PhoneChecker;
import com.qihoo360.accounts.ui.view.LoadingDialog;
import com.qihoo360.accounts.ui.view.ViewContainer;

/**
 * Shared helpers of the account screens: input checks that explain their refusal in a toast,
 * loading and error dialogs, the soft keyboard, the SMS resend countdown, and the email/password of
 * a registration in progress.
 */
public final class AccountUiUtils {

    /**
     * This preferences file holds the registration in progress under the keys email and password.
     */
    private static final String REG_PREFS = "qihoo360_accounts_ui_reg";

    private AccountUiUtils() {
    }

    private static void toast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static boolean checkAccount(Context context, String account) {
        // A name made only of spaces counts as empty, so "   " gets the empty-name toast; the
        // caller's string is not trimmed.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(account.trim())) {
            toast(context, R.string.qihoo_accounts_valid_login_error_empty_username);
            return false;
        }
        return true;
    }

    public static boolean checkPassword(Context context, String password) {
        // The checks run in this order and stop at the first failure, so "ab c" gets the space
        // toast rather than the too-short one; lengths 6 to 20 pass.
        if (TextUtils.isEmpty(password)) {
            toast(context, R.string.qihoo_accounts_valid_password_error_null);
            return false;
        }
        if (password.contains(" ")) {
            toast(context, R.string.qihoo_accounts_valid_password_error_blankspace);
            return false;
        }
        if (password.length() < 6) {
            toast(context, R.string.qihoo_accounts_valid_password_error_length_short);
            return false;
        }
        if (password.length() > 20) {
            toast(context, R.string.qihoo_accounts_valid_password_error_length_long);
            return false;
        }
        return true;
    }

    public static boolean isPhone(Context context, String text) {
        // Same rule as checkPhone, but silent.
        return PhoneChecker.check(text) == 0;
    }

    /**
     * PhoneChecker codes: 1 gives the empty toast, 2 the not-a-number toast (for example "12345"),
     * and 0 shows nothing.
     */
    public static boolean checkPhone(Context context, String phone) {
        int r = PhoneChecker.check(phone);
        if (r == 1) {
            toast(context, R.string.qihoo_accounts_valid_phone_error_null);
        } else if (r != 0) {
            toast(context, R.string.qihoo_accounts_valid_phone_error_no_number);
        }
        return r == 0;
    }

    public static boolean checkEmail(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            toast(context, R.string.qihoo_accounts_valid_email_error_null);
            return false;
        }
        if (email.contains(" ")) {
            toast(context, R.string.qihoo_accounts_valid_email_error_blankspace);
            return false;
        }
        if (!email.matches("[^@]+@[^@]+\\.[^@]+")) {
            toast(context, R.string.qihoo_accounts_valid_email_error_no_email);
            return false;
        }
        return true;
    }

    public static boolean checkCaptcha(Context context, String captcha) {
        if (TextUtils.isEmpty(captcha)) {
            toast(context, R.string.qihoo_accounts_image_captcha_null);
            return false;
        }
        return true;
    }

    public static boolean checkSmsCode(Context context, String code) {
        // Only 4 to 8 digits pass; "123" and "12a4" get the same toast as an empty code.
        if (TextUtils.isEmpty(code) || !code.matches("[0-9]{4,8}")) {
            toast(context, R.string.qihoo_accounts_sms_cdoe_null);
            return false;
        }
        return true;
    }

    /** Two or more active SIM cards. */
    public static boolean isMultiSimAvailable(Context context) {
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // getActiveSubscriptionInfoCount needs the phone-state permission; without it the
            // SecurityException is caught and the answer is false.
            return sm != null && sm.getActiveSubscriptionInfoCount() > 1;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** kind: 1 login, 2 register, 4 send again, 5 send. */
    public static LoadingDialog showLoadingDialog(Context context, int kind) {
        int text;
        // Kinds outside 1, 2, 4 and 5, such as 3, get the generic commit text.
        switch (kind) {
            case 1: text = R.string.qihoo_accounts_dialog_doing_login; break;
            case 2: text = R.string.qihoo_accounts_dialog_doing_register; break;
            case 4: text = R.string.qihoo_accounts_dialog_doing_send_again; break;
            case 5: text = R.string.qihoo_accounts_dialog_doing_send; break;
            default: text = R.string.qihoo_accounts_dialog_doing_commit; break;
        }
        LoadingDialog dialog = new LoadingDialog(context, text);
        // The dialog is built and returned even when a finishing Activity keeps it hidden, so the
        // caller still owns it and its dismissal.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            dialog.show();
        }
        return dialog;
    }

    public static void showLoading(Context context, Dialog dialog) {
        showDialog(context, dialog);
    }

    public static void showDialog(Context context, Dialog dialog) {
        // Skipping a dialog that is already showing makes repeated calls harmless; non-Activity
        // contexts are never treated as finishing.
        if (dialog != null && !dialog.isShowing()
                && (!(context instanceof Activity) || !((Activity) context).isFinishing())) {
            dialog.show();
        }
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // Exceptions from dismiss are swallowed, so closing never throws into the caller.
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
                // the window may be gone already
            }
        }
    }

    /**
     * The server's message, or a local one for the local errors (201010 licence, 201011 captcha,
     * 201013 / 201014 mobile / email registered already, msg then being the account, 20108 email
     * not activated).
     */
    public static String errorMessage(Context context, int type, int code, String msg) {
        // The order matters: 201013, 201014 and 20108 use local text even when the server sent
        // msg. 201010, 201011 and the network case apply only when msg is empty.
        if (code == 201013 || code == 201014) {
            // For 201013, msg is the account, so the text reads first part + "13812345678" + last
            // part.
            return context.getString(code == 201013 ? R.string.qihoo_accounts_dialog_error_reg_mobile_message_default_first
                    : R.string.qihoo_accounts_dialog_error_reg_email_message_default_first)
                    + msg + context.getString(R.string.qihoo_accounts_dialog_error_reg_message_default_last);
        }
        if (code == 20108) {
            return context.getString(R.string.qihoo_accounts_dialog_error_message_active);
        }
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        if (code == 201010) {
            return context.getString(R.string.qihoo_accounts_register_error_license);
        }
        if (code == 201011) {
            return context.getString(R.string.qihoo_accounts_image_captcha_error);
        }
        // A network error with no message and no local code gets the no-network text; anything
        // else falls to the default.
        if (type == CoreConstant.ERROR_TYPE_NETWORK) {
            return context.getString(R.string.qihoo_accounts_dialog_error_no_network);
        }
        return context.getString(R.string.qihoo_accounts_dialog_error_message_default);
    }

    /** page: 1 login, 2 register, 3 find password, 4 SMS code, 5 email activation. */
    public static void showErrorToast(Context context, int page, int type, int code, String msg) {
        Toast.makeText(context, errorMessage(context, type, code, msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * An error dialog (qihoo_accounts_dialog_do_error) whose close icon, cancel and ok buttons go
     * to the caller's listener; page 6 (email activation) offers "send again" and "log in".
     */
    public static Dialog showErrorDialog(Context context, View.OnClickListener listener, int page, int type,
                                         int code, String msg) {
        Dialog dialog = new Dialog(context);
        // The no-title feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.qihoo_accounts_dialog_do_error);
        ((TextView) dialog.findViewById(R.id.add_accounts_dialog_error_title_text)).setText(
                page == 1 ? R.string.qihoo_accounts_dialog_error_login_title : R.string.qihoo_accounts_dialog_error_reg_title);
        ((TextView) dialog.findViewById(R.id.add_accounts_dialog_error_message_text)).setText(
                errorMessage(context, type, code, msg));
        // Page 6 relabels both buttons; otherwise only 201013 and 201014 relabel the ok button.
        // The title is the login one only for page 1.
        if (page == 6) {
            ((Button) dialog.findViewById(R.id.add_accounts_dialog_error_cancel_btn)).setText(R.string.qihoo_accounts_dialog_error_btn_cancel_active);
            ((Button) dialog.findViewById(R.id.add_accounts_dialog_error_ok_btn)).setText(R.string.qihoo_accounts_dialog_error_btn_confirm_active);
        } else if (code == 201013 || code == 201014) {
            ((Button) dialog.findViewById(R.id.add_accounts_dialog_error_ok_btn)).setText(R.string.qihoo_accounts_dialog_error_btn_confirm_reg);
        }
        // The close icon and both buttons share one listener, which must tell them apart by view
        // id; nothing here dismisses the dialog on click.
        dialog.findViewById(R.id.add_accounts_dialog_error_title_icon).setOnClickListener(listener);
        dialog.findViewById(R.id.add_accounts_dialog_error_cancel_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.add_accounts_dialog_error_ok_btn).setOnClickListener(listener);
        showDialog(context, dialog);
        return dialog;
    }

    public static void openBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a non-Activity context start the browser. A failed start, such as having
        // no app for the address, ends in a toast instead.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            toast(context, R.string.qihoo_accounts_valid_email_error_no_browser);
        }
    }

    public static void showLicense(Context context) {
        openBrowser(context, CoreConstant.getServerUrl() + "license.html");
    }

    /** Accounts other than mobile numbers recover their password on the server's web page. */
    public static void startFindPassword(Context context, String account) {
        // Uri.encode escapes the account, so characters such as & or spaces cannot break the
        // query.
        openBrowser(context, CoreConstant.getServerUrl() + "findpwd.html?account=" + Uri.encode(account));
    }

    public static void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            // Focus is taken first because the input method opens for the focused view.
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void focusView(View view) {
        if (view != null) {
            view.requestFocus();
        }
    }

    /** Empties the code field and puts the cursor in it. */
    public static void prepareCaptchaInput(Context context, EditText edit) {
        edit.setText(null);
        edit.requestFocus();
    }

    /** Disables the resend button for 60 s, counting down on it. */
    public static void prepareCaptchaButton(final Context context, final Button button) {
        button.setEnabled(false);
        // The countdown runs 60000 ms in 1000 ms ticks, and each tick shows the whole seconds left
        // (59000 ms left shows 59). onFinish re-enables the button with the send text.
        new CountDownTimer(60000, 1000) {
            public void onTick(long left) {
                button.setText(context.getString(R.string.qihoo_accounts_register_down_sms_captcha_send_time_first)
                        + (left / 1000)
                        + context.getString(R.string.qihoo_accounts_register_down_sms_captcha_send_time_last));
            }

            public void onFinish() {
                button.setEnabled(true);
                button.setText(R.string.qihoo_accounts_register_down_sms_captcha_send_click);
            }
        }.start();
    }

    /** Keeps the signed-in account in the screens' account list and forgets the registration. */
    public static void saveAuthResult(ViewContainer container, Context context, AuthResult result) {
        // Only results with both a qid and an account are kept, in the storage named
        // qihoo360_accounts_ui; that name is set before saveAccount writes.
        if (result != null && !TextUtils.isEmpty(result.qid) && !TextUtils.isEmpty(result.account)) {
            LocalAccountStorage storage = new LocalAccountStorage();
            storage.setPrefsName("qihoo360_accounts_ui");
            storage.saveAccount(context, result.toAccount());
        }
        // The saved registration password is blanked whatever the result, even null; the email
        // stays.
        setRegisterPassword(context, "");
    }

    private static SharedPreferences regPrefs(Context context) {
        return context.getSharedPreferences(REG_PREFS, Context.MODE_PRIVATE);
    }

    public static String getRegisterEmail(Context context) {
        // Both getters return "" when nothing was saved.
        return regPrefs(context).getString("email", "");
    }

    public static void setRegisterEmail(Context context, String email) {
        // commit writes synchronously, so a read right after sees the new value.
        regPrefs(context).edit().putString("email", email).commit();
    }

    public static String getRegisterPassword(Context context) {
        return regPrefs(context).getString("password", "");
    }

    public static void setRegisterPassword(Context context, String password) {
        regPrefs(context).edit().putString("password", password).commit();
    }
}
