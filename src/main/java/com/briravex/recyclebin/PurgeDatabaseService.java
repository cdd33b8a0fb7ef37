/*
 * Service that runs one database purge and then reschedules itself. onCreate enters the foreground
 * on API 26 and later, then runs the PurgeDatabase task with this service as its listener. When
 * the task ends, an alarm is set for six hours later with the class name as its identifier.
 * Main.onUnknownAlarm maps that identifier back to startService, and the service then stops
 * itself.
 */
package com.briravex.recyclebin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.briravex.recyclebin.tasks.PurgeDatabase;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

public class PurgeDatabaseService extends Service implements PurgeDatabase.OnPurgeDatabaseEndedListener {
	private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 1001;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// On API 26 and later a service started with startForegroundService must call
		// startForeground, which is done here before the work begins.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
		LogUtilities.show(this, "Class created");
		AsyncTaskUtilities.execute(new PurgeDatabase(this, this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	private Notification getBackgroundProcessNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Main.PURGE_DATABASE_SERVICE_NOTIFICATION_CHANNEL);
		builder.setContentText(getString(R.string.purge_database_service_notification_channel));
		builder.setSmallIcon(R.drawable.stat_notify_running);
		builder.setWhen(System.currentTimeMillis());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) builder.setShowWhen(true);
		// Tapping the notification opens the recycle bins list; the notification id doubles as the
		// PendingIntent request code.
		builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, RecycleBinsEnumeratorActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setPriority(NotificationCompat.PRIORITY_MIN);
		return builder.build();
	}
	
	@Override
	public void onPurgeDatabaseEnded() {
		// 6 * 3600 * 1000 = 21,600,000 ms, so the next purge is due six hours after this one ends.
		AlarmsReceiver.schedule(this, null, PurgeDatabaseService.class.getName(), 6 * 3600 * 1000);
		stopSelf();
	}
	
	public static void startService(Context context) {
		try {
	    	// A plain start before API 26, a foreground start after it, paired with
	    	// startForeground in onCreate; failures are only logged.
	    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) context.startService(new Intent(context, PurgeDatabaseService.class));
	    	else context.startForegroundService(new Intent(context, PurgeDatabaseService.class));
	    } catch (Exception exception) {
	    	LogUtilities.show(PurgeDatabaseService.class, exception);
	    }
	}
	
}
