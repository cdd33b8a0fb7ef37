package com.briravex.recyclebin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.recyclebin.ui.RecycleBinListItem;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherListsTheStorageBinThenRefusesTheSignature() throws Exception {
		File root = TestSupport.mountStorage();
		RecycleBinsEnumeratorActivity activity = Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup().get();
		TestSupport.settle();
		ListView list = activity.findViewById(R.id.recycle_bins);
		assertEquals(1, list.getAdapter().getCount());
		RecycleBinListItem bin = (RecycleBinListItem) list.getAdapter().getItem(0);
		assertEquals(new File(root, ".recycle").getPath(), bin.getFile().getPath());
		assertTrue(bin.isEmpty());
		AlertDialog dialog = TestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.invalid_app_signature), ((TextView) dialog.findViewById(R.id.description)).getText().toString());
		assertEquals(activity.getString(R.string.exit_button), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
