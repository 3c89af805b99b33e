/*
 * Robolectric tests of the user info screen. Once login info is saved, the screen shows the
 * nickname, opens the nickname editor from its row, and opens an image picker from the avatar
 * row's dialog. With nothing saved, the screen finishes during setup.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.personalcenter.UserinfoEditActivity;
import com.qihoo.gallery.personalcenter.dlg.NicknameAndModelDlg;
import com.qihoo360.accounts.login.UserLoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The user info screen of the signed-in user, its nickname editor and avatar picker, and no screen when signed out. */
@RunWith(RobolectricTestRunner.class)
public class UserinfoEditActivityTest {

    @Before
    public void setUp() throws Exception {
        ScreenData.mediaWithTwoAlbums();
        ScreenData.startDataModules();
    }

    @Test
    public void showsTheUserAndEditsTheNickname() {
        // The sixth argument is the value that the screen then shows as the nickname and that the
        // editor starts with.
        UserLoginManager.getInstance().saveLoginInfo("tom", "1001", "Q=q1;T=t1", "tom", "", "汤姆", "", "", 0, true, "");
        // Lets any work queued by saving the login run before the screen is built.
        ShadowLooper.idleMainLooper();
        UserinfoEditActivity activity = Robolectric.buildActivity(UserinfoEditActivity.class).setup().get();
        TextView nickname = (TextView) activity.findViewById(R.id.userinfo_item_username)
                .findViewById(R.id.userinfo_item_right_text);
        assertEquals("汤姆", nickname.getText().toString());

        activity.findViewById(R.id.userinfo_item_username).findViewById(R.id.userinfo_item_area).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(NicknameAndModelDlg.class.getName(), edit.getComponent().getClassName());
        // Built from the captured intent, so the editor starts with whatever the screen passed to
        // it.
        NicknameAndModelDlg dlg = Robolectric.buildActivity(NicknameAndModelDlg.class, edit).setup().get();
        assertEquals("汤姆", ((EditText) dlg.findViewById(R.id.name_edit)).getText().toString());
        // An empty nickname is refused before anything is sent.
        dlg.findViewById(R.id.edit_clear).performClick();
        dlg.findViewById(R.id.button_commit).performClick();
        assertEquals(dlg.getString(R.string.user_center_profile_nickname_empty), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the editor open.
        assertFalse(dlg.isFinishing());

        // The avatar: picking one from the gallery (the device's card is mounted) opens the image picker.
        activity.findViewById(R.id.userinfo_item_usericon).findViewById(R.id.userinfo_item_area).performClick();
        // The latest dialog is the one that the avatar click opened; its user_icon_sel choice
        // picks from the gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.user_icon_sel).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void signedOutUserGetsNoScreen() {
        // This test saves no login info, so the screen is already finishing once setup returns.
        UserinfoEditActivity activity = Robolectric.buildActivity(UserinfoEditActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
