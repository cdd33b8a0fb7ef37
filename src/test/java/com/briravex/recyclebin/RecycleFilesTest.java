/*
 * Exercises the path that moves shared files into the bin, in two layers. First the activity is
 * created with each kind of intent and must finish at once: malformed intents give one toast each,
 * ending on the move error, and well-formed file URIs are stopped by the signature check with the
 * files untouched. Then RecycleFiles runs directly against several cases: a plain file where the
 * bin folder belongs, a file outside the storage, two good files, and an empty list that is
 * cancelled. The database is checked last for exactly the two moved rows.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.tasks.RecycleFiles;
import com.briravex.recyclebin.ui.RecycleFilesActivity;
import com.briravex.utilities.AsyncTaskUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecycleFilesTest {
	/**
	 * Only create runs; every intent given here must make the activity finish during it.
	 */
	private static RecycleFilesActivity start(Intent intent) {
		RecycleFilesActivity activity = Robolectric.buildActivity(RecycleFilesActivity.class, intent).create().get();
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void sharedFilesMeetTheSignatureCheckThenMoveIntoTheBin() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle");
		File a = write(new File(root, "Docs/a.txt"), "a"), b = write(new File(root, "b.txt"), "b");
		// A send with no stream gives one toast.
		start(new Intent(Intent.ACTION_SEND));
		assertEquals(1, ShadowToast.shownToastCount());
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/a.txt")));
		start(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>()));
		// A downloads document whose id isn't a number, as newer platform versions give, is no file
		ResolveInfo downloads = new ResolveInfo();
		downloads.providerInfo = new ProviderInfo();
		downloads.providerInfo.authority = "com.android.providers.downloads.documents";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + downloads.providerInfo.authority + "/document/msf%3A12")));
		// Each of the three intents above adds one toast, taking the count from 1 to 4.
		assertEquals(4, ShadowToast.shownToastCount());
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
		// Deleting that file frees the path for the moves below.
		assertTrue(b.exists() && bin.delete());
		// A file beside the storage, in a folder whose name only starts like the storage's, is in no bin
		File beside = write(new File(root.getPath() + "2", "c.txt"), "c");
		ShadowToast.reset();
		AsyncTaskUtilities.execute(new RecycleFiles(activity, Arrays.asList(beside), activity));
		eventually(true, () -> ShadowToast.showedToast(activity.getString(R.string.move_files_to_recycle_bin_error)));
		// No bin was created for it either.
		assertTrue(beside.exists() && !bin.exists());
		AsyncTaskUtilities.execute(new RecycleFiles(activity, Arrays.asList(a, b), activity));
		eventually(true, () -> ShadowToast.showedToast(activity.getString(R.string.move_files_to_recycle_bin_correct)));
		assertFalse(a.exists() || b.exists());
		// The storage root is handed to the media scanner after the move.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Environment.getExternalStorageDirectory().getPath()));
		// Cancelled, the task tells the screen, which says so
		RecycleFiles cancelled = new RecycleFiles(activity, new ArrayList<File>(), activity);
		AsyncTaskUtilities.execute(cancelled);
		// Cancelled straight after being queued; the test waits only for the cancellation toast.
		cancelled.cancel(true);
		eventually(true, () -> ShadowToast.showedToast(activity.getString(R.string.move_files_to_recycle_bin_cancelled)));
		RecycleBinDatabase database = new RecycleBinDatabase(activity);
		database.open();
		Cursor cursor = database.select();
		// The failed move left nothing in the bin, so its row went too.
		assertEquals(2, cursor.getCount());
		// Rows come back a then b: column 1 holds the original path, column 2 the bin folder and
		// column 4 0, while column 0 is the id that names the file in the bin.
		for (File file : new File[] { a, b }) {
			assertTrue(cursor.moveToNext());
			assertEquals(file.getPath(), cursor.getString(1));
			assertEquals(bin.getPath(), cursor.getString(2));
			assertEquals(0, cursor.getInt(4));
			// Each moved file still holds its one-letter content, the first letter of its name.
			assertEquals(file.getName().substring(0, 1), new String(Files.readAllBytes(new File(bin, cursor.getString(0)).toPath())));
		}
		cursor.close();
		database.close();
	}
}
