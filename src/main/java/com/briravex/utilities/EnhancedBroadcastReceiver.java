/*
 * Registers itself with the given context for a set of intent filters or actions, and tracks that
 * registration in one flag. Repeated enable calls register nothing more until disable has
 * unregistered the receiver.
 */
package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.List;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	private Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(Context context) {
		super();
		iContext = context;
		iEnabled = false;
	}
	
	public boolean isEnabled() {
		return iEnabled;
	}
	
    public void enable(List<IntentFilter> filters) {
    	if (! iEnabled) {
        	for (IntentFilter filter : filters) iContext.registerReceiver(this, filter);
        	iEnabled = true;
    	}
    }
	
	public void enable(String[] actions) {
		if (! iEnabled) {
			for (String action : actions) iContext.registerReceiver(this, new IntentFilter(action));
			iEnabled = true;
		}
	}
	
	public void disable() {
		if (iEnabled) {
			// One unregister call removes this receiver from every filter it was registered for.
			iContext.unregisterReceiver(this);
			iEnabled = false;
		}
	}
}
