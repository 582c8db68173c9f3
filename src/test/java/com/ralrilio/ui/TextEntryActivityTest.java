/*
 * Robolectric tests that open TextEntryActivity through start with a CURRENT_TEXT extra, then
 * check what it shows and what it returns when OK or cancel is clicked. OK is expected to finish
 * with RESULT_OK and the field's text as RETURN_TEXT. Cancel is expected to finish with
 * RESULT_CANCELED and no result intent. The field is found by R.color.abc_search_url_text_holo,
 * the id the activity's layout gives it.
 */
package com.ralrilio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ralrilio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A caller starts TextEntryActivity with CURRENT_TEXT and gets the edited text back as
 * RETURN_TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class TextEntryActivityTest {

    @Test
    public void editedTextIsReturnedToTheCaller() {
        TextEntryActivity activity = start("Váci út 80");
        EditText field = activity.findViewById(R.color.abc_search_url_text_holo);
        assertEquals("Váci út 80", field.getText().toString());
        // Only its own views of the layout it shares with the alarm popup
        assertTrue(field.isShown());
        // The popup's show-on-map button sits in the same layout but stays hidden here.
        assertFalse(activity.findViewById(R.id.notification_dialog_show_on_map).isShown());

        field.setText("Váci út 82, trafipax a buszmegálló után");
        // The text returned is what the field holds at the click, not the CURRENT_TEXT passed in.
        activity.findViewById(R.id.btn_dialog_ok_report).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Váci út 82, trafipax a buszmegálló után", shadowOf(activity).getResultIntent().getStringExtra("RETURN_TEXT"));
    }

    @Test
    public void placeholderTextLeavesTheFieldEmptyAndCancelReturnsNothing() {
        TextEntryActivity activity = start(RuntimeEnvironment.getApplication().getString(R.string.text_entry_placeholder));
        EditText field = activity.findViewById(R.color.abc_search_url_text_holo);
        // The placeholder string counts as no text, so the field starts empty instead of showing
        // it.
        assertEquals("", field.getText().toString());

        activity.findViewById(R.id.btn_dialog_cancel_report).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel sets no result intent at all, so a caller gets no RETURN_TEXT.
        assertNull(shadowOf(activity).getResultIntent());
    }

    /**
     * Builds the CURRENT_TEXT intent, checks that the manifest resolves it, then runs the activity
     * through create, start and resume.
     */
    private static TextEntryActivity start(String currentText) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextEntryActivity.class)
                .putExtra("CURRENT_TEXT", currentText);
        // Declared, so a caller's startActivityForResult reaches it
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return Robolectric.buildActivity(TextEntryActivity.class, intent).setup().get();
    }
}
