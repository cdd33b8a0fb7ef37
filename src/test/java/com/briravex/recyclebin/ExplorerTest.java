package com.briravex.recyclebin;

import static com.briravex.recyclebin.RecycleBinRulesTest.add;
import static com.briravex.recyclebin.TestSupport.latestDialog;
import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.RecycleBinRulesTest.explore;
import static com.briravex.recyclebin.RecycleBinRulesTest.message;
import static com.briravex.recyclebin.RecycleBinRulesTest.names;
import static com.briravex.recyclebin.RecycleBinRulesTest.press;
import static com.briravex.recyclebin.RecycleBinRulesTest.rows;
import static com.briravex.recyclebin.TestSupport.texts;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.briravex.dialogs.OpenWithDialog;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.recyclebin.tasks.DeleteRecycledFiles;
import com.briravex.recyclebin.tasks.RestoreRecycledFiles;
import com.briravex.recyclebin.ui.FileListItem;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
	private File root, bin;
	private final long now = System.currentTimeMillis();

	@Before
	public void mount() throws Exception {
		root = TestSupport.mountStorage();
		bin = new File(root, ".recycle");
	}

	/** Opens the row's menu from its dropdown and picks the item at index (restore, delete, view, properties). */
	private static void rowMenu(ListView list, int row, int index) {
		list.getChildAt(row).findViewById(R.id.dropdown).performClick();
		shadowOf(latestDialog().getListView()).performItemClick(index);
		TestSupport.settle();
	}

	private static int icon(ListView list, int row) {
		return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsRecycledEntriesWithNameSizeAndIcon() throws Exception {
		RecycleBinExplorerActivity activity = explore(bin);
		ListView list = activity.findViewById(R.id.files);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_recycle_bin).getVisibility());
		add(bin, root + "/Movies/clip.mp4", "0123456789", now, false);
		add(bin, root + "/Docs", null, now, false).mkdirs();
		add(bin, root + "/notes.txt", null, now, false);
		write(new File(bin, "99"), "no row");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		eventually(Arrays.asList("Docs", "clip.mp4"), () -> names(list));
		assertEquals(Arrays.asList("Docs", "clip.mp4", "10 bytes"), texts(list));
		assertEquals(R.drawable.file_type_is_folder, icon(list, 0));
		assertEquals(R.drawable.file_type_is_video, icon(list, 1));
		assertEquals(View.GONE, activity.findViewById(R.id.empty_recycle_bin).getVisibility());
		File photo = add(bin, root + "/DCIM/photo.jpg", "", now, false);
		try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
		shadowOf(activity).clickMenuItem(R.id.refresh);
		eventually(true, () -> (list.getChildCount() == 3) && (((ImageView) list.getChildAt(2).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable));
	}

	@Test
	public void sortsByNameOrDeletionDateFromTheMenu() throws Exception {
		add(bin, "/b.txt", "b", now - 1000, false);
		add(bin, "/c.txt", "c", now - 3000, false);
		add(bin, "/a.txt", "a", now - 2000, false);
		RecycleBinExplorerActivity activity = explore(bin, "a.txt", "b.txt", "c.txt");
		ListView list = activity.findViewById(R.id.files);
		shadowOf(activity).clickMenuItem(R.id.sort_descending);
		eventually(Arrays.asList("c.txt", "b.txt", "a.txt"), () -> names(list));
		shadowOf(activity).clickMenuItem(R.id.sort_by_deletion_date);
		eventually(Arrays.asList("b.txt", "a.txt", "c.txt"), () -> names(list));
		shadowOf(activity).clickMenuItem(R.id.sort_ascending);
		eventually(Arrays.asList("c.txt", "a.txt", "b.txt"), () -> names(list));
		assertEquals(2, ApplicationPreferences.getInteger(activity, "sort-type", 0));
		assertEquals(1, ApplicationPreferences.getInteger(activity, "sort-mode", 0));
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.sort_by_deletion_date).isChecked() && menu.findItem(R.id.sort_ascending).isChecked());
		assertFalse(menu.findItem(R.id.sort_by_name).isChecked() || menu.findItem(R.id.sort_descending).isChecked());
	}

	@Test
	public void entersRecycledFoldersAndLeavesByTheUpRowAndBack() throws Exception {
		File docs = add(bin, root + "/Docs", null, now, false);
		write(new File(docs, "Sub/c.txt"), "c");
		write(new File(docs, "d.txt"), "d");
		RecycleBinExplorerActivity activity = explore(bin, "Docs");
		ListView list = activity.findViewById(R.id.files);
		View header = activity.findViewById(R.id.folder_info_layout);
		shadowOf(list).performItemClick(0);
		eventually(Arrays.asList(activity.getString(R.string.folder_up), "Sub", "d.txt"), () -> names(list));
		assertEquals(Arrays.asList("Docs"), texts(header));
		shadowOf(list).performItemClick(1);
		eventually(Arrays.asList(activity.getString(R.string.folder_up), "c.txt"), () -> names(list));
		assertEquals(new File(root, "Docs/Sub/c.txt"), ((FileListItem) list.getAdapter().getItem(1)).getRecycledFile().getOriginalFile());
		shadowOf(list).performItemClick(0);
		eventually(Arrays.asList(activity.getString(R.string.folder_up), "Sub", "d.txt"), () -> names(list));
		activity.onBackPressed();
		eventually(Arrays.asList("Docs"), () -> names(list));
		assertEquals(View.GONE, header.getVisibility());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void restoresFromTheRowMenuAndFromASelection() throws Exception {
		add(bin, root + "/Docs/a.txt", "a", now, false);
		add(bin, root + "/Docs/b.txt", "b", now, false);
		add(bin, root + "/c.txt", "c", now, false);
		RecycleBinExplorerActivity activity = explore(bin, "a.txt", "b.txt", "c.txt");
		ListView list = activity.findViewById(R.id.files);
		rowMenu(list, 0, 0);
		eventually(Arrays.asList("b.txt", "c.txt"), () -> names(list));
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.move_files_from_recycle_bin_correct)));
		assertEquals("a", new String(Files.readAllBytes(new File(root, "Docs/a.txt").toPath())));
		shadowOf(activity).clickMenuItem(R.id.enable_select);
		shadowOf(activity).clickMenuItem(R.id.restore_all);
		assertEquals(activity.getString(R.string.move_files_from_recycle_bin_error), ShadowToast.getTextOfLatestToast());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(activity).clickMenuItem(R.id.restore_all);
		eventually(Arrays.asList(), () -> names(list));
		assertEquals(Arrays.asList(), rows());
		assertTrue(new File(root, "Docs/b.txt").exists() && new File(root, "c.txt").exists());
		assertEquals(0, bin.list().length);
	}

	@Test
	public void deletesForGoodAfterConfirmation() throws Exception {
		File a = add(bin, "/a.txt", "a", now, false), b = add(bin, "/b.txt", "b", now, false), c = add(bin, "/c.txt", "c", now, false);
		RecycleBinExplorerActivity activity = explore(bin, "a.txt", "b.txt", "c.txt");
		ListView list = activity.findViewById(R.id.files);
		rowMenu(list, 0, 1);
		assertEquals(activity.getString(R.string.delete_permanent_confirmation), message(latestDialog()));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.exists());
		rowMenu(list, 0, 1);
		press(AlertDialog.BUTTON_POSITIVE);
		eventually(Arrays.asList("b.txt", "c.txt"), () -> names(list));
		assertEquals(activity.getString(R.string.remove_files_correct), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.enable_select);
		shadowOf(list).performItemClick(1);
		TestSupport.settle();
		assertEquals(Arrays.asList(false, true), Arrays.asList(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked(), ((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked()));
		shadowOf(activity).clickMenuItem(R.id.delete_all);
		press(AlertDialog.BUTTON_POSITIVE);
		eventually(Arrays.asList("b.txt"), () -> names(list));
		assertEquals(Arrays.asList(2L), rows());
		assertTrue(!a.exists() && b.exists() && !c.exists());
	}

	@Test
	public void tellsWhenItsTasksAreCancelled() throws Exception {
		// Closed during its first load, the explorer's progress dialog goes with the cancelled load
		ActivityController<RecycleBinExplorerActivity> closed = Robolectric.buildActivity(RecycleBinExplorerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RecycleBinExplorerActivity.class).putExtra(RecycleBinExplorerActivity.RECYCLE_BIN_ROOT_FOLDER, bin.getPath())).create();
		AlertDialog progress = latestDialog();
		assertTrue(progress.isShowing());
		closed.destroy();
		TestSupport.settle();
		assertFalse(progress.isShowing());
		// A cancelled restore or delete is told
		RecycleBinExplorerActivity activity = explore(bin);
		AsyncTask<?, ?, ?>[] tasks = { new RestoreRecycledFiles(activity, new ArrayList<RecycledFile>(), activity), new DeleteRecycledFiles(activity, new ArrayList<RecycledFile>(), activity) };
		for (AsyncTask<?, ?, ?> task : tasks) {
			AsyncTaskUtilities.execute(task);
			task.cancel(true);
		}
		TestSupport.settle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.move_files_from_recycle_bin_cancelled)) && ShadowToast.showedToast(activity.getString(R.string.remove_files_cancelled)));
	}

	@Test
	public void showsTheProperties() throws Exception {
		File file = add(bin, root + "/Music/song.mp3", "12345", now, false);
		RecycleBinExplorerActivity activity = explore(bin, "song.mp3");
		rowMenu(activity.findViewById(R.id.files), 0, 3);
		AlertDialog dialog = latestDialog();
		List<String> texts = texts(dialog.getWindow().getDecorView());
		assertEquals("song.mp3", texts.get(0));
		assertTrue(texts.containsAll(Arrays.asList(root + "/Music/song.mp3", file.getPath(), "5 bytes")));
		Date date = new Date(now);
		assertTrue(texts.contains(DateFormat.getDateFormat(activity).format(date) + " " + DateFormat.getTimeFormat(activity).format(date)));
		assertEquals(R.drawable.file_type_is_audio, shadowOf(((ImageView) dialog.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void viewsContentsThroughTheFileProvider() throws Exception {
		add(bin, root + "/notes.txt", "text", now, false);
		RecycleBinExplorerActivity activity = explore(bin, "notes.txt");
		ListView list = activity.findViewById(R.id.files);
		shadowOf(list).performItemClick(0);
		assertEquals(activity.getString(R.string.cant_locate_viewer_for_file_type), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		for (String viewer : new String[] { "org.one", "org.two" }) {
			ComponentName component = new ComponentName(viewer, viewer + ".Viewer");
			packages.addActivityIfNotPresent(component);
			IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("text/plain");
			packages.addIntentFilterForActivity(component, filter);
			if (viewer.equals("org.one")) rowMenu(list, 0, 2);
			else {
				shadowOf(list).performItemClick(0);
				TestSupport.settle();
				OpenWithDialog chooser = (OpenWithDialog) TestSupport.latestDialog();
				assertEquals(Arrays.asList(activity.getString(R.string.open_with), "org.one.Viewer", "org.two.Viewer"), texts(chooser.getWindow().getDecorView()));
				((ListView) chooser.findViewById(R.id.list)).getChildAt(1).performClick();
				assertFalse(chooser.isShowing());
			}
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(component, started.getComponent());
			assertEquals("content://com.briravex.recyclebin.files-provider/external/.recycle/1", started.getData().toString());
			assertEquals("text/plain", started.getType());
			assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		}
	}
}
