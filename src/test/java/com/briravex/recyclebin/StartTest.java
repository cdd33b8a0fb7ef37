/*
 * Launches the bins list on mounted storage and checks what it shows: exactly one bin, the
 * storage's empty .recycle folder, and two dialogs. At the bottom is the signature refusal with an
 * exit button, and over it the how-it-works text.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.RecycleBinRulesTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.text.Html;
import android.widget.ListView;

import com.briravex.recyclebin.ui.RecycleBinListItem;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherListsTheStorageBinThenRefusesTheSignature() throws Exception {
		File root = TestSupport.mountStorage();
		// A new process, in which the how-it-works dialog has not been shown yet
		Field shown = RecycleBinsEnumeratorActivity.class.getDeclaredField("iHowItWorksDialogShowed");
		shown.setAccessible(true);
		// The field is static, hence the null target; clearing it undoes whatever an earlier test
		// in the same run left there.
		shown.setBoolean(null, false);
		RecycleBinsEnumeratorActivity activity = Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup().get();
		TestSupport.settle();
		ListView list = activity.findViewById(R.id.recycle_bins);
		assertEquals(1, list.getAdapter().getCount());
		RecycleBinListItem bin = (RecycleBinListItem) list.getAdapter().getItem(0);
		assertEquals(new File(root, ".recycle").getPath(), bin.getFile().getPath());
		assertTrue(bin.isEmpty());
		// The signature dialog, and on this first run the how-it-works dialog over it
		List<AlertDialog> dialogs = TestSupport.openDialogs();
		// Dialogs come bottom first, so index 0 is the signature dialog.
		assertEquals(2, dialogs.size());
		assertEquals(activity.getString(R.string.invalid_app_signature), message(dialogs.get(0)));
		assertEquals(activity.getString(R.string.exit_button), dialogs.get(0).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The dialog shows the HTML rendered, so the expected text is the string passed through
		// Html.fromHtml.
		assertEquals(Html.fromHtml(activity.getString(R.string.how_it_works)).toString(), message(dialogs.get(1)));
	}
}
