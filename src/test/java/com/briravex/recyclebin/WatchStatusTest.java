/*
 * Checks that the watch dialog opened from RecycleBinsEnumeratorActivity's menu reports the counts
 * that WatchService really reached. The process's open-file soft limit is lowered with the prlimit
 * tool only while the watch starts, so fewer files can be watched than exist. The test then reads
 * the dialog text, turns a file type off and reloads, reads the text again and follows the
 * dialog's Preferences button.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.WatchTest.app;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.TextView;

import com.briravex.recyclebin.ui.PreferencesActivity;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WatchStatusTest {
	/** Sets this process's open-file limit (soft), returning the one it had. */
	private static String setOpenFilesLimit(String limit) throws Exception {
		String pid = Long.toString(ProcessHandle.current().pid());
		// Prints only the soft value with no header, for example "1024", which becomes old after
		// trimming.
		Process process = new ProcessBuilder("prlimit", "--pid", pid, "--nofile", "--noheadings", "--output", "SOFT").start();
		String old = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		assertEquals(0, process.waitFor());
		// The "limit:" form sets the soft limit and leaves the hard limit as it is. A nonzero exit
		// fails the test.
		assertEquals(0, new ProcessBuilder("prlimit", "--pid", pid, "--nofile=" + limit + ":").start().waitFor());
		return old;
	}

	/**
	 * Builds the options menu into a RoboMenu, checks that the watch item is visible, clicks it
	 * and returns the dialog's description text. It also checks that the neutral button reads
	 * Preferences, the button the test clicks at the end.
	 */
	private static String showWatchDialog(RecycleBinsEnumeratorActivity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.automatic_watch_files).isVisible());
		shadowOf(activity).clickMenuItem(R.id.automatic_watch_files);
		AlertDialog dialog = TestSupport.latestDialog();
		assertEquals(activity.getString(R.string.preferences), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		return ((TextView) dialog.findViewById(R.id.description)).getText().toString();
	}

	@Test
	public void theMenuShowsTheRealCountsAndTheCannotWatchAllNote() throws Exception {
		File root = TestSupport.mountStorage(), folder = new File(root, "Docs");
		for (String name : new String[] { "a.pdf", "b.pdf", "c.pdf", "d.zip", "e.zip" }) write(new File(folder, name), "x");
		// with an open-file limit of 164 the app, keeping 160 for itself, can watch 4 files, not the 5
		String limit = setOpenFilesLimit("164");
		ServiceController<WatchService> service;
		// The finally restores the old limit even if starting fails, so later tests do not run
		// with 164.
		try {
			service = WatchTest.startWatch(folder);
		} finally {
			setOpenFilesLimit(limit);
		}
		RecycleBinsEnumeratorActivity activity = Robolectric.buildActivity(RecycleBinsEnumeratorActivity.class).setup().get();
		TestSupport.settle();
		// Both numbers are 4 here, and the cannot-watch-all note follows after a blank line.
		assertEquals(activity.getString(R.string.max_automatic_watchable_files_on_more_than_one, 4, 4) + "\n\n"
				+ activity.getString(R.string.max_automatic_watchable_files_cant_watch_for_all_extended), showWatchDialog(activity));
		// with compressed files off, the 3 left are all watched and the note goes
		ApplicationPreferences.putBoolean(app(), "automatically_handle_compressed_file_types", false);
		// setRunning comes before reloadPreferences so that the reload reaches the service.
		WatchTest.setRunning();
		WatchService.reloadPreferences(app());
		TestSupport.settle();
		// The second number drops to 3, the three pdfs, and no note is appended.
		assertEquals(activity.getString(R.string.max_automatic_watchable_files_on_more_than_one, 4, 3), showWatchDialog(activity));
		(TestSupport.latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestSupport.settle();
		// The neutral button opens PreferencesActivity.
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		service.destroy();
	}
}
