/*
 * Tests the login guide screen, started from the application context in a new task as the home
 * screen's notify bar starts it. Its text names a photo count derived from a stored average. The
 * login button opens the account screen and finishes the guide. The back button finishes it
 * without starting anything.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.guide.LoginGuideActivity;
import com.qihoo.utils.PreferenceUtils;
import com.qihoo360.accounts.ui.view.UCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login guide leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginGuideActivityTest {

    @Test
    public void openLeadsToTheLoginScreen() throws Exception {
        LoginGuideActivity guide = start();
        // Falls back to 100 when the key is unset, and the cast requires the stored value to be a
        // Long.
        long average = (Long) PreferenceUtils.getValue("sp_key_average_pic_size", 100L);
        // The expected count is five times the average, so the default 100 gives 500 followed by
        // 张.
        assertTrue(((TextView) guide.findViewById(R.id.text)).getText().toString().contains(average * 5 + "张"));
        guide.findViewById(R.id.login_click).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(UCActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void backClosesWithoutLogin() throws Exception {
        LoginGuideActivity guide = start();
        guide.findViewById(R.id.qihoo_accounts_top_back).performClick();
        assertTrue(guide.isFinishing());
        // Null means the back button started no activity.
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    /** As the home screen's notify bar starts it: from the application context, in a new task. */
    private LoginGuideActivity start() throws Exception {
        ScreenData.newProcess();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginGuideActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(LoginGuideActivity.class, intent).setup().get();
    }
}
