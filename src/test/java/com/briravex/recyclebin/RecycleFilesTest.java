package com.briravex.recyclebin;

import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.tasks.RecycleFiles;
import com.briravex.recyclebin.ui.RecycleFilesActivity;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecycleFilesTest {
	private static RecycleFilesActivity start(Intent intent) {
		RecycleFilesActivity activity = Robolectric.buildActivity(RecycleFilesActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void sharedFilesMeetTheSignatureCheckThenMoveIntoTheBin() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle");
		File a = write(new File(root, "Docs/a.txt"), "a"), b = write(new File(root, "b.txt"), "b");
		start(new Intent(Intent.ACTION_SEND));
		assertEquals(1, ShadowToast.shownToastCount());
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a.txt")));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>()));
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.move_files_to_recycle_bin_error), ShadowToast.getTextOfLatestToast());
		RecycleFilesActivity activity = start(new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b), Uri.fromFile(a)))));
		assertEquals(activity.getString(R.string.invalid_app_signature), ShadowToast.getTextOfLatestToast());
		assertTrue(a.exists() && b.exists());
		// Behind the check: the task as the activity starts it, with the files it received. A
		// plain file where the bin belongs makes the move fail, and the shared file stays.
		write(bin, "");
		ShadowToast.reset();
		AsyncTaskUtilities.execute(new RecycleFiles(activity, Arrays.asList(b), activity));
		eventually(true, () -> ShadowToast.showedToast(activity.getString(R.string.move_files_to_recycle_bin_error)));
		assertTrue(b.exists() && bin.delete());
		AsyncTaskUtilities.execute(new RecycleFiles(activity, Arrays.asList(a, b), activity));
		eventually(true, () -> ShadowToast.showedToast(activity.getString(R.string.move_files_to_recycle_bin_correct)));
		assertFalse(a.exists() || b.exists());
		RecycleBinDatabase database = new RecycleBinDatabase(activity);
		database.open();
		Cursor cursor = database.select();
		// The failed move's row stays.
		assertTrue(cursor.moveToNext());
		for (File file : new File[] { a, b }) {
			assertTrue(cursor.moveToNext());
			assertEquals(file.getPath(), cursor.getString(1));
			assertEquals(bin.getPath(), cursor.getString(2));
			assertEquals(0, cursor.getInt(4));
			assertEquals(file.getName().substring(0, 1), new String(Files.readAllBytes(new File(bin, cursor.getString(0)).toPath())));
		}
		cursor.close();
		database.close();
	}
}
