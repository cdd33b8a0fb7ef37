/*
 * Drives the scheduled purge end to end in Robolectric. Two automatic entries, aged eight and six
 * days, go into the bin with a seven-day setting. The alarm set through AlarmsReceiver is fired,
 * and the service it starts is run by hand. The test then checks that only the older entry's row
 * and file went, that the service stopped itself, and that exactly one alarm is left, due six to
 * seven hours after the test began.
 */
package com.briravex.recyclebin;

import static com.briravex.recyclebin.RecycleBinRulesTest.DAY;
import static com.briravex.recyclebin.RecycleBinRulesTest.add;
import static com.briravex.recyclebin.TestSupport.eventually;
import static com.briravex.recyclebin.RecycleBinRulesTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.AlarmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurgeTest {
	@Test
	public void alarmStartsTheServiceThatPurgesReschedulesAndStops() throws Exception {
		File bin = new File(TestSupport.mountStorage(), ".recycle");
		long now = System.currentTimeMillis();
		File old = add(bin, "/old", "a", now - 8 * DAY, true), young = add(bin, "/young", "b", now - 6 * DAY, true);
		Application app = RuntimeEnvironment.getApplication();
		ApplicationPreferences.putInteger(app, "automatically_delete_recycled_files", 7);
		// The alarm the launcher schedules, fired by the host: its receiver starts the service.
		AlarmsReceiver.schedule(app, null, PurgeDatabaseService.class.getName(), 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the pending alarm hands its intent to the receiver, and settling runs the main
		// looper so that the receiver's start of the service gets recorded.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		TestSupport.settle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(PurgeDatabaseService.class.getName(), start.getComponent().getClassName());
		// Robolectric only records started services, so the test builds the service from that
		// intent and delivers the start command itself, with start id 1.
		ServiceController<PurgeDatabaseService> service = Robolectric.buildService(PurgeDatabaseService.class, start).create().startCommand(0, 1);
		eventually(true, () -> shadowOf(service.get()).isStoppedBySelf());
		// Row ids follow insertion order, so 1 is the eight-day entry and 2 the six-day one; with
		// a limit of 7 days, only id 2 remains.
		assertEquals(Arrays.asList(2L), rows());
		assertFalse(old.exists());
		assertTrue(young.exists());
		assertEquals(1, alarms.getScheduledAlarms().size());
		long delay = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now;
		assertTrue(delay >= 6 * 3600 * 1000 && delay < 7 * 3600 * 1000);
	}
}
