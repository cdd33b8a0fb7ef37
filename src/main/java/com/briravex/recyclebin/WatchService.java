/*
 * Runs a background service that watches chosen folders for deletions of selected file types and
 * diverts each deleted file into a recycle bin. On creation it goes foreground on Android O and
 * later, registers a receiver for its control actions and media events, and schedules an alarm.
 * The first firing of that alarm calls watch(), which builds folder, extension and exclusion lists
 * from preferences and hands them to the Watcher. Watcher callbacks insert a database row before
 * each captured deletion and remove it if the deletion fails. User messages pass through a Handler
 * that drops duplicates already queued.
 */
package com.briravex.recyclebin;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.briravex.recyclebin.databases.RecycleBin;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;
import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ServiceUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatchService extends Service implements AlarmsReceiver.AlarmReceiverObserver, Watcher.OnWatcherEventListener {
	
	/**
	 * Extra keys of the broadcast built by getWatchNumbers: WATCHING and WATCHING_FOR_ALL carry
	 * booleans, while MAX and MONITORIZED carry ints.
	 */
	public static final String ACTION_GET_WATCHED_FILES_EXTRA_WATCHING = "watching";
	public static final String ACTION_GET_WATCHED_FILES_EXTRA_MAX = "max";
	public static final String ACTION_GET_WATCHED_FILES_EXTRA_MONITORIZED = "monitorized";
	public static final String ACTION_GET_WATCHED_FILES_EXTRA_WATCHING_FOR_ALL = "watching-all";
	
    /**
     * Serves both as the foreground notification id and as the request code of the notification's
     * content PendingIntent.
     */
    private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 1011;
	private static final String ACTION_START_SERVICE = WatchService.class.getName() + ".START_SERVICE";
	private static final String ACTION_STOP_SERVICE = WatchService.class.getName() + ".STOP_SERVICE";
	private static final String ACTION_RELOAD_PREFERENCES = WatchService.class.getName() + ".RELOAD_PREFERENCES";
	private static final String ACTION_RELOAD_DATABASE = WatchService.class.getName() + ".RELOAD_DATABASE";
	public static final String ACTION_GET_WATCHED_FILES = WatchService.class.getName() + ".GET_WATCHED_FILES";
	
	/**
	 * Each name is appended to every recycle bin's path and excluded from watching, along with the
	 * bin root itself.
	 */
	private static final String[] UNWATCHED_FOLDERS = new String[] {
		"data", "Android"};
	
    private WatchService.WatchServiceBroadcastReceiver iReceiver;
    private Watcher iWatcher;
    private WatchServiceHandler iHandler;
    /**
     * Opened lazily by the first Watcher callback that needs it. A reload-database broadcast
     * closes it and sets it back to null, so the next callback opens a new instance.
     */
    private RecycleBinDatabase iDatabase;
    /**
     * Makes onAlarm start watch() only once per service instance.
     */
    private boolean iInitialized;
    
    public WatchService() {
    	super();
    	iHandler = new WatchServiceHandler();
    	iDatabase = null;
    	iInitialized = false;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Needed on O and later because startService launches the service with
    	// startForegroundService there, and the system expects startForeground shortly after.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundProcessNotification());
    	}
    	iReceiver = new WatchServiceBroadcastReceiver(this);
    	iWatcher = new Watcher(this, this);
        LogUtilities.show(this, "Class created");
        iReceiver.enable();
        // The first watch is deferred to this alarm, 5000 ms out, instead of running during
        // onCreate.
        AlarmsReceiver.schedule(this, this, WatchService.class.getName(), 5000);
    }
    
    @Override
	public void onDestroy() {
    	if (iDatabase != null) {
    		if (iDatabase.isOpened() == true) iDatabase.close();
    	}
    	AlarmsReceiver.cancel(this, WatchService.class.getName());
    	iReceiver.disable();
    	// Passes false so that releasing the watches during destruction does not call stopSelf
    	// again.
    	unwatch(false);
    	super.onDestroy();
    	LogUtilities.show(this, "Class destroyed");
	}
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    private Notification getBackgroundProcessNotification() {
        NotificationCompat.Builder builder;
    	
        builder = new NotificationCompat.Builder(this, Main.BACKGROUND_PROCESSES_NOTIFICATION_CHANNEL);
    	builder.setContentText(getString(R.string.background_service_notification_channel));
    	builder.setSmallIcon(R.drawable.stat_notify_running);
    	builder.setWhen(System.currentTimeMillis());
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    		builder.setShowWhen(true);
    	}
    	// Tapping the notification opens RecycleBinsEnumeratorActivity; FLAG_UPDATE_CURRENT
    	// updates an existing PendingIntent with the same request code instead of creating
    	// another.
    	builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID,
				new Intent(this, RecycleBinsEnumeratorActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();
    }
    
    private static void showMessage(Context context, int id, boolean force) {
    	// With force false nothing is shown; the handler passes canShowMessages() here so the
    	// startup messages appear only once.
    	if (force == true) Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }
    
	@Override
	public void onWatcherStarted(boolean result) {
		iHandler.sendMessage(result ? WatchServiceHandler.WATCHER_STARTED_WITHOUT_ERRORS : WatchServiceHandler.WATCHER_STARTED_WITH_ERRORS);
	}
	
	@Override
	public void onWatchForNewFile(String path, boolean successful) {
		// Only failures are reported; a successful new watch stays silent.
		if (successful == false) iHandler.sendMessage(WatchServiceHandler.WATCHING_FOR_NEW_FILES_WITH_ERRORS);
	}
    
	/**
	 * Returns the destination the Watcher should send the file to, or null to leave the deletion
	 * uncaptured. The path is made canonical, its recycle bin root is looked up and a database row
	 * is inserted. The destination is the root plus the row id, so root /storage/bin with id 42
	 * gives /storage/bin/42. A null root, an insert error or an exception all yield null, and the
	 * finally block then queues the cannot-be-captured message.
	 */
	@Override
	public String onFileDeletionStarted(String path) {
		String ret;
		
		ret = null;
		try {
			File file = new File(path).getCanonicalFile();
			String root = RecycleBin.getRecycleBinRootFromFile(WatchService.this, file);
			if (root != null) {
				if (iDatabase == null) {
					iDatabase = new RecycleBinDatabase(WatchService.this);
					iDatabase.open();
				}
				long id = iDatabase.insert(file.getPath(), root, true);
				if (id != RecycleBinDatabase.ROW_ID_ERROR) ret = String.format("%s/%d", root,  Long.valueOf(id));
			}
		} catch (Exception e) {
			LogUtilities.show(WatchService.this, e);
		} finally {
			if (ret == null) iHandler.sendMessage(WatchServiceHandler.FILE_DELETION_CANNOT_BE_CAPTURED);
		}
		return ret;
	}
	
	/**
	 * Always returns true; the too-large message is queued only when first_instance is set.
	 */
	@Override
	public boolean onFileSizePreservationNeedsConfirmation(String source, long size, boolean first_instance) {
		if (first_instance == true) iHandler.sendMessage(WatchServiceHandler.FILE_DELETION_TOO_LARGE);
		return true;
	}
	
	/**
	 * On failure it removes the database row created by onFileDeletionStarted, taking the id from
	 * the last path component of dest, so /storage/bin/42 deletes row 42. On success it tells the
	 * explorer to refresh. In either case the finally block queues the matching message and
	 * broadcasts fresh watch numbers, even when the cleanup threw.
	 */
	@Override
	public void onFileDeletionEnded(String source, String dest, boolean successful) {
		try {
			if (successful == false) {
				if (iDatabase == null) {
					iDatabase = new RecycleBinDatabase(WatchService.this);
					iDatabase.open();
				}
				iDatabase.delete(Long.parseLong(new File(dest).getName()));
			} else {
				RecycleBinExplorerActivity.refreshFiles(this);
			}
		} catch (Exception e) {
			LogUtilities.show(WatchService.this, e);
		} finally {
			iHandler.sendMessage(successful ? WatchServiceHandler.FILE_DELETION_CAPTURED : WatchServiceHandler.FILE_DELETION_CANNOT_BE_CAPTURED);
			getWatchNumbers(this);
		}
		
	}
	
	/**
	 * Releases the Watcher's watches and broadcasts the new counts so listeners see the change;
	 * stopSelf follows only when requested.
	 */
	private void unwatch(boolean stop_service_on_fail) {
		iWatcher.unwatch();
        getWatchNumbers(this);
        if (stop_service_on_fail == true) stopSelf();
	}
    
	/**
	 * Rebuilds the watch from scratch. Existing watches are released first, so a call after a
	 * preference or media change replaces them rather than adding to them. The service stops
	 * itself in three cases: automatic handling is off, there are no folders or no enabled
	 * extension groups, or an exception is thrown.
	 */
	private void watch() {
		boolean able_to_watch;
		
		able_to_watch = false;
        try {
			LogUtilities.show(this, "Trying to initialize watch objects");
			unwatch(false);
            if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT) == true) {
                List<String> watchable_extensions = new ArrayList<String>();
                List<String> watchable_folders = ListUtilities.getStrings(ApplicationPreferences.getString(this, ApplicationPreferences.AUTOMATICALLY_HANDLED_FOLDERS_KEY, null));
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_IMAGE_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_IMAGE_FILES_DEFAULT) == true) {
                    // Each enabled file category adds its extensions to one combined list; with
                    // every category disabled the list stays empty and the service stops below.
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.IMAGE_FILE_EXTENSIONS, false);
                }
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_VIDEO_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_VIDEO_FILES_DEFAULT) == true) {
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.VIDEO_FILE_EXTENSIONS, false);
                }
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_AUDIO_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_AUDIO_FILES_DEFAULT) == true) {
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.AUDIO_FILE_EXTENSIONS, false);
                }
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_DOCUMENT_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_DOCUMENT_FILES_DEFAULT) == true) {
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.DOCUMENT_FILE_EXTENSIONS, false);
                }
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_COMPRESSED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_COMPRESSED_FILES_DEFAULT) == true) {
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.COMPRESSED_FILE_EXTENSIONS, false);
                }
                if (ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_APPLICATION_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_APPLICATION_FILES_DEFAULT) == true) {
                    ListUtilities.combine(watchable_extensions, ApplicationPreferences.APPLICATION_FILE_EXTENSIONS, false);
                }
                if ((watchable_folders != null) && (watchable_folders.isEmpty() == false) && (watchable_extensions.isEmpty() == false)) {
                	List<String> unwatchable_folders;
                	
                    unwatchable_folders = new ArrayList<String>();
                    // Excludes every available recycle bin's root and its UNWATCHED_FOLDERS
                    // subfolders, keeping the bins' own contents out of the watch.
                    List<File> recycle_bins = RecycleBin.getAvailableRecycleBinsSafe(this, false, true);
                    if (recycle_bins != null) {
                        for (File recycle_bin : recycle_bins) {
                            unwatchable_folders.add(RecycleBin.getRecycleBinRoot(recycle_bin));
                            for (String folder : UNWATCHED_FOLDERS) unwatchable_folders.add(String.format("%s/%s", recycle_bin.getPath(), folder));
                        }
                    }
                    boolean watch_hidden_files = ApplicationPreferences.getBoolean(this, ApplicationPreferences.WATCH_HIDDEN_FILES_KEY, ApplicationPreferences.WATCH_HIDDEN_FILES_DEFAULT);
                    if (iWatcher.watch(watchable_folders, watchable_extensions, unwatchable_folders, watch_hidden_files) == false) {
                        getWatchNumbers(this);
                        showMessage(this, R.string.recycle_bin_background_service_initialization_fatal_error, true);
                    }
                    // Set even when the Watcher returned false, so a failed start leaves the
                    // service running after the error toast.
                    able_to_watch = true;
                }
            }
        } catch (Exception e) {
        	LogUtilities.show(this, e);
        }
        if (able_to_watch == false) stopSelf();
	}

	/**
	 * The first alarm marks the service initialized, schedules the next alarm 5 minutes (300000
	 * ms) out and starts watching; later alarms do nothing here. Because the method is
	 * synchronized, two alarms cannot both pass the check.
	 */
	@Override
	public synchronized void onAlarm() {
		if (iInitialized == false) {
			iInitialized = true;
			AlarmsReceiver.schedule(this, this, WatchService.class.getName(), 5 * 60 * 1000);
			watch();
		}
	}
    
    public static boolean isRunning(Context context) {
    	return ServiceUtilities.isRunning(context, WatchService.class);
    }
    
    /**
     * Returns false without doing anything when the service is already running. Otherwise it
     * returns whether the system accepted the start request, using startForegroundService on O and
     * later.
     */
    public synchronized static boolean startService(Context context) {
    	boolean ret;
    	
    	ret = false;
    	if (isRunning(context) == false) {
    		Intent intent = new Intent(context, WatchService.class);
    		intent.setAction(ACTION_START_SERVICE);
    		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? (context.startService(intent) != null) : (context.startForegroundService(intent) != null)) ret = true; 
    	}
    	return ret;
    }
    
    /**
     * Stops the service through a broadcast that its own receiver turns into stopSelf, not through
     * Context.stopService. Returns true whenever the service was running, before it has actually
     * stopped.
     */
    public synchronized static boolean stopService(Context context) {
    	boolean ret;
    	
    	ret = false;
    	if (isRunning(context) == true) {
    		Intent intent = new Intent();
    		intent.setAction(ACTION_STOP_SERVICE);
    		context.sendBroadcast(intent);
    		ret = true;
    	}
    	return ret;
    }
    
    public static void unwatchFile(Context context, File file) {
    	Watcher.unwatchFile(file);
    }
    
    /**
     * A running service rebuilds its watch when it gets the broadcast; a stopped one is started
     * instead, and its first alarm reads the preferences again.
     */
    public static void reloadPreferences(Context context) {
    	if (isRunning(context) == true) {
    		context.sendBroadcast(new Intent(ACTION_RELOAD_PREFERENCES));
    	} else {
    		startService(context);
    	}
    }
    
    /**
     * Does nothing when the service is stopped, because the database handle only exists inside a
     * running instance.
     */
    public static void reloadDatabase(Context context) {
    	if (isRunning(context) == true) {
    		context.sendBroadcast(new Intent(ACTION_RELOAD_DATABASE));
    	}
    }
    
    /**
     * Packs the four values from Watcher.getWatchNumbers into a broadcast. Indexes 0 and 3 are
     * flags where 1 means true, index 1 is the maximum and index 2 the monitored count. For
     * example, {1, 8192, 120, 0} reports watching, a maximum of 8192, 120 monitored and not
     * watching all. The same intent is returned so callers can read the values directly.
     */
    public static Intent getWatchNumbers(Context context) {
        int watch_numbers[] = Watcher.getWatchNumbers();
        Intent intent = (new Intent(ACTION_GET_WATCHED_FILES))
        		.putExtra(ACTION_GET_WATCHED_FILES_EXTRA_WATCHING, (watch_numbers[0] == 1))
        		.putExtra(ACTION_GET_WATCHED_FILES_EXTRA_MAX, watch_numbers[1])
        		.putExtra(ACTION_GET_WATCHED_FILES_EXTRA_MONITORIZED, watch_numbers[2])
        		.putExtra(ACTION_GET_WATCHED_FILES_EXTRA_WATCHING_FOR_ALL, (watch_numbers[3] == 1));
        context.sendBroadcast(intent);
        return intent;
    }
    
	public static boolean isWatching(Context context) {
		return Watcher.isWatching();
	}
	
	/**
	 * Created in the service constructor with the no-argument Handler constructor, so messages are
	 * handled on the looper of the thread that built the service. Watcher callbacks post here
	 * instead of showing toasts themselves.
	 */
	private static class WatchServiceHandler extends Handler {

		/**
		 * The 1x codes report watcher state and follow the show-once rule; the 3x codes report
		 * single deletions and are always shown.
		 */
		public static final int WATCHING_FOR_NEW_FILES_WITH_ERRORS = 12;
		public static final int WATCHER_STARTED_WITHOUT_ERRORS = 10;
		public static final int WATCHER_STARTED_WITH_ERRORS = 11;
		public static final int FILE_DELETION_CAPTURED = 30;
		public static final int FILE_DELETION_CANNOT_BE_CAPTURED = 31;
		public static final int FILE_DELETION_TOO_LARGE = 32;
		
		/**
		 * Returns true only when the shown flag was unset, and sets the flag on every call. As a
		 * result, at most one of the three startup messages is ever shown until that preference is
		 * cleared.
		 */
		private boolean canShowMessages() {
			boolean showed = ApplicationPreferences.getBoolean(Main.getInstance(), ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY, false);
			ApplicationPreferences.putBoolean(Main.getInstance(), ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY, true);
			return (!showed);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
            	case WATCHER_STARTED_WITHOUT_ERRORS:
            		showMessage(Main.getInstance(), R.string.recycle_bin_background_service_is_watching_for_deleted_files, canShowMessages());
        			break;
            	case WATCHER_STARTED_WITH_ERRORS:
            		showMessage(Main.getInstance(), R.string.recycle_bin_background_service_initialization_error, canShowMessages());
            		break;
            	case WATCHING_FOR_NEW_FILES_WITH_ERRORS:
            		showMessage(Main.getInstance(), R.string.recycle_bin_background_service_cant_add_new_files_error, canShowMessages());
            		break;
            	case FILE_DELETION_CAPTURED:
            		showMessage(Main.getInstance(), R.string.move_files_to_recycle_bin_correct, true);
            		break;
            	case FILE_DELETION_CANNOT_BE_CAPTURED:
            		showMessage(Main.getInstance(), R.string.move_files_to_recycle_bin_error, true);
            		break;
            	case FILE_DELETION_TOO_LARGE:
            		showMessage(Main.getInstance(), R.string.file_size_is_great_advertisement, true);
            		break;
			}
		}
		
		/**
		 * Skips sending when a message with the same code is still queued, so a burst of identical
		 * events produces one toast.
		 */
		public void sendMessage(int what) {
			if (hasMessages(what) == false) sendEmptyMessage(what);
		}
	}
	
    private class WatchServiceBroadcastReceiver extends EnhancedBroadcastReceiver{

		public WatchServiceBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event %s", action));
			if (ACTION_STOP_SERVICE.equals(action) == true) {
				stopSelf();
			} else if (ACTION_RELOAD_PREFERENCES.equals(action) == true) {
				watch();
			} else if (ACTION_RELOAD_DATABASE.equals(action) == true) {
				// Closing the database and clearing the field makes the next Watcher callback open
				// a new instance.
				if (iDatabase != null) {
					iDatabase.close();
					iDatabase = null;
				}
			} else if (Intent.ACTION_MEDIA_EJECT.equals(action) == true) {
				unwatch(false);
			} else if ((Intent.ACTION_MEDIA_MOUNTED.equals(action) == true) || (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) == true) || (Intent.ACTION_MEDIA_REMOVED.equals(action) == true)) {
				watch();
			}
		}
		
		public void enable() {
			List<IntentFilter> intent_filters;
			
			intent_filters = new ArrayList<IntentFilter>();
			for(String action : new String[] {
					ACTION_STOP_SERVICE, ACTION_RELOAD_PREFERENCES, ACTION_RELOAD_DATABASE}) {
				intent_filters.add(new IntentFilter(action));
			}
			for(String action : new String[] {
					Intent.ACTION_MEDIA_MOUNTED, Intent.ACTION_MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_REMOVED, Intent.ACTION_MEDIA_EJECT}) {
				IntentFilter intent_filter = new IntentFilter(action);
				// Media broadcasts carry a file: URI as data, and a filter without a matching
				// scheme would not receive them. The app's own actions carry no data, so they use
				// plain filters.
				intent_filter.addDataScheme("file");
				intent_filters.add(intent_filter);
			}
			super.enable(intent_filters);
		}
		
    }
}
