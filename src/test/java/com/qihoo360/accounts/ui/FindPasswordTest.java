/*
 * Walks the forgot-password flow of a mobile account on UCActivity. The account is typed on the
 * first page and the forget-password link opens step 1. Next sends the SMS code and moves to the
 * code entry, and step 3 takes the new password. lastSmsCode returns the code that was actually
 * sent, so a different one can be entered first. shown reports which step layout is visible.
 */
package com.qihoo360.accounts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.qihoo360.accounts.AccountTestSupport;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Find the password of a mobile account with an SMS code, then log in with the new one. */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest extends AccountTestSupport {

    @Test
    public void newPasswordIsSavedWithTheSmsCodeAndLogsIn() throws Exception {
        server.addAccount("13700000007", "old-pass1", "13700000007");
        final UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "13700000007");
        click(pre, R.id.login_click);
        click(a.findViewById(R.id.qihoo_accounts_login), R.id.login_forget_password);
        assertTrue(shown(a, R.id.qihoo_accounts_findpwd_step1_layout));

        click(a.findViewById(R.id.findpwd_by_mobile_view), R.id.findpwd_by_mobile_next);
        waitFor(() -> shown(a, R.id.qihoo_accounts_findpwd_step2_layout));
        View code = a.findViewById(R.id.findpwd_by_mobile_captcha_view);
        String sent = lastSmsCode("13700000007");
        // Chooses a code that always differs from the one sent: 222222 if the sent code is 111111,
        // otherwise 111111.
        type(code, R.id.findpwd_by_mobile_captcha_text, sent.equals("111111") ? "222222" : "111111");
        click(code, R.id.findpwd_by_mobile_captcha_commit);
        View save = a.findViewById(R.id.findpwd_by_mobile_savePwd);
        type(save, R.id.findpwd_by_mobile_savePwd_passwd_input, "new-pass2");
        click(save, R.id.findpwd_by_mobile_savePwd_click);
        // The wrong code is not refused when it is committed. The error toast only comes once the
        // new password is saved, and the page stays on step 3.
        waitFor(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, R.id.qihoo_accounts_findpwd_step3_layout));

        // Back returns to the code entry, where the right code is typed. The password is not typed
        // again; it is still in its field when it is saved the second time.
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        type(code, R.id.findpwd_by_mobile_captcha_text, sent);
        click(code, R.id.findpwd_by_mobile_captcha_commit);
        click(save, R.id.findpwd_by_mobile_savePwd_click);
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn());
        // The account was created with its number as its name, so the username equals the mobile.
        assertEquals("13700000007", UserLoginManager.getInstance().getLoginInfo().username);
    }

    @Test
    public void unknownNumberGetsNoCode() throws Exception {
        final UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "13700000008");
        click(pre, R.id.login_click);
        click(a.findViewById(R.id.qihoo_accounts_login), R.id.login_forget_password);
        click(a.findViewById(R.id.findpwd_by_mobile_view), R.id.findpwd_by_mobile_next);
        waitFor(() -> "请输入有效的手机号".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(a, R.id.qihoo_accounts_findpwd_step1_layout));
        // Outbox entries for SMS begin with sms:<number>. No such entry means that no code went to
        // this unregistered number.
        assertFalse(server.outbox.stream().anyMatch(m -> m.startsWith("sms:13700000008")));
    }
}
