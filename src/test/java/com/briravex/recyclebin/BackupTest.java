package com.briravex.recyclebin;

import static com.briravex.recyclebin.RecycleBinRulesTest.add;
import static com.briravex.recyclebin.TestSupport.latestDialog;
import static com.briravex.recyclebin.RecycleBinRulesTest.message;
import static com.briravex.recyclebin.RecycleBinRulesTest.press;
import static com.briravex.recyclebin.RecycleBinRulesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/** Picks restore_data in the bins menu, accepts its notice and gives the toast that follows. */
	private static String restore(RecycleBinsEnumeratorActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.restore_data);
		press(AlertDialog.BUTTON_POSITIVE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void backupNeedsProAndRestoreNeedsTheLocatorAndAnEmptyDatabase() throws Exception {
		File root = TestSupport.mountStorage(), backups = new File(root, "RecycleBin");
		add(new File(root, ".recycle"), root + "/a.txt", "a", System.currentTimeMillis(), false);
		RecycleBinsEnumeratorActivity activity = Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup().get();
		TestSupport.settle();
		shadowOf(activity).clickMenuItem(R.id.backup_data);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.backup_settings_unavailable_in_freeware_version), message(latestDialog()));
		assertEquals(activity.getString(R.string.buy_it), latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(RecycleBinsEnumeratorActivity.backupExists(activity));
		// The test's own purchase, handed to the app's observer as the billing library would.
		TestSupport.handInPurchase();
		ApplicationPreferences.putInteger(activity, "sort-mode", 2);
		shadowOf(activity).clickMenuItem(R.id.backup_data);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.backup_settings_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(RecycleBinsEnumeratorActivity.backupExists(activity) && new File(backups, "recycle_bin.db").exists());
		ApplicationPreferences.putInteger(activity, "sort-mode", 1);
		assertEquals(activity.getString(R.string.restore_settings_unavailable_due_to_current_database_not_empty), restore(activity));
		RecycleBinDatabase database = new RecycleBinDatabase(activity);
		database.open();
		database.delete(1);
		database.close();
		assertEquals(activity.getString(R.string.restore_settings_ok), restore(activity));
		assertEquals(Arrays.asList(1L), rows());
		assertEquals(2, ApplicationPreferences.getInteger(activity, "sort-mode", 0));
		new File(backups, ".backup").delete();
		database.open();
		database.delete(1);
		database.close();
		assertEquals(activity.getString(R.string.restore_settings_error), restore(activity));
		assertEquals(Arrays.asList(), rows());
	}
}
