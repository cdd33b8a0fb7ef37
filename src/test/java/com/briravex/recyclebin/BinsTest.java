package com.briravex.recyclebin;

import static com.briravex.recyclebin.RecycleBinRulesTest.add;
import static com.briravex.recyclebin.TestSupport.latestDialog;
import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.RecycleBinRulesTest.message;
import static com.briravex.recyclebin.RecycleBinRulesTest.press;
import static com.briravex.recyclebin.RecycleBinRulesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.widget.ImageView;
import android.widget.ListView;

import com.briravex.recyclebin.tasks.DeleteRecycleBin;
import com.briravex.recyclebin.ui.PreferencesActivity;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BinsTest {
	private static int icon(ListView list) {
		return (list.getChildCount() == 0) ? 0 : shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void binsMenuAndBinContextMenu() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle");
		RecycleBinsEnumeratorActivity activity = Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.recycle_bins);
		eventually(R.drawable.file_type_is_recycle_bin, () -> icon(list));
		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(Html.fromHtml(activity.getString(R.string.how_it_works)).toString(), message(latestDialog()));
		shadowOf(activity).clickMenuItem(R.id.preferences);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		File file = add(bin, root + "/a.txt", "a", System.currentTimeMillis(), false);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		eventually(R.drawable.file_type_is_recycle_bin_full, () -> icon(list));
		list.getChildAt(0).findViewById(R.id.file_layout).performLongClick();
		shadowOf(latestDialog().getListView()).performItemClick(0);
		Intent explore = shadowOf(activity).getNextStartedActivity();
		assertEquals(RecycleBinExplorerActivity.class.getName(), explore.getComponent().getClassName());
		assertEquals(bin.getPath(), explore.getStringExtra("root-folder"));
		assertEquals(root.getName(), explore.getStringExtra("name"));
		list.getChildAt(0).findViewById(R.id.file_layout).performLongClick();
		shadowOf(latestDialog().getListView()).performItemClick(1);
		assertEquals(activity.getString(R.string.delete_all_confirmation), message(latestDialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		eventually(activity.getString(R.string.remove_files_correct), ShadowToast::getTextOfLatestToast);
		assertFalse(file.exists() || bin.exists());
		assertEquals(Arrays.asList(), rows());
		// A cancelled delete is told too
		DeleteRecycleBin cancelled = new DeleteRecycleBin(activity, bin, activity);
		AsyncTaskUtilities.execute(cancelled);
		cancelled.cancel(true);
		eventually(activity.getString(R.string.remove_files_cancelled), ShadowToast::getTextOfLatestToast);
	}
}
