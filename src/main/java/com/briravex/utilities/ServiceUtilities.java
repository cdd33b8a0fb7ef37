/*
 * Checks, logs and stops services, either by class or through the service itself. Each call writes
 * its outcome to LogUtilities.
 */
package com.briravex.utilities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class ServiceUtilities {
	/**
	 * Matches by fully qualified class name against the running service list. Any exception is
	 * logged and reported as not running, so false also covers a failed lookup.
	 */
	public static boolean isRunning(Context context, Class<?> service_class) {
    	try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().equals(service_class.getName())) {
                	LogUtilities.show(ServiceUtilities.class, String.format("Service %s is running", service_class.getName()));
                    return true;
                }
            }
    	} catch (Exception e) {
    		LogUtilities.show(ServiceUtilities.class, e);
    	}
    	LogUtilities.show(ServiceUtilities.class, String.format("Service %s isn't running", service_class.getName()));
        return false;
    }

	public static void stopService(Service service) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", service.getClass().getName()));
		service.stopSelf();
	}
	
	/**
	 * This sends a stop request through the context, while the overload above has the running
	 * service stop itself.
	 */
	public static void stopService(Context context, Class<?> service_class) {
		LogUtilities.show(ServiceUtilities.class, String.format("Stopping service %s", service_class.getName()));
		context.stopService(new Intent(context, service_class));
	}
}
