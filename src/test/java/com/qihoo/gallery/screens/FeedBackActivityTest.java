/*
 * Tests the feedback screen's submit button, each time from a fresh process state. With both
 * fields filled, the activity finishes and the text and the contact both appear in the
 * umeng_feedback preferences. With both fields empty, it shows the incomplete-input toast and
 * stays open.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.qihoo.gallery.R;
import com.qihoo.gallery.feedback.FeedBackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Feedback is kept with the contact given, and an empty one is refused. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    @Test
    public void submitKeepsTheFeedback() throws Exception {
        ScreenData.newProcess();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.feedback_content_edit)).setText("相册很好用");
        ((EditText) activity.findViewById(R.id.feedback_contact_edit)).setText("13800000000");
        activity.findViewById(R.id.submit_button).performClick();
        // Runs the main-looper work that the click posted, so finishing and saving are visible
        // before the asserts.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        // Turning the whole preference map into a string checks both values without depending on
        // their key names.
        String kept = activity.getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE)
                .getAll().toString();
        // The string doubles as the failure message, so a failing run prints what was actually
        // stored.
        assertTrue(kept, kept.contains("相册很好用") && kept.contains("13800000000"));
    }

    @Test
    public void emptyFeedbackIsRefused() throws Exception {
        ScreenData.newProcess();
        FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        // No text is set, so both fields are empty when submitted.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.feedback_input_incomplete), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
