/*
 * Holds the helpers the watch tests share and one end-to-end test of WatchService. startWatch
 * stores the preferences, lets the app start the service, drives its start command and fires the
 * first alarm. setRunning makes the shadow activity manager list the service, so the static calls
 * deliver by broadcast. rows and monitored read the database and the service's counts. The test
 * follows a photo from its creation through capture into the bin and the explorer list, then
 * checks the media broadcasts, the preference and database reloads and the stop.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Turns the automatic watch on for the folder, starts WatchService as the app does and delivers its first alarm. */
	static ServiceController<WatchService> startWatch(File folder) throws Exception {
		ApplicationPreferences.putBoolean(app(), "automatically_handle_know_file_types", true);
		ApplicationPreferences.putString(app(), "automatically-handled-folders", folder.getPath());
		assertTrue(WatchService.startService(app()));
		// startService only queues an intent under Robolectric. Building the service from that
		// intent and running startCommand is what creates it.
		ServiceController<WatchService> service = Robolectric.buildService(WatchService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		// Callers assert watching straight after this returns, so the first alarm has to have been
		// delivered first.
		fireNextAlarm();
		return service;
	}

	/** Delivers the next alarm as the system does: it sends the alarm's pending intent. */
	static void fireNextAlarm() throws Exception {
		// Only the next scheduled alarm is sent; later ones stay queued.
		shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		TestSupport.settle();
	}

	/** What the host's activity manager reports: the service runs, so the app's calls reach it by broadcast. */
	static void setRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), WatchService.class);
		shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(info));
	}

	/** Rows as "original pathname|recycled pathname|automatic". */
	static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<String>();
		// Opened here and closed in finally, so a failed read cannot leave the handle open for
		// databaseOpen to see.
		RecycleBinDatabase database = new RecycleBinDatabase(app());
		database.open();
		// Columns 1, 2 and 4 of select() are read as original, recycled and automatic.
		try (Cursor cursor = database.select()) {
			while (cursor.moveToNext()) rows.add(cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getInt(4));
		} finally {
			database.close();
		}
		return rows;
	}

	static int monitored() {
		// -1 comes back if the reply lacks the extra.
		return WatchService.getWatchNumbers(app()).getIntExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_MONITORIZED, -1);
	}

	/**
	 * Looks through this process's open descriptors under /proc/self/fd for one that resolves to
	 * recycle_bin.db. This shows whether the service still holds the database.
	 */
	private static boolean databaseOpen() throws Exception {
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.getCanonicalPath().endsWith("/recycle_bin.db")) return true;
		return false;
	}

	@Test
	public void aDeletedWatchedFileIsPreservedAndListedAndTheBroadcastsAct() throws Exception {
		File root = TestSupport.mountStorage(), bin = new File(root, ".recycle"), folder = new File(root, "DCIM");
		folder.mkdirs();
		ServiceController<WatchService> service = startWatch(folder);
		assertTrue(WatchService.isWatching(app()));
		// a file made while watching is watched too
		File photo = new File(folder, "a.jpg");
		// Written after the watch started, so monitored() reaches 1 only if new files are picked
		// up.
		Files.write(photo.toPath(), "photo".getBytes());
		eventually(true, () -> monitored() == 1);
		assertTrue(photo.delete());
		File kept = new File(bin, "1");
		// The first capture lands as bin/1, and 5 bytes is the length of "photo".
		eventually(true, () -> kept.length() == 5);
		assertArrayEquals("photo".getBytes(), Files.readAllBytes(kept.toPath()));
		// The recycled column holds the bin folder itself, not bin/1, and automatic is 1.
		assertEquals(Collections.singletonList(photo.getPath() + "|" + bin.getPath() + "|1"), rows());
		RecycleBinExplorerActivity explorer = Robolectric.buildActivity(RecycleBinExplorerActivity.class,
				new Intent(app(), RecycleBinExplorerActivity.class).putExtra("root-folder", bin.getPath()).putExtra("name", root.getName())).setup().get();
		TestSupport.settle();
		ListView list = explorer.findViewById(R.id.files);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("a.jpg", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString());
		// media ejected: no watch; mounted: watched again
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(root)));
		TestSupport.settle();
		assertFalse(WatchService.isWatching(app()));
		// b.pdf appears while ejected. A count of 1 after mounting means the remount scanned the
		// folder again, since a.jpg is gone.
		write(new File(folder, "b.pdf"), "b");
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(root)));
		TestSupport.settle();
		assertTrue(WatchService.isWatching(app()));
		assertEquals(1, monitored());
		// with the service running: reload the preferences, let the database go, stop
		setRunning();
		// With documents off, b.pdf is no longer watched, so the count drops to 0.
		ApplicationPreferences.putBoolean(app(), "automatically_handle_DOCUMENT_file_types", false);
		WatchService.reloadPreferences(app());
		TestSupport.settle();
		assertEquals(0, monitored());
		assertTrue(databaseOpen());
		// The service lets go of its database handle, as the /proc check then shows.
		WatchService.reloadDatabase(app());
		TestSupport.settle();
		assertFalse(databaseOpen());
		assertTrue(WatchService.stopService(app()));
		TestSupport.settle();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		// Once destroyed, the service no longer reports watching.
		assertFalse(WatchService.isWatching(app()));
	}
}
