/*
 * Responds to the boot-completed broadcast by removing two stored keys, starting WatchService when
 * automatic handling of deleted files is enabled, and scheduling PurgeDatabaseService through
 * AlarmsReceiver.
 */
package com.briravex.recyclebin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
		// Other actions are only logged. Once the two keys are removed, their readers see them as
		// absent after each boot.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			LogUtilities.show(BootCompletedReceiver.class, "Executing onBootCompleted code");
        	SharedPreferences.Editor editor = ApplicationPreferences.getPreferences(context).edit();
			editor.remove(ApplicationPreferences.LAST_LICENSE_VERIFICATION_TIME);
			editor.remove(ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY);
			editor.commit();
			// The fallback here is false unless ApplicationPreferences.initialize has already run
			// in this process.
			if (ApplicationPreferences.getBoolean(context,ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY,ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT)) WatchService.startService(context);
			// The last argument works out to 1000 × 60 × 10 = 600,000 ms, ten minutes.
			AlarmsReceiver.schedule(context, null, PurgeDatabaseService.class.getName(), 1000L*60*10);
       }
	}
}
