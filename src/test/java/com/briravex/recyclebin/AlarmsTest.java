package com.briravex.recyclebin;

import static com.briravex.recyclebin.WatchTest.app;
import static com.briravex.recyclebin.WatchTest.fireNextAlarm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;

import com.briravex.utilities.AlarmsReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
	private static ComponentName nextStartedService() {
		return shadowOf(app()).getNextStartedService().getComponent();
	}

	@Test
	public void anAlarmWithoutObserverStartsItsServiceAndAClockChangeRedispatches() throws Exception {
		// alarms scheduled before a restart have no observer in this process: Main.onUnknownAlarm starts their service
		AlarmsReceiver.schedule(app(), null, WatchService.class.getName(), 5000);
		AlarmsReceiver.schedule(app(), null, PurgeDatabaseService.class.getName(), 300000L);
		fireNextAlarm();
		assertEquals(new ComponentName(app(), WatchService.class), nextStartedService());
		fireNextAlarm();
		assertEquals(new ComponentName(app(), PurgeDatabaseService.class), nextStartedService());
		// a clock or time zone change hands each persisted alarm to Main.onUnknownAlarm
		AlarmsReceiver.schedule(app(), null, PurgeDatabaseService.class.getName(), 300000L);
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		TestSupport.settle();
		assertEquals(new ComponentName(app(), PurgeDatabaseService.class), nextStartedService());
		AlarmsReceiver.schedule(app(), null, WatchService.class.getName(), 5000);
		app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		TestSupport.settle();
		assertEquals(new ComponentName(app(), WatchService.class), nextStartedService());
		assertTrue(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
	}
}
