/*
 * Covers three login cases through FlexCloudManager's cloud module against CloudTestEnv. A token
 * login yields the expected uid and logout clears the session. Logging out and back in with
 * another token still serves photo calls. A login with an account that has no token is refused
 * with error code 1102 and leaves no session.
 */
package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.module.account.login.CloudAccount;
import com.qihoo.flexcloud.module.account.login.LoginCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** Init, token login, logout and a new login in the same process through FlexCloudManager. */
@RunWith(RobolectricTestRunner.class)
public class CloudLoginTest {
	private CloudTestEnv env;

	@After
	public void tearDown() {
		if (env != null) {
			env.stop();
		}
	}

	@Test
	public void tokenLoginGetsUidAndLogoutEndsSession() throws Exception {
		env = CloudTestEnv.loggedIn();
		assertTrue(GlobalManager.getInstance().isLoggedIn());
		assertEquals("10001", GlobalManager.getInstance().currentUser().uid);

		FlexCloudManager.getInstance().getCloudModule().logout(env.app);
		assertFalse(GlobalManager.getInstance().isLoggedIn());
	}

	@Test
	public void loginAgainAfterLogoutAnswersPhotoCalls() throws Exception {
		env = CloudTestEnv.loggedIn();
		FlexCloudManager.getInstance().getCloudModule().logout(env.app);
		// env.login fails the test unless this second login succeeds.
		env.login("another-token");
		env.server.putPhoto("IMG_1.jpg", new byte[] { 1, 2, 3 }, 1500000000000L);

		// serverPhotoCount returns the negated error code on failure, so only a working photo call
		// can produce 1.
		assertEquals(1, env.serverPhotoCount());
	}

	@Test
	public void loginWithoutTokenIsRefused() throws Exception {
		// started() skips login, so the refused login below is the first attempt.
		env = CloudTestEnv.started();
		final AtomicReference<Integer> code = new AtomicReference<Integer>();
		FlexCloudManager.getInstance().getCloudModule().login(new CloudAccount(), new LoginCallback() {
			@Override
			public void onLoginSuccess(CloudAccount account) {
				// 0 marks success and differs from the expected 1102.
				code.set(0);
			}

			@Override
			public void onLoginError(int errCode, String errMsg) {
				code.set(errCode);
			}
		}, null);
		env.await("login answer", () -> code.get() != null);
		assertEquals(1102, (int) code.get());
		assertFalse(GlobalManager.getInstance().isLoggedIn());
	}
}
