/*
 * Checks one-key login. UplineLoginActivity is started, one-key login is clicked, and the SMS the
 * app sent is read from Robolectric's SmsManager shadow, which records messages instead of sending
 * them. The server learns of that SMS only when the test passes it to receiveSms with the phone's
 * number. Until then the app's checks, which run as the paused main-looper clock is moved on,
 * leave the user logged out.
 */
package com.qihoo360.accounts.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;

import com.qihoo360.accounts.AccountTestSupport;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.ui.view.UplineLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.Duration;

/** One-key login: the phone sends an SMS by itself (recorded here) and is registered by its number. */
@RunWith(RobolectricTestRunner.class)
public class UplineLoginTest extends AccountTestSupport {

    @Test
    public void sentSmsRegistersThePhoneNumber() throws Exception {
        UplineLoginActivity a = Robolectric.buildActivity(UplineLoginActivity.class).setup().get();
        click(a.getWindow().getDecorView(), R.id.one_key_login);
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550100", sms.getDestinationAddress());
        assertTrue(sms.getText(), sms.getText().startsWith("auto##"));

        // the first check, 5 s on, finds no SMS at the server yet: the phone asks again later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserLoginManager.getInstance().isLoggedIn());

        server.receiveSms("13600000006", sms.getText());
        // Each waitFor poll moves the clock 1 s on so the app's repeated checks keep firing until
        // one finds the SMS.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return UserLoginManager.getInstance().isLoggedIn();
        });
        // The number the server received the SMS from becomes the login's mobile.
        assertEquals("13600000006", UserLoginManager.getInstance().getLoginInfo().mobile);
        assertTrue(a.isFinishing());
    }
}
