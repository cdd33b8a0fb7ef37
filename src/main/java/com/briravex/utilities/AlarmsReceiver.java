/*
 * Schedules one-shot wake-up alarms through AlarmManager, keyed by string identifiers, and hands
 * them back to in-memory observers. Scheduling stores the observer in a static map. It also
 * appends the identifier to a list kept in default shared preferences and writes a marker entry
 * for that identifier. The identifier's position in the list becomes the PendingIntent request
 * code, so the identifier must be registered before the intent is built. When the alarm broadcast
 * arrives, the observer is removed and called; if the process has lost it, Main is told instead.
 * Clock and time-zone changes cancel every alarm that has a marker and pass each one to Main.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.briravex.recyclebin.Main;

import java.util.HashMap;
import java.util.List;

public class AlarmsReceiver extends BroadcastReceiver {
	/**
	 * Preference key for the identifiers list, encoded by ListUtilities; this class only ever
	 * appends to it, so each identifier keeps a stable position.
	 */
	private static final String ALARM_IDENTIFIERS_KEY = "alarms-identifiers";
	/**
	 * Each pending alarm has one entry with this prefix, and its value is the identifier itself,
	 * which lets onReceive recover identifiers from keys alone.
	 */
	private static final String ALARM_SCHEDULED_PREFIX = "alarm-scheduled-";
	public static final String ALARM_SCHEDULED_RECEIVER = "receiver";
	
	/**
	 * Built from the class name so that alarm broadcasts can be told apart from the system time
	 * broadcasts in onReceive.
	 */
	private static final String ACTION_ALARM_SCHEDULED = AlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";   
	
	public interface AlarmReceiverObserver { void onAlarm(); }
	
	/**
	 * Observers live only in memory; after the process restarts this map is empty, which is why
	 * onReceive falls back to Main.onUnknownAlarm.
	 */
	private static HashMap<String,AlarmReceiverObserver> iObservers = new HashMap<String, AlarmReceiverObserver>();
	
	/**
	 * Replaces any earlier observer for the same identifier, and appends the identifier only if it
	 * is absent, so a repeated identifier keeps its first position.
	 */
	private static synchronized void addObserver(Context context, String identifier, AlarmReceiverObserver observer) {
		iObservers.put(identifier, observer);
		List<String> identifiers = ListUtilities.getStrings(PreferenceManager.getDefaultSharedPreferences(context).getString(ALARM_IDENTIFIERS_KEY, ""));
		if (identifiers.indexOf(identifier) < 0) {
			identifiers.add(identifier);
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(ALARM_IDENTIFIERS_KEY, ListUtilities.getString(identifiers)).commit();
		}
	}

	private static synchronized AlarmReceiverObserver removeObserver(String identifier) {return(iObservers.remove(identifier));}
	
	private static void removePersistedAlarm(Context context, String identifier) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier)).commit();
	}

	private static void persistAlarm(Context context, String identifier) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier), identifier).commit();
	}

	/**
	 * Intents that differ only in extras match each other, so the request code is what keeps
	 * alarms for different identifiers apart; FLAG_UPDATE_CURRENT refreshes the extra on a
	 * matching intent.
	 */
	private static PendingIntent getPendingIntent(Context context, String identifier) {
		Intent intent = new Intent(context, AlarmsReceiver.class);
		intent.setAction(ACTION_ALARM_SCHEDULED);
		intent.putExtra(ALARM_SCHEDULED_RECEIVER, identifier);
		// The request code is the identifier's position in the persisted identifiers list
		return(PendingIntent.getBroadcast(context, ListUtilities.getStrings(PreferenceManager.getDefaultSharedPreferences(context).getString(ALARM_IDENTIFIERS_KEY, "")).indexOf(identifier), intent, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); LogUtilities.show(this, "Received event: " + action);
		if (action.equals(Intent.ACTION_TIME_CHANGED) || action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
			// Clock or time zone changed: drop every persisted alarm and let the application reschedule it
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Each marked alarm is cancelled and its marker removed before Main is told; a false
			// return from Main.onUnknownAlarm stops the loop over the remaining markers.
			for (String key : preferences.getAll().keySet()) if (key.startsWith(ALARM_SCHEDULED_PREFIX)) {
				String identifier = preferences.getString(key, null);
				cancel(context, identifier);
				PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).commit();
				if (!Main.onUnknownAlarm(context, identifier)) break;
			}
		} else {
			LogUtilities.show(this, "Received event " + action); 
			String identifier = intent.getStringExtra(ALARM_SCHEDULED_RECEIVER);
			// Removing the observer before the callback runs lets the observer schedule again
			// under the same identifier, and makes hasPendingAlarms return false from here on.
			AlarmReceiverObserver observer = removeObserver(identifier);
			PreferenceManager.getDefaultSharedPreferences(context).edit().remove(String.format("%s%s", ALARM_SCHEDULED_PREFIX, identifier)).commit();
			LogUtilities.show(this, "Received a alarm for observer identified by " + identifier);
			if (observer != null) {
				LogUtilities.show(this, "Notifing to observer");
				observer.onAlarm();
			} else {
				LogUtilities.show(this, "Observer not found, sending notification to application");
				Main.onUnknownAlarm(context, identifier);
			}
		}
	}

	/**
	 * addObserver must run before getPendingIntent so that the identifier has a list position to
	 * use as the request code; time is wall-clock milliseconds for RTC_WAKEUP.
	 */
	public static void scheduleAtTime(Context context, AlarmReceiverObserver observer, String identifier, long time) {
		addObserver(context, identifier, observer);
		persistAlarm(context, identifier);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context, identifier));
		else 
			((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, getPendingIntent(context, identifier));
		LogUtilities.show(AlarmsReceiver.class, String.format("Added alarm for observer '%s' at %s (now is %s)", identifier, TimeUtilities.getTimeString(time), TimeUtilities.getNowString()));
	}

	public static void schedule(Context context, AlarmReceiverObserver observer, String identifier, long delayMillis) {
		// For example, a delayMillis of 60000 fires about one minute after the current time.
		scheduleAtTime(context, observer, identifier, System.currentTimeMillis() + delayMillis);
	}
	
	/**
	 * Rebuilds a matching PendingIntent with the same action and request code so that AlarmManager
	 * finds and cancels the one set earlier.
	 */
	public static void cancel(Context context, String identifier) {
		removePersistedAlarm(context, identifier);
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(context, identifier));
		removeObserver(identifier);
		LogUtilities.show(AlarmsReceiver.class, "Removed alarms for observer identified by " + identifier);
	}
	
	/**
	 * Reads only the in-memory map, not the persisted markers, so this returns false after a
	 * process restart even if the system still holds the alarm.
	 */
	public static boolean hasPendingAlarms(String identifier) {return(iObservers.get(identifier) != null);}
}
