/*
 * Shows the dialog from CreateInputDialog in setup and keeps its AlertDialog and text field, then
 * checks what each button sends to native. The log is cleared only after the dialog is up, so each
 * test sees just the ProcessInputText line its click records.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Text input: the dialog that CreateInputDialog shows. */
@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {
    private AlertDialog dialog;
    private EditText field;

    @Before
    public void showDialog() throws Exception {
        ProjectY activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        activity.CreateInputDialog("Name your map", "Map 1");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's custom view is the text field itself, hence the direct cast.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        field = (EditText) shadowOf(dialog).getView();
        NativeLog.clear();
    }

    @Test
    public void okGivesTheTypedText() throws Exception {
        // The title is fixed, while the prompt and the starting text come from CreateInputDialog's
        // two arguments.
        assertEquals("ProjectY", shadowOf(dialog).getTitle().toString());
        assertEquals("Name your map", shadowOf(dialog).getMessage().toString());
        assertEquals("Map 1", field.getText().toString());
        // One line at most, and input is capped at 250 characters: setting 300 leaves 250.
        assertEquals(1, field.getMaxLines());
        field.setText("x".repeat(300));
        assertEquals(250, field.getText().length());

        field.setText("Harbour");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK sends the typed text followed by 0.
        assertEquals(List.of("ProcessInputText Harbour 0"), NativeLog.calls());
    }

    @Test
    public void cancelGivesAnEmptyText() throws Exception {
        field.setText("Harbour");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel sends an empty text (hence the two spaces) followed by 1, whatever was typed.
        assertEquals(List.of("ProcessInputText  1"), NativeLog.calls());
    }
}
