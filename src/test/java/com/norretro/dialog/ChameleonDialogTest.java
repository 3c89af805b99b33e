/*
 * Exercises ChameleonDialog under Robolectric with one builder that sets a title, a message and
 * two button texts, and whose listener records each click in calls and the dialog it got in
 * clicked. The first test checks the shown texts and the hidden checkbox area, then clicks each
 * button on its own dialog and expects the callback followed by dismissal. The second test hides
 * both buttons and checks that a long message's scroll area is capped at a quarter of the screen
 * height.
 */
package com.norretro.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.norretro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChameleonDialogTest {

    /**
     * Holds the callback order for every dialog built in one test; JUnit makes a new test instance
     * per test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private DialogInterface clicked;

    /**
     * Each call sets up a new Activity to host the dialog and returns the builder before create(),
     * so a test can still replace the message or hide the buttons.
     */
    private ChameleonDialog.Builder builder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new ChameleonDialog.Builder(activity)
                .setTitle("删除照片")
                .setMessage("确定删除选中的照片吗？")
                .setPositiveText("删除")
                .setNegativeText("取消")
                .setButtonListener(new ChameleonDialog.ButtonListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog) {
                        calls.add("positive");
                        clicked = dialog;
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog) {
                        calls.add("negative");
                        clicked = dialog;
                    }
                });
    }

    @Test
    public void showsTextAndButtonsCallBackThenDismiss() {
        ChameleonDialog dialog = builder().create();
        dialog.show();
        assertTrue(dialog.isShowing());
        assertEquals("删除照片", ((TextView) dialog.findViewById(R.id.common_dialog_title)).getText().toString());
        assertEquals("确定删除选中的照片吗？", ((TextView) dialog.findViewById(R.id.common_dialog_content)).getText().toString());
        // The builder sets no checkbox, so its container is expected to stay hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.checkbox_container).getVisibility());

        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(dialog.findViewById(R.id.common_dialog_positive_btn).performClick());
        assertEquals("[positive]", calls.toString());
        // The listener is handed the dialog itself as its DialogInterface.
        assertSame(dialog, clicked);
        assertFalse(dialog.isShowing());

        // A second dialog is needed because the positive click dismissed the first; calls keeps
        // the earlier entry, which gives the two-item list below.
        ChameleonDialog second = builder().create();
        second.show();
        second.findViewById(R.id.common_dialog_negative_btn).performClick();
        assertEquals("[positive, negative]", calls.toString());
        assertFalse(second.isShowing());
    }

    @Test
    public void hiddenButtonsAndLongMessageCappedToAQuarterOfTheScreen() {
        StringBuilder longText = new StringBuilder();
        // 200 repetitions make the text much taller than a quarter of the screen.
        for (int i = 0; i < 200; i++) {
            longText.append("很长的说明文字 ");
        }
        ChameleonDialog dialog = builder().setMessage(longText).hideButtons().create();
        dialog.show();
        // Runs pending main-looper tasks before the height is read; the cap is expected to be in
        // place afterwards.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, dialog.findViewById(R.id.common_dialog_positive_btn).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.common_dialog_negative_btn).getVisibility());
        // The cap is the truncated quarter of the dialog's screenHeight; for example, 1602 px
        // gives 400.
        int cap = (int) (dialog.screenHeight * 0.25);
        assertEquals(cap, dialog.contentScroll.getLayoutParams().height);
    }
}
