package com.qihoo360.accounts;

import android.app.Activity;
import android.app.Dialog;

import com.qihoo360.accounts.login.UserLoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The stored-accounts chooser, which nothing in the gallery opens: two accounts logged in on the
 * sign-in stand-in are stored by the account SDK, UserLoginManager.showLoginUi shows the chooser,
 * one is picked and the example prints who is logged in. Run: mvn -q test -Dtest=AccountsExample
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsExample extends AccountTestSupport {

    @Test
    public void chooseAStoredAccount() throws Exception {
        // Two accounts, each with its own phone number.
        server.addAccount("alice", "secret123", "13500000011");
        server.addAccount("bob", "secret123", "13500000012");
        logIn("alice", "secret123");
        // bob logs in last, so he is the current account and the chooser has to switch back to
        // alice.
        logIn("bob", "secret123");
        System.out.println("logged in: " + UserLoginManager.getInstance().getLoginInfo().account);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog chooser = pickStoredAccount(activity, "alice");
        // The switch arrives asynchronously, so it is waited for.
        waitFor(() -> "alice".equals(UserLoginManager.getInstance().getLoginInfo().account));
        // Only prints whether the chooser is still open; the example asserts nothing.
        System.out.println("picked alice in the chooser (" + (chooser.isShowing() ? "still open" : "closed")
                + "), logged in: " + UserLoginManager.getInstance().getLoginInfo().account);
    }
}
