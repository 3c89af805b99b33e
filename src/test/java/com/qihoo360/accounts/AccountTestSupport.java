package com.qihoo360.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.qihoo.utils.AppContext;
import com.qihoo360.accounts.api.auth.Login;
import com.qihoo360.accounts.api.auth.callback.LoginCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.session.AccountSessionManager;
import com.qihoo360.accounts.stub.SignInServer;
import com.qihoo360.accounts.ui.view.QAccountEditText;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: the sign-in stand-in, a fresh login manager, driving the login screen and the
 * stored-accounts chooser.
 */
public abstract class AccountTestSupport {
    protected SignInServer server;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        AppContext.setAppContext(context);
        server = SignInServer.start();
        System.setProperty("accounts.server.url", server.getUrl());
        restartLoginManager();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Drops the process-wide login manager, as a new start of the app does. */
    protected static void restartLoginManager() throws Exception {
        // Found by the field name "instance"; renaming that field breaks every account test.
        // Clearing it makes the next getInstance() start over from stored state.
        Field f = UserLoginManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Waits up to 10 s of wall time, polling every 10 ms. The main looper runs each round so
        // that callbacks posted from other threads are delivered.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the deadline, so a condition that became true at the last moment
        // still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /**
     * Logs in on the sign-in stand-in once the account SDK's single sign-on connection is up (the SDK
     * stores no account before), and waits until that account is the one logged in.
     */
    protected void logIn(final String account, String password) throws Exception {
        // The private field "state" is read by name; renaming it breaks this wait.
        waitFor(() -> ReflectionHelpers.<Integer>getField(UserLoginManager.getInstance().getAccountManager(), "state") == 3);
        // A one-element array lets the anonymous callback hand the result back.
        final AuthResult[] result = new AuthResult[1];
        new Login(context, AccountSessionManager.buildAuthConfig(), Looper.getMainLooper(), new LoginCallback() {
            public void onSuccess(AuthResult r) {
                result[0] = r;
            }

            public void onError(int type, int code, String msg, JSONObject extra) {
            }

            public void onNeedEmailActive() {
            }
        }).login(account, password, "", "", false, "s");
        waitFor(() -> result[0] != null);
        // The token is handed to the login manager, which makes this account the logged-in one.
        UserLoginManager.getInstance().loginWithTokenInfo(result[0], null);
        // The account name is checked too, because after an earlier logIn another account may
        // still be the one logged in.
        waitFor(() -> UserLoginManager.getInstance().isLoggedIn()
                && account.equals(UserLoginManager.getInstance().getLoginInfo().account));
    }

    /** Opens the stored-accounts chooser through showLoginUi, picks the account's row, returns the chooser. */
    protected static Dialog pickStoredAccount(Activity activity, String account) throws Exception {
        UserLoginManager.getInstance().showLoginUi(activity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.qihoo_accounts_sso_select_account_item_name) != null);
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The list is reached through a row: the name view's parent is the row, and the row's
        // parent is the ListView.
        View row = (View) chooser.findViewById(R.id.qihoo_accounts_sso_select_account_item_name).getParent();
        ListView list = (ListView) row.getParent();
        // Only rows that currently exist as children are searched, and every matching row is
        // clicked. With no match, nothing is clicked and the chooser is still returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.qihoo_accounts_sso_select_account_item_name);
            if (account.equals(name.getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        return chooser;
    }

    protected static ActivityController<UCActivity> openLoginScreen() {
        return Robolectric.buildActivity(UCActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), UCActivity.class)
                        .putExtra("add_type", 0xff)).setup();
    }

    /** Whether the page of the login screen with this layout id is the one shown. */
    protected static boolean shown(Activity a, int layoutId) {
        View v = a.findViewById(layoutId);
        // isShown also needs every ancestor to be visible, so a page inside a hidden container
        // counts as not shown.
        return v != null && v.isShown();
    }

    protected static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        // QAccountEditText uses its own setText; any other view with this id must be an EditText,
        // or the cast fails.
        if (v instanceof QAccountEditText) {
            ((QAccountEditText) v).setText(text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Work the click posted has run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View page(Activity a, int layoutId) {
        return a.findViewById(layoutId);
    }

    /** The code of the last SMS the stand-in sent to the phone. */
    protected String lastSmsCode(String phone) {
        String code = null;
        for (String m : server.outbox) {
            if (m.startsWith("sms:" + phone + ":")) {
                // Messages read "sms:<phone>:<code>"; the latest match wins, and null is returned
                // when none matches.
                code = m.substring(m.lastIndexOf(':') + 1);
            }
        }
        return code;
    }
}
