package com.qihoo360.accounts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.qihoo.utils.AppContext;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.stub.SignInServer;
import com.qihoo360.accounts.ui.view.QAccountEditText;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Test helper: the sign-in stand-in, a fresh login manager, and driving the login screen. */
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
        Field f = UserLoginManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (server answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    protected static ActivityController<UCActivity> openLoginScreen() {
        return Robolectric.buildActivity(UCActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), UCActivity.class)
                        .putExtra("add_type", 0xff)).setup();
    }

    /** Whether the page of the login screen with this layout id is the one shown. */
    protected static boolean shown(Activity a, int layoutId) {
        View v = a.findViewById(layoutId);
        return v != null && v.isShown();
    }

    protected static void type(View root, int id, String text) {
        View v = root.findViewById(id);
        if (v instanceof QAccountEditText) {
            ((QAccountEditText) v).setText(text);
        } else {
            ((EditText) v).setText(text);
        }
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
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
                code = m.substring(m.lastIndexOf(':') + 1);
            }
        }
        return code;
    }
}
