/*
 * Exercises the shared dialogs on a plain host activity. Each dialog is given an OK button, shown
 * and then read through its visible texts, its buttons or its views. The tests cover what each
 * layout shows, when OK is enabled for required text, how the ranged integer dialog maps values
 * onto its seek bar, and how its box can disable the bar. They also cover the message dialog's
 * don't-show-again box and the progress viewer, which is shown and hidden by activity.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.briravex.dialogs.EditTextDialog;
import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private Activity iActivity;

	@Before
	public void start() {
		// A new host per test, so dialogs from one test do not carry into the next.
		iActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static <D extends AlertDialog> D shown(D dialog) {
		// OK is set before show(), so getButton finds it afterwards; with a null listener it has
		// no action of its own.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
		dialog.show();
		return dialog;
	}

	private static List<String> texts(Dialog dialog) {
		// Texts come in TestSupport's order over the decor view, and the expected lists follow it.
		return TestSupport.texts(dialog.getWindow().getDecorView());
	}

	private static boolean okEnabled(AlertDialog dialog) {
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void eachDialogShowsItsLayout() {
		assertEquals(Arrays.asList("Name", "OK"), texts(shown(new EditTextDialog(iActivity, "Name", false))));
		// Read as minimum 1, value 5, maximum 9 and step 1, the dialog shows "5" beside the "Off"
		// box text.
		assertEquals(Arrays.asList("Title", "Subtitle", "5", "Off", "OK"), texts(shown(new RangedIntegerSelectionDialog(iActivity, "Title", "Subtitle", "Off", false, true, 1, 5, 9, 1))));
		assertEquals(Arrays.asList("Message", "OK"), texts(shown(new ShowMessageDialog(iActivity, "Message"))));
		// The null second label leaves that label out, while its field "b" is still listed.
		assertEquals(Arrays.asList("Label 1", "a", "b", "Label 3", "c", "OK"), texts(shown(new MultiEditTextDialog(iActivity, "a", "b", "c", false, false, false, "Label 1", null, "Label 3"))));
		HtmlViewerDialog html = shown(new HtmlViewerDialog(iActivity, "file:///android_asset/licenses/licenses.html"));
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) html.findViewById(R.id.web_view)).getLastLoadedUrl());
		// The progress viewer is shown and hidden by activity, with no dialog object passed in.
		ProgressDialogViewer.show(iActivity);
		Dialog progress = TestSupport.latestDialog();
		assertTrue(progress.isShowing() && texts(progress).contains(iActivity.getString(R.string.loading)));
		ProgressDialogViewer.hide(iActivity);
		assertFalse(progress.isShowing());
		// One the user cancelled is gone for good: the next show() shows a new one
		ProgressDialogViewer.show(iActivity, true);
		TestSupport.latestDialog().cancel();
		ProgressDialogViewer.hide(iActivity);
		ProgressDialogViewer.show(iActivity);
		// A new dialog is showing, so the cancelled one was not reused.
		assertTrue(TestSupport.latestDialog().isShowing());
		ProgressDialogViewer.hide(iActivity);
	}

	@Test
	public void textDialogsNeedTheirRequiredText() {
		EditTextDialog required = shown(new EditTextDialog(iActivity, "", false));
		// An empty text starts with OK disabled when the last argument is false.
		assertFalse(okEnabled(required));
		((EditText) required.findViewById(R.id.name)).setText("x");
		assertTrue(okEnabled(required));
		// With true as the last argument, an empty name is accepted.
		assertTrue(okEnabled(shown(new EditTextDialog(iActivity, "", true))));

		// The second field is required, the first is not
		MultiEditTextDialog multi = shown(new MultiEditTextDialog(iActivity, "a", "", true, false, "Name", "Key"));
		// Only two labels are given, so the third field is gone.
		assertEquals(View.GONE, multi.findViewById(R.id.name_3).getVisibility());
		assertFalse(okEnabled(multi));
		((EditText) multi.findViewById(R.id.name_2)).setText("k");
		assertTrue(okEnabled(multi));
		((EditText) multi.findViewById(R.id.name_1)).setText("");
		// Clearing the optional first field keeps OK on, and clearing the required second field
		// turns it off.
		assertTrue(okEnabled(multi));
		((EditText) multi.findViewById(R.id.name_2)).setText("");
		assertFalse(okEnabled(multi));
	}

	@Test
	public void rangedDialogStepsAndCheckbox() {
		// 10 to 57 in steps of 5: the bar has 9 steps, 23 rounds down to 20
		RangedIntegerSelectionDialog dialog = shown(new RangedIntegerSelectionDialog(iActivity, "T", null, "Off", false, true, 10, 23, 57, 5));
		SeekBar bar = dialog.findViewById(R.id.seekbar);
		// (57 - 10) / 5 = 9.4, truncated to 9 steps.
		assertEquals(9, bar.getMax());
		// getProgress returns the value, 10 + 2 × 5 = 20, not the bar position.
		assertEquals(20, dialog.getProgress());
		bar.setProgress(9);
		// Position 9 maps to 10 + 9 × 5 = 55, so 57 itself cannot be reached.
		assertEquals(55, dialog.getProgress());
		assertTrue(texts(dialog).contains("55"));
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		assertTrue(dialog.isChecked());
		// This dialog has the disabling flag set, so ticking the box turns the bar off.
		assertFalse(bar.isEnabled());
		// Without the disabling flag the box leaves the bar alone; without a text there is no box
		dialog = shown(new RangedIntegerSelectionDialog(iActivity, "T", null, "Off", true, false, 1, 5, 9, 1));
		assertTrue(dialog.findViewById(R.id.seekbar).isEnabled());
		// The short constructor takes no box text.
		dialog = shown(new RangedIntegerSelectionDialog(iActivity, "T", null, 1, 5, 9));
		assertEquals(View.GONE, dialog.findViewById(R.id.check).getVisibility());
		assertTrue(dialog.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void messageDialogDontShowAgain() {
		// With false, the box is shown unticked with the default text.
		ShowMessageDialog dialog = shown(new ShowMessageDialog(iActivity, "Message", false));
		CheckBox box = dialog.findViewById(R.id.checkbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals(iActivity.getString(R.string.dont_show_anymore), box.getText().toString());
		assertFalse(dialog.isNotShowAnymoreChecked());
		box.performClick();
		assertTrue(dialog.isNotShowAnymoreChecked());
		// The four-argument form takes its own box text, and true starts it ticked.
		dialog = shown(new ShowMessageDialog(iActivity, "Message", "Never again", true));
		assertTrue(dialog.isNotShowAnymoreChecked());
		assertTrue(texts(dialog).contains("Never again"));
		dialog = shown(new ShowMessageDialog(iActivity, "Message"));
		assertEquals(View.GONE, dialog.findViewById(R.id.checkbox).getVisibility());
		// With no box, the dialog reports unticked.
		assertFalse(dialog.isNotShowAnymoreChecked());
	}
}
