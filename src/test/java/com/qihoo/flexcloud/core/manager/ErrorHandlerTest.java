/*
 * Feeds resolveError exceptions that carry bare errno codes, then checks the code it returns, the
 * account change it makes and how often each listener method ran. onStart is called last because
 * it changes the answer for a code already checked.
 */
package com.qihoo.flexcloud.core.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.util.ApiResponse;
import com.qihoo.flexcloud.core.util.ManagedRuntimeException;
import com.qihoo.flexcloud.module.account.AccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Server errno handling: 1102 asks for a new login, 1103 refreshes the account once, 9999 stops. */
@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {
    /**
     * Calls to the listener's getAccountInfo; the second 1103 must leave it at one.
     */
    int infoCalls;
    int retries;
    int stops;

    /**
     * Shaped as an API call would throw it: a response with only errorCode set.
     */
    private static ManagedRuntimeException errno(int code) {
        ApiResponse r = new ApiResponse();
        r.errorCode = code;
        return new ManagedRuntimeException(r);
    }

    @Test
    public void mapsAccountErrnos() {
        FlexCloudCore core = new FlexCloudCore();
        core.user = new User();
        core.user.uid = "old";
        ErrorHandler handler = new ErrorHandler(core, new AccountApi.BackupChangeListener() {
            public AccountApi.AccountInfo getAccountInfo() {
                infoCalls++;
                AccountApi.AccountInfo info = new AccountApi.AccountInfo();
                info.uid = "new";
                return info;
            }
            public void onRetry() { retries++; }
            public void onStopped() { stops++; }
        });

        assertEquals(1001, handler.resolveError(errno(1103)));
        // The uid "new" comes from the listener's account info and replaces "old" on the core's
        // user.
        assertEquals("new", core.user.uid);
        // a second 1103 within 5 minutes reuses the result without asking again
        assertEquals(1001, handler.resolveError(errno(1103)));
        assertEquals(1, infoCalls);

        assertEquals(1004, handler.resolveError(errno(1102)));
        assertEquals(1000, handler.resolveError(errno(9999)));
        assertEquals(1002, handler.resolveError(errno(500)));
        // Retry and stop counts are checked only after this idle, so those callbacks are expected
        // through the main looper rather than at once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, retries);
        assertEquals(1, stops);

        // After onStart the same 1102 resolves to 1000 instead of 1004.
        handler.onStart();
        assertEquals(1000, handler.resolveError(errno(1102)));
    }
}
