/*
 * Broadcast receiver that only logs the action of each event it receives; NO_ACTION is an action
 * name built from the class name.
 */
package com.briravex.recyclebin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class NotificationDispatcher extends BroadcastReceiver {
	public static final String NO_ACTION = NotificationDispatcher.class.getName() + ".NO_ACTION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtilities.show(this, "Received event " + intent.getAction());
	}
}
