/*
 * Covers the two register pages that the first login page leads to. A mobile number there opens
 * SMS registration, and an email address opens the email page. Sent codes are read back with
 * lastSmsCode and captcha texts with server.lastCaptchaText. server.outbox records each SMS and
 * mail the server sends; mails take the form mail:<address>:<link>. Wrong entries are always made
 * first, and the tests check that they are refused before the right ones log in.
 */
package com.qihoo360.accounts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.qihoo360.accounts.AccountTestSupport;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

/** Registration by mobile with the SMS code the server sends; by email, activated by the mailed link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest extends AccountTestSupport {

    @Test
    public void mobileRegistrationNeedsTheSmsCodeSent() throws Exception {
        final UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "13900000001");
        click(pre, R.id.register_bt);
        assertTrue(shown(a, R.id.qihoo_accounts_register_down_sms_layout));

        View reg = a.findViewById(R.id.register_down_sms_view);
        type(reg, R.id.register_down_sms_password_text, "pass1234");
        click(reg, R.id.register_down_sms_reg);
        waitFor(() -> shown(a, R.id.qihoo_accounts_register_down_sms_captcha_layout));
        final View code = a.findViewById(R.id.register_down_sms_captcha_view);
        // The code page shows the number carried over from the first page.
        assertEquals("13900000001", ((TextView) code.findViewById(R.id.register_down_sms_captcha_phone)).getText().toString());
        String sent = lastSmsCode("13900000001");

        // Uses the same choice of a code that always differs from the sent one.
        type(code, R.id.register_down_sms_captcha_text, sent.equals("111111") ? "222222" : "111111");
        click(code, R.id.register_down_sms_captcha_commit);
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserLoginManager.getInstance().isLoggedIn());

        type(code, R.id.register_down_sms_captcha_text, sent);
        click(code, R.id.register_down_sms_captcha_commit);
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn());
        assertEquals("13900000001", UserLoginManager.getInstance().getLoginInfo().username);
    }

    @Test
    public void registeredNumberIsRefused() throws Exception {
        // The number already belongs to an account. The request must end in the error dialog, keep
        // the SMS form in front and send nothing, so the outbox stays empty.
        server.addAccount("13900000002", "pass1234", "13900000002");
        UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "13900000002");
        click(pre, R.id.register_bt);
        View reg = a.findViewById(R.id.register_down_sms_view);
        type(reg, R.id.register_down_sms_password_text, "pass1234");
        click(reg, R.id.register_down_sms_reg);
        waitFor(RegisterScreenTest::lastDialogShown);
        assertTrue(shown(a, R.id.qihoo_accounts_register_down_sms_layout));
        assertTrue(server.outbox.isEmpty());
    }

    /**
     * Returns the Drawable currently in the captcha ImageView. It is compared by reference to tell
     * when a new captcha image has been loaded.
     */
    private static Object captchaImage(View reg) {
        return ((android.widget.ImageView) reg.findViewById(R.id.register_email_captcha_imageView)).getDrawable();
    }

    /**
     * True only while the latest dialog is still showing and contains the error OK button, which
     * tells the error dialog apart from any other dialog.
     */
    private static boolean lastDialogShown() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.add_accounts_dialog_error_ok_btn) != null;
    }

    @Test
    public void emailRegistrationAsksForCaptchaAndLogsInOnceActivated() throws Exception {
        final UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "bob@mail.example");
        click(pre, R.id.register_bt);
        assertTrue(shown(a, R.id.qihoo_accounts_register_email_layout));

        final View reg = a.findViewById(R.id.register_email);
        // the page shows a captcha to solve from the start
        waitFor(() -> reg.findViewById(R.id.register_email_captcha_layout).getVisibility() == View.VISIBLE);
        type(reg, R.id.register_qaet_account, "bob@mail.example");
        type(reg, R.id.register_email_password, "pass1234");
        // Types 1111 if the current captcha is 0000, otherwise 0000, so the first submission is
        // always wrong.
        type(reg, R.id.register_email_captcha_text, "0000".equals(server.lastCaptchaText()) ? "1111" : "0000");
        // The image is taken before the click so the wait below can detect its replacement by
        // reference.
        final Object firstImage = captchaImage(reg);
        click(reg, R.id.register_email_click);
        // a wrong captcha brings a new one
        waitFor(() -> captchaImage(reg) != firstImage);
        assertFalse(shown(a, R.id.qihoo_accounts_register_email_active_layout));

        type(reg, R.id.register_email_captcha_text, server.lastCaptchaText());
        click(reg, R.id.register_email_click);
        waitFor(() -> shown(a, R.id.qihoo_accounts_register_email_active_layout));
        // The last outbox entry is taken as the activation mail for this address.
        String mail = server.outbox.get(server.outbox.size() - 1);
        assertTrue(mail, mail.startsWith("mail:bob@mail.example:"));

        // logging in before the link is opened leads back to the activation page
        View active = a.findViewById(R.id.register_email_active_view);
        // Submitting on the activation page before the link is opened brings up the error dialog.
        // Its OK button is pressed, and the activation page is expected to stay.
        click(active, R.id.register_email_submit);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.add_accounts_dialog_error_ok_btn).performClick();
        waitFor(() -> shown(a, R.id.qihoo_accounts_register_email_active_layout));
        assertFalse(UserLoginManager.getInstance().isLoggedIn());

        // the user opens the mailed link, goes back to the login page and logs in
        InputStream in = new URL(mail.substring(mail.indexOf(":http") + 1)).openStream();
        in.close();
        // No field is typed after going back, so the login page must already hold the registered
        // account and password for a single click to log in.
        click(a.findViewById(R.id.qihoo_accounts_register), R.id.qihoo_accounts_top_back);
        assertTrue(shown(a, R.id.qihoo_accounts_login));
        click(a.findViewById(R.id.qihoo_accounts_login), R.id.login_click);
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn());
        assertEquals("bob@mail.example", UserLoginManager.getInstance().getLoginInfo().username);
    }
}
