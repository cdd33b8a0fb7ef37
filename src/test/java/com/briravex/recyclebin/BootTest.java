package com.briravex.recyclebin;

import static com.briravex.recyclebin.WatchTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.LogUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
	private static ComponentName broadcast(Intent intent) {
		if (intent.getData() == null) app().sendBroadcast(intent);
		// Robolectric registers the manifest's receivers by their actions alone, so a broadcast
		// with a package: URI is handed to the receiver registered for its action
		else for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers())
			if (receiver.getIntentFilter().hasAction(intent.getAction())) receiver.getBroadcastReceiver().onReceive(app(), intent);
		TestSupport.settle();
		Intent started = shadowOf(app()).getNextStartedService();
		return (started == null) ? null : started.getComponent();
	}

	@Test
	public void bootAndOwnUpdateStartTheWatchWhenOnAndBootSchedulesThePurge() throws Exception {
		TestSupport.mountStorage();
		ComponentName watch = new ComponentName(app(), WatchService.class);
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName()));
		ApplicationPreferences.putLong(app(), ApplicationPreferences.LAST_LICENSE_VERIFICATION_TIME, 1);
		ApplicationPreferences.putBoolean(app(), ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY, true);
		ApplicationPreferences.putBoolean(app(), "automatically_handle_know_file_types", true);
		assertEquals(watch, broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertFalse(ApplicationPreferences.hasKey(app(), ApplicationPreferences.LAST_LICENSE_VERIFICATION_TIME));
		assertFalse(ApplicationPreferences.hasKey(app(), ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY));
		ShadowAlarmManager.ScheduledAlarm purge = shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(PurgeDatabaseService.class.getName(), shadowOf(purge.operation).getSavedIntent().getStringExtra(AlarmsReceiver.ALARM_SCHEDULED_RECEIVER));
		assertTrue(Math.abs(purge.triggerAtTime - System.currentTimeMillis() - 600000) < 60000);
		assertEquals(watch, broadcast(replaced));
		assertNull(broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.other"))));
		ApplicationPreferences.putBoolean(app(), "automatically_handle_know_file_types", false);
		assertNull(broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
		assertNull(broadcast(replaced));
		LogUtilities.initialize(app(), LogUtilities.DEBUG_ALL, false);
		broadcast(new Intent(NotificationDispatcher.NO_ACTION).setClass(app(), NotificationDispatcher.class));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RecycleBin");
		assertEquals("NotificationDispatcher: Received event " + NotificationDispatcher.NO_ACTION, logs.get(logs.size() - 1).msg);
	}
}
