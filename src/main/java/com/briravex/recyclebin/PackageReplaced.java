/*
 * Restarts the watch service when this app itself is installed or replaced, if automatic handling
 * of deleted files is enabled.
 */
package com.briravex.recyclebin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplaced extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
		// Package intents carry the package name as the data's scheme-specific part, so updates of
		// other apps are ignored.
		if ((intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) || intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) &&
				context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
			LogUtilities.show(context, "A update of this app has been installed");
			if (ApplicationPreferences.getBoolean(context, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT))
				WatchService.startService(context);
		}
	}
}
