/*
 * Checks ActionObserver's waiting with a subclass whose runSync only counts calls, while the
 * paused main looper is advanced by fixed times. setUp sets Wi-Fi and initialises the core so that
 * GlobalManager's app state exists. Being logged in is just that state's user field, which
 * tearDown clears for the next test.
 */
package com.qihoo.flexcloud.core.module.autosync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.manager.GlobalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** Content changes trigger one sync, a minute after the last change, and only when logged in. */
@RunWith(RobolectricTestRunner.class)
public class ActionObserverTest {
	private int syncs;

	/**
	 * A field initialiser, so each test instance gets a fresh observer with no pending timer and a
	 * zero count.
	 */
	private final ActionObserver observer = new ActionObserver(RuntimeEnvironment.getApplication(), "test") {
		@Override
		protected void runSync() {
			syncs++;
		}
	};

	@Before
	public void setUp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		CoreEnv.appKey = "test";
		CoreEnv.appVersion = "home";
		CoreEnv.init(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getFilesDir().getPath());
	}

	@After
	public void tearDown() {
		GlobalManager.getInstance().getAppState().user = null;
	}

	@Test
	public void changesAreCombinedIntoOneSyncAfterAQuietMinute() {
		observer.onChange(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals(0, syncs); // not logged in

		GlobalManager.getInstance().getAppState().user = new User();
		observer.onChange(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		observer.onChange(false);
		// Worked times: changes at 0 s and 30 s; at 89 s nothing has run, so the 30 s change
		// restarted the wait; at 91 s, 61 s after that change, exactly one sync has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertEquals(0, syncs);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, syncs);
	}
}
