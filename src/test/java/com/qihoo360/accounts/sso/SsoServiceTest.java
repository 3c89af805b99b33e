/*
 * Checks that AccountService refuses a caller whose signature it does not accept. The test
 * registers a package with a signature of its own in Robolectric's package manager and binds
 * AccountService. It then calls the returned AccountManagerRemote with the binder's calling uid
 * set to that package's uid. The ResponseStub callback records either ok or code/subCode/extra, so
 * each assertion compares one error triple.
 */
package com.qihoo360.accounts.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.qihoo360.accounts.AccountManagerRemote;
import com.qihoo360.accounts.ResponseCallback;
import com.qihoo360.accounts.sso.svc.AccountService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The single sign-on service refuses an app whose signature it can't verify. */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {

    @Test
    public void unsignedCallerIsRefused() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.uid = 54321;
        // The package is mapped to uid 54321. The same uid is later set as the binder caller, so
        // the service can resolve the caller to this package.
        other.signatures = new Signature[]{new Signature("30820102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(54321, other.packageName);

        AccountService service = Robolectric.buildService(AccountService.class).create().get();
        AccountManagerRemote remote = (AccountManagerRemote) service.onBind(
                new Intent("com.qihoo360.accounts.action.START_SERVICE"));
        final String[] answer = new String[1];
        ResponseCallback callback = new ResponseCallback.ResponseStub() {
            public void onSuccess(Bundle bundle) {
                answer[0] = "ok";
            }

            public void onError(int code, int subCode, String extra) {
                answer[0] = code + "/" + subCode + "/" + extra;
            }
        };
        // The caller uid is set before the calls so the service sees 54321. The finally block
        // resets it so that later tests in the same process start clean.
        ShadowBinder.setCallingUid(54321);
        try {
            // registerCallback reports the refusal through the callback and returns normally.
            // getAccounts calls onError again, this time with a null extra, and then throws
            // SecurityException, so the second check sits in the catch.
            remote.registerCallback(other.packageName, callback);
            assertEquals("10002/20008/20019", answer[0]);
            try {
                remote.getAccounts(other.packageName, callback);
                fail("a refused app read the accounts");
            } catch (SecurityException expected) {
                assertEquals("10002/20008/null", answer[0]);
            }
        } finally {
            ShadowBinder.reset();
        }
    }
}
