/*
 * Tests how the automatic watch chooses which deleted files to preserve and how it copes when a
 * preserved copy cannot be placed. Each test mounts test storage, starts WatchService (or a bare
 * Watcher) on a folder and deletes files. It then polls the bin folder, the database rows, a toast
 * or the listener's callbacks until the expected outcome appears. Preferences changed after the
 * service has started only take effect once setRunning makes the service look alive and
 * reloadPreferences has been sent and settled.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.WatchTest.app;
import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.WatchTest.rows;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WatchRulesTest {
	/**
	 * Reduces each database row from rows() to its original pathname, the text before the first
	 * '|'. A set is returned, so the order in which the rows come back does not matter.
	 */
	private static Set<String> originals() throws Exception {
		Set<String> originals = new HashSet<String>();
		for (String row : rows()) originals.add(row.substring(0, row.indexOf('|')));
		return originals;
	}

	@Test
	public void theSettingsDecideWhichDeletedFilesArePreserved() throws Exception {
		File root = TestSupport.mountStorage(), folder = new File(root, "Docs"), media = new File(folder, "Media");
		// Image types are turned off and the size limit is set to 1, so e.pdf at 1 << 20 =
		// 1,048,576 bytes is at the limit.
		ApplicationPreferences.putBoolean(app(), "automatically_handle_image_file_types", false);
		ApplicationPreferences.putInteger(app(), "dont_recycle_large_files", 1);
		// Writing into Media here relies on write creating the missing parent folders; the hidden
		// .c folder below is made the same way.
		write(new File(media, ".nomedia"), "");
		// image type off, hidden file, file in a hidden folder, exactly the 1 MB limit, upper-case video under .nomedia
		File[] skipped = { new File(folder, "a.jpg"), new File(folder, ".b.pdf"), new File(folder, ".c/d.pdf"), new File(folder, "e.pdf"), new File(media, "F.MP4") };
		// e.pdf gets 1 << 20 bytes and every other skipped file gets one byte. The results of the
		// later deletes are not asserted.
		for (File file : skipped) write(file, "x".repeat(file.getName().equals("e.pdf") ? 1 << 20 : 1));
		// g.pdf is one byte under the limit (1,048,575 bytes), so it is kept. h.pdf sits under
		// .nomedia but is a pdf, not a video, so the nomedia rule does not skip it.
		File[] kept = { write(new File(folder, "g.pdf"), "x".repeat((1 << 20) - 1)), write(new File(media, "h.pdf"), "h") };
		// The watch starts only after every file exists, so all of them are candidates when
		// deleted.
		ServiceController<WatchService> service = WatchTest.startWatch(folder);
		// each folder's events come in order, so the kept files, deleted last, come after the skipped ones
		for (File file : skipped) file.delete();
		for (File file : kept) assertTrue(file.delete());
		File bin = new File(root, ".recycle");
		// list() is null until the bin folder exists, hence the null check before the length.
		eventually(true, () -> bin.list() != null && bin.list().length >= 2);
		// Only the two kept paths have rows, so none of the five skipped files, deleted first, was
		// captured.
		assertEquals(new HashSet<String>(Arrays.asList(kept[0].getPath(), kept[1].getPath())), originals());
		// with each setting the other way, the same files are preserved
		ApplicationPreferences.putBoolean(app(), "automatically_handle_image_file_types", true);
		ApplicationPreferences.putBoolean(app(), "watch_hidden_folders_and_files", true);
		ApplicationPreferences.putBoolean(app(), "watch_media_files_in_nomedia_folders", true);
		// A negative size limit is the off state, as the -100 default in PreferencesTest shows.
		ApplicationPreferences.putInteger(app(), "dont_recycle_large_files", -1);
		// The skipped files were deleted above, so they are written again with the same sizes
		// before the reload.
		for (File file : skipped) write(file, "x".repeat(file.getName().equals("e.pdf") ? 1 << 20 : 1));
		// reloadPreferences only reaches a service the activity manager reports as running. settle
		// lets the watch rebuild before the deletions.
		WatchTest.setRunning();
		WatchService.reloadPreferences(app());
		TestSupport.settle();
		for (File file : skipped) assertTrue(file.delete());
		// 7 is the 2 kept files from the first pass plus the 5 recaptured now.
		eventually(true, () -> bin.list().length >= 7);
		Set<String> originals = originals();
		// Seven distinct originals shows that no path was recorded twice.
		assertEquals(7, originals.size());
		for (File file : skipped) assertTrue(originals.contains(file.getPath()));
		service.destroy();
	}

	@Test
	public void aFailedCaptureRemovesItsRow() throws Exception {
		File root = TestSupport.mountStorage();
		// a plain file where the bin folder should be: the preserved copy can't be put in place
		write(new File(root, ".recycle"), "");
		File doc = write(new File(root, "Docs/a.pdf"), "0123456789");
		ServiceController<WatchService> service = WatchTest.startWatch(doc.getParentFile());
		assertTrue(doc.delete());
		// The failure surfaces as the move_files_to_recycle_bin_error toast. Polling for it waits
		// out the watcher's own thread.
		eventually(true, () -> app().getString(R.string.move_files_to_recycle_bin_error).equals(ShadowToast.getTextOfLatestToast()));
		// No row remains for the capture that failed.
		assertEquals(0, rows().size());
		service.destroy();
	}

	@Test
	public void withNoTmpFolderAFailedCaptureEndsAndTheNextIsTried() throws Exception {
		// blocker is a plain file, so any path under it cannot be created.
		File root = TestSupport.mountStorage(), blocker = write(new File(root, "blocker"), "");
		File a = write(new File(root, "Docs/a.pdf"), "a"), b = write(new File(root, "Docs/b.pdf"), "b");
		// Filled from the watcher's thread, hence synchronized. Each entry reads name|success.
		List<String> ended = Collections.synchronizedList(new ArrayList<String>());
		// the platform gives no folder on the external storage while it is unavailable; the copies go under a plain file
		Watcher watcher = new Watcher(new ContextWrapper(app()) {
			@Override public File getExternalFilesDir(String type) { return null; }
		}, new Watcher.OnWatcherEventListener() {
			@Override public void onWatcherStarted(boolean all) { }
			@Override public void onWatchForNewFile(String pathname, boolean watched) { }
			// The listener chooses where the copy goes. Pointing it under blocker makes every
			// capture fail.
			@Override public String onFileDeletionStarted(String pathname) { return new File(blocker, new File(pathname).getName()).getPath(); }
			@Override public void onFileDeletionEnded(String old, String kept, boolean success) { ended.add(new File(old).getName() + "|" + success); }
			// Confirming every size keeps the size check from ending a capture before the copy is
			// tried.
			@Override public boolean onFileSizePreservationNeedsConfirmation(String pathname, long size, boolean first) { return true; }
		});
		// Watches a's folder for every name ("*"), with the third argument empty and the fourth
		// false.
		assertTrue(watcher.watch(Arrays.asList(a.getParent()), Arrays.asList("*"), new ArrayList<String>(), false));
		assertTrue(a.delete());
		// a is reported ended with success false, and the watcher carries on.
		eventually(Arrays.asList("a.pdf|false"), () -> new ArrayList<String>(ended));
		assertTrue(b.delete());
		// b is still captured and reported after a's failure, so one failed capture does not stop
		// the watch.
		eventually(Arrays.asList("a.pdf|false", "b.pdf|false"), () -> new ArrayList<String>(ended));
		watcher.unwatch();
	}

	@Test
	public void aWatchedFolderMadeAgainIsWatchedAgain() throws Exception {
		File root = TestSupport.mountStorage(), folder = new File(root, "Docs"), sub = new File(folder, "Sub");
		assertTrue(sub.mkdirs());
		ServiceController<WatchService> service = WatchTest.startWatch(folder);
		// Removing and re-making Sub after the watch started gives the watcher a new folder to
		// find.
		assertTrue(sub.delete() && sub.mkdir());
		File doc = write(new File(sub, "a.pdf"), "a");
		// A count of 1 means a.pdf in the re-made Sub is watched.
		eventually(1, WatchTest::monitored);
		assertTrue(doc.delete());
		// The first preserved copy is named 1 in the bin, as in WatchTest.
		File kept = new File(root, ".recycle/1");
		eventually(true, kept::isFile);
		service.destroy();
	}
}
