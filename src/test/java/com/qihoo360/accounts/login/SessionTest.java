/*
 * Runs the account SDK against the sign-in server that AccountTestSupport supplies. Each test adds
 * accounts with server.addAccount, logs in through logIn and then checks UserLoginManager, which
 * every test reaches through getInstance. The checks cover its login info, the local account from
 * its account manager and the LoginPreferences values. waitFor is used wherever the result comes
 * back later. Any test that checks restored state calls restartLoginManager only after the login
 * has been stored.
 */
package com.qihoo360.accounts.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.qihoo360.accounts.AccountTestSupport;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthMobileCallback;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo360.accounts.session.AccountSessionManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session is stored, restored and renewed at the next start, and ends by logout or expiry;
 * the stored-accounts chooser logs in the account picked.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AccountTestSupport {

    @Test
    public void nextStartRestoresTheSessionAndAutoLoginRenewsTheProfile() throws Exception {
        server.addAccount("carol", "secret123", "13500000005");
        logIn("carol", "secret123");
        QihooAccount stored = UserLoginManager.getInstance().getAccountManager().getLocalAccount(context);
        assertEquals("carol", stored.accountName);

        // the nickname changes on the server through the same session
        final boolean[] done = new boolean[1];
        // Q and T are taken from the stored local account. That ties this request to carol's
        // session, and no new login is made for it.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("nickname", "Caro"));
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("Q", stored.q);
        cookies.put("T", stored.t);
        // onError is left empty, so a failed request leaves done false and the wait below never
        // succeeds.
        new AuthClient(context, AccountSessionManager.buildAuthConfig(), Looper.getMainLooper(), new AuthMobileCallback() {
            public void onSuccess(UserDetailResult r) {
                done[0] = true;
            }

            public void onError(int type, int code, String msg, UserDetailResult r) {
            }
        }).request("UserIntf.modifyNickName", params, cookies, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
        waitFor(() -> done[0]);

        // Right after the restart the nickname is still carol, so the restored session comes from
        // what was stored. Only autoLoginFromPreference(false) then fetches Caro and writes it to
        // the nick_name preference.
        restartLoginManager();
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn());
        assertEquals("carol", UserLoginManager.getInstance().getLoginInfo().nickName);
        UserLoginManager.getInstance().autoLoginFromPreference(false);
        waitFor(() -> "Caro".equals(UserLoginManager.getInstance().getLoginInfo().nickName));
        assertEquals("Caro", LoginPreferences.getPreference(context, "nick_name"));
    }

    @Test
    public void loginByMobileKeepsTheMobileAsTheAccount() throws Exception {
        // The login is made with the mobile number rather than the name. The server's username is
        // hal, but the stored account name stays the number that was typed.
        server.addAccount("hal", "secret123", "13500000007");
        logIn("13500000007", "secret123");
        assertEquals("hal", UserLoginManager.getInstance().getLoginInfo().username);
        assertEquals("13500000007", UserLoginManager.getInstance().getAccountManager().getLocalAccount(context).accountName);
    }

    @Test
    public void expiredSessionLogsOutOnAutoLogin() throws Exception {
        server.addAccount("dave", "secret123", "");
        logIn("dave", "secret123");
        // The sessions are expired for the qid of the current login. The logout is expected from
        // the next auto login, which also shows the expiry toast and removes the local account.
        server.expireSessions(UserLoginManager.getInstance().getLoginInfo().qid);
        UserLoginManager.getInstance().autoLoginFromPreference(false);
        waitFor(() -> !UserLoginManager.getInstance().isLoggedIn());
        assertEquals("帐号已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertNull(UserLoginManager.getInstance().getAccountManager().getLocalAccount(context));
    }

    @Test
    public void logoutForgetsTheStoredSession() throws Exception {
        server.addAccount("erin", "secret123", "");
        logIn("erin", "secret123");
        // The wait for logout comes before the restart, so the restart reads the preferences as
        // logout left them. No waitFor follows the restart, so shadowIdle runs the queued
        // main-looper work before isLoggedIn is checked.
        UserLoginManager.getInstance().logout();
        waitFor(() -> !UserLoginManager.getInstance().isLoggedIn());
        restartLoginManager();
        shadowIdle();
        assertFalse(UserLoginManager.getInstance().isLoggedIn());
        assertTrue(LoginPreferences.getPreference(context, "qt").isEmpty());
    }

    @Test
    public void storedAccountsChooserClosesOnAPickAndLogsItIn() throws Exception {
        server.addAccount("fay", "secret123", "");
        server.addAccount("gus", "secret123", "");
        logIn("fay", "secret123");
        logIn("gus", "secret123");
        // gus logged in last, so picking fay has to switch the login. The chooser is already
        // expected to be closed right after the pick, while the switch itself is awaited
        // afterwards.
        Dialog chooser = pickStoredAccount(Robolectric.buildActivity(Activity.class).setup().get(), "fay");
        assertFalse(chooser.isShowing());
        waitFor(() -> "fay".equals(UserLoginManager.getInstance().getLoginInfo().account));
    }

    /**
     * Runs the main-looper tasks that are due now, without moving the clock forward.
     */
    private static void shadowIdle() {
        org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
