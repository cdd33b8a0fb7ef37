/*
 * Checks the recycle bin's rules directly. Rows whose recycled file is gone are dropped at start,
 * and the purge takes only automatic entries older than the day setting. A restore of entries
 * sharing an original path asks first, and a child inside a recycled folder maps back under that
 * folder's original path. The static helpers build rows through the app's database class and then
 * rewrite their deletion time with plain SQL. Other test classes import add, rows, message and
 * DAY.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.TestSupport.latestDialog;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.recyclebin.tasks.PurgeDatabase;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the recycle bin jobs rest on, and the helpers the other tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class RecycleBinRulesTest {
	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/** Adds a row through the app's database, gives it the deletion time, and writes content (if any) to its file bin/id. */
	static File add(File bin, String original, String content, long time, boolean automatic) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RecycleBinDatabase database = new RecycleBinDatabase(app);
		database.open();
		long id = database.insert(original, bin.getPath(), automatic);
		database.close();
		// The insert takes no time, so the row's deletion_time is set here by opening the
		// recycle_bin.db file directly.
		SQLiteDatabase sql = SQLiteDatabase.openDatabase(app.getDatabasePath("recycle_bin.db").getPath(), null, 0);
		sql.execSQL("UPDATE recycle_bin SET deletion_time=? WHERE _id=?", new Object[] { time, id });
		sql.close();
		// With null content no file is made, which leaves a row with nothing in the bin; either
		// way the path returned is bin/id, such as bin/1 for the first row.
		return (content == null) ? new File(bin, Long.toString(id)) : write(new File(bin, Long.toString(id)), content);
	}

	/** The row ids of the app's database. */
	static List<Long> rows() {
		RecycleBinDatabase database = new RecycleBinDatabase(RuntimeEnvironment.getApplication());
		List<Long> ids = new ArrayList<>();
		// If open returns false the cursor is null and the loop throws, which leaves through the
		// catch like any other failure.
		try (Cursor cursor = database.open() ? database.select() : null) {
			while (cursor.moveToNext()) ids.add(cursor.getLong(0));
		} catch (Exception e) {
			// Rethrown unchecked so that rows can serve as a Supplier for eventually.
			throw new RuntimeException(e);
		} finally {
			database.close();
		}
		return ids;
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.description)).getText().toString();
	}

	/** Presses a button of the latest dialog; its click reaches the app through the main looper. */
	static void press(int button) {
		latestDialog().getButton(button).performClick();
		TestSupport.settle();
	}

	/** Opens the bin's explorer as the bins list does, and waits until it shows the names given. */
	static RecycleBinExplorerActivity explore(File bin, String... names) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecycleBinExplorerActivity.class)
				.putExtra(RecycleBinExplorerActivity.RECYCLE_BIN_ROOT_FOLDER, bin.getPath()).putExtra(RecycleBinExplorerActivity.RECYCLE_BIN_NAME, "bin");
		RecycleBinExplorerActivity activity = Robolectric.buildActivity(RecycleBinExplorerActivity.class, intent).setup().get();
		// Polls until the shown names match exactly, order included, since the list may be filled
		// only after the looper and tasks settle.
		eventually(Arrays.asList(names), () -> names(activity.findViewById(R.id.files)));
		return activity;
	}

	/** The names the list shows, in order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		// Reads only the child views the list has laid out, so this sees the visible rows rather
		// than every adapter entry.
		for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	@Test
	public void sanitisingAtStartDropsRowsWhoseFileIsGone() throws Exception {
		File bin = new File(TestSupport.mountStorage(), ".recycle");
		long now = System.currentTimeMillis();
		add(bin, "/a", "a", now, false);
		add(bin, "/b", null, now, false);
		// Its bin folder doesn't exist; the expected ids show this row is kept, unlike row 2,
		// whose bin exists but whose file was never written.
		add(new File("/proc/no-bin"), "/c", null, now, false);
		Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup();
		// Row 1, whose file is present, and row 3 stay; row 2 goes.
		eventually(Arrays.asList(1L, 3L), RecycleBinRulesTest::rows);
	}

	@Test
	public void purgeTakesOnlyAutomaticFilesOlderThanTheSetting() throws Exception {
		File bin = new File(TestSupport.mountStorage(), ".recycle");
		long now = System.currentTimeMillis();
		File old = add(bin, "/old", "a", now - 8 * DAY, true), young = add(bin, "/young", "b", now - 6 * DAY, true), manual = add(bin, "/manual", "c", now - 30 * DAY, false);
		Application app = RuntimeEnvironment.getApplication();
		// A one-element array, so the completion callback's lambda can count runs.
		int[] ended = { 0 };
		for (int days : new int[] { -7, 7 }) {
			// A setting of zero or less turns the purge off; the sign keeps the days for later.
			ApplicationPreferences.putInteger(app, "automatically_delete_recycled_files", days);
			AsyncTaskUtilities.execute(new PurgeDatabase(app, () -> ended[0]++));
			// The count is cumulative: 1 after the disabled run, 2 after the enabled one.
			eventually(days > 0 ? 2 : 1, () -> ended[0]);
			// With 7 days, row 1 (automatic, 8 days old) goes; row 2 is automatic but 6 days old
			// and row 3 is 30 days old but manual, so both stay.
			assertEquals(days > 0 ? Arrays.asList(2L, 3L) : Arrays.asList(1L, 2L, 3L), rows());
		}
		assertTrue(!old.exists() && young.exists() && manual.exists());
	}

	@Test
	public void restoreAsksFirstWhenTwoSelectedEntriesShareAnOriginalPath() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle"), target = new File(root, "Docs/b.txt");
		long now = System.currentTimeMillis();
		add(bin, new File(root, "Docs/a.txt").getPath(), "a", now, false);
		add(bin, target.getPath(), "b1", now, false);
		add(bin, target.getPath(), "b2", now, false);
		// Entries are listed by file name, so the two rows sharing Docs/b.txt both show as b.txt.
		RecycleBinExplorerActivity activity = explore(bin, "a.txt", "b.txt", "b.txt");
		ListView list = activity.findViewById(R.id.files);
		shadowOf(activity).clickMenuItem(R.id.enable_select);
		// With selection enabled, clicking each of the three rows selects them all.
		for (int i = 0; i < 3; i++) shadowOf(list).performItemClick(i);
		shadowOf(activity).clickMenuItem(R.id.restore_all);
		assertEquals(activity.getString(R.string.possible_conflict_confirmation), message(latestDialog()));
		assertEquals(Arrays.asList(1L, 2L, 3L), rows());
		press(AlertDialog.BUTTON_POSITIVE);
		// Once confirmed, every row goes and both original paths hold a file again.
		eventually(Arrays.asList(), RecycleBinRulesTest::rows);
		assertTrue(target.exists() && new File(root, "Docs/a.txt").exists());
	}

	@Test
	public void aRecycledFolderChildMapsUnderItsOriginalPath() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle");
		// Null content makes no file, so the returned bin/1 becomes a folder when the write below
		// makes its parent folders; the row's deletion time is 1234.
		File folder = add(bin, root + "/Docs", null, 1234L, false);
		write(new File(folder, "a/b.txt"), "b");
		RecycleBinDatabase database = new RecycleBinDatabase(RuntimeEnvironment.getApplication());
		database.open();
		// The parent is read while the database is open; the child is then built from the parent
		// alone.
		RecycledFile parent = RecycledFile.createNew(folder, database);
		database.close();
		RecycledFile child = RecycledFile.createNew(new File(folder, "a/b.txt"), parent);
		// The child's path inside the recycled folder, a/b.txt, is appended to the parent's
		// original root/Docs.
		assertEquals(new File(root, "Docs/a/b.txt"), child.getOriginalFile());
		assertEquals(new File(folder, "a/b.txt"), child.getRecycledFile());
		assertEquals(bin.getPath(), child.getRecycleBinPathname());
		assertEquals(1234L, child.getDeletionTime());
		// A file that isn't under the parent's recycled folder yields null.
		assertNull(RecycledFile.createNew(new File(bin, "elsewhere"), parent));
	}
}
