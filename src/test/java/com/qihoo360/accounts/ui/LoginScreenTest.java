/*
 * Drives UCActivity from the account-only first page to the password page. It compares the error
 * toasts word for word and checks that a captcha is demanded after failed tries. The password view
 * is held in a final local so the waitFor lambdas can read it.
 */
package com.qihoo360.accounts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.qihoo360.accounts.AccountTestSupport;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.LoginPreferences;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Log in on the login screen with account and password, captcha and tries left. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AccountTestSupport {

    @Test
    public void wrongPasswordCountsDownThenCaptchaAndRightPasswordLogIn() throws Exception {
        server.addAccount("alice", "secret123", "13800000000");
        final UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        type(pre, R.id.login_qaet_account, "alice");
        click(pre, R.id.login_click);
        assertTrue(shown(a, R.id.qihoo_accounts_login));
        final View login = a.findViewById(R.id.qihoo_accounts_login);

        type(login, R.id.login_password, "wrong-1");
        click(login, R.id.login_click);
        // The tries left drop from 4 after the first wrong password to 3 after the second.
        waitFor(() -> "密码错误，还可以尝试4次".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.login_password, "wrong-2");
        click(login, R.id.login_click);
        waitFor(() -> "密码错误，还可以尝试3次".equals(ShadowToast.getTextOfLatestToast()));

        // a third try is refused until a captcha is solved; the page fetches one
        type(login, R.id.login_password, "secret123");
        click(login, R.id.login_click);
        // The third submission carries the right password but must not log in. The captcha block
        // becoming visible is the sign that it was refused.
        waitFor(() -> login.findViewById(R.id.login_captcha_layout).getVisibility() == View.VISIBLE);
        assertFalse(UserLoginManager.getInstance().isLoggedIn());

        type(login, R.id.login_captcha_text, server.lastCaptchaText());
        click(login, R.id.login_click);
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn());
        assertEquals("alice", UserLoginManager.getInstance().getLoginInfo().username);
        // The account's mobile, 13800000000, is expected in the mobile preference. The activity is
        // expected to finish once the login succeeds.
        assertEquals("13800000000", LoginPreferences.getPreference(context, "mobile"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyAccountIsRejectedOnTheFirstPage() throws Exception {
        UCActivity a = openLoginScreen().get();
        View pre = a.findViewById(R.id.qihoo_accounts_login_only_username);
        // An account made only of spaces counts as empty. It gets the toast and the first page
        // stays in front.
        type(pre, R.id.login_qaet_account, "  ");
        click(pre, R.id.login_click);
        assertEquals("请输入帐号", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(a, R.id.qihoo_accounts_login_only_username));
        assertFalse(shown(a, R.id.qihoo_accounts_login));
    }
}
