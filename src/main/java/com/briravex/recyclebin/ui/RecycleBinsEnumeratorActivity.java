/*
 * Lists the recycle bins in a ListView and lets the user open one in the explorer or delete
 * everything in it. On creation it schedules the purge service and runs a database sanitising
 * task; when that ends it starts the enumeration task, and when enumeration ends it hides the
 * progress dialog, may show the how-it-works dialog, and may jump straight to the explorer when
 * there is exactly one bin and the pro version is paid for. Each resume checks that the app can
 * run, asks for all-files access on Android 11 and later, then starts the watch service and
 * registers a receiver that re-enumerates or refreshes the menu; each pause unregisters it. Static
 * helpers back up and restore preferences and the bin database to a folder on external storage,
 * and a locator file there marks a complete backup.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.InAppPurchaseObserver;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.PurgeDatabaseService;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.WatchService;
import com.briravex.recyclebin.databases.RecycleBin;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.tasks.DeleteRecycleBin;
import com.briravex.recyclebin.tasks.EnumerateRecycleBins;
import com.briravex.recyclebin.tasks.SanitiseDatabase;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AlarmsReceiver;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinsEnumeratorActivity extends AppCompatActivity implements SanitiseDatabase.OnSanitiseDatabaseEndedListener, AdapterView.OnItemClickListener, EnumerateRecycleBins.OnEnumerateRecycleBinsEndedListener, DeleteRecycleBin.OnDeleteRecycleBinEndedListener, FileListItem.FileListItemActivity {

	/**
	 * Folder name under the external storage root that holds backups, joined in getBackupsFolder.
	 */
	private static final String BACKUPS_LOCAL_PATHNAME = "RecycleBin";
	/**
	 * Its presence marks a complete backup: backup deletes it on any failure, and both restore and
	 * backupExists require it.
	 */
	private static final String BACKUPS_LOCATOR_FILENAME = ".backup";

	/**
	 * Request code that onActivityResult matches to recognise a return from the all-files-access
	 * settings screen.
	 */
	private static final int REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION = 1001;

	/**
	 * Static, so it holds for every instance in the process: once set,
	 * howItWorksNeedsToBeDisplayed returns false and onEnumerateRecycleBinsEnded skips the
	 * first-run branch.
	 */
	private static boolean iHowItWorksDialogShowed = false;
	/**
	 * Static, so preferences open automatically at most once per process, and only while automatic
	 * handling of deleted files is off.
	 */
	private static boolean iConfigurationActivityStarted = false;

	private AdsUtilities.AdInterstitial iInterstitialAd;
	private EnhancedArrayAdapter iAdapter;

	/**
	 * Adapter position of the row whose context menu was opened, taken from the row view's tag;
	 * the context actions and the delete confirmation read it later.
	 */
	private int iContextMenuOwner;
	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	private RecycleBinsEnumeratorBroadcastReceiver iBroadcastReceiver;

	/**
	 * Task references are kept so onDestroy can cancel them; the delete and enumeration references
	 * return to null in their end callbacks, and the receiver treats a null enumeration reference
	 * as no enumeration running.
	 */
	private SanitiseDatabase iSanitiseDatabaseTask = null;
	private DeleteRecycleBin iDeleteRecycleBinTask = null;
	private EnumerateRecycleBins iEnumerateRecycleBinsTask = null;

	/**
	 * Media mount events are ignored until this is true, so they cannot start an enumeration
	 * before sanitising has finished.
	 */
	private boolean iSanitiseDatabaseEnded = false;
    /**
     * Limits the all-files-access prompt to one per instance; after it, initialize takes the else
     * branch and starts the watch service whether or not access was granted.
     */
    private boolean iManageAllFilesAccessPermissionRequested = false;

	@Override
	protected void onCreate(Bundle saved_instance_state) {
		// The theme is set before super.onCreate so it applies to the views inflated afterwards.
		setTheme(R.style.AppTheme);
		super.onCreate(saved_instance_state);
		setContentView(R.layout.recycle_bins_list);
		iAdapter = new EnhancedArrayAdapter(this, new int[]{FileListItem.getBaseLayout()});
		ListView list = findViewById(R.id.recycle_bins);
		// The no_recycle_bins view appears in place of the list whenever the adapter holds no
		// items.
		list.setEmptyView(findViewById(R.id.no_recycle_bins));
		list.setOnItemClickListener(this);
		list.setAdapter(iAdapter);
		iBroadcastReceiver = new RecycleBinsEnumeratorBroadcastReceiver(this);
		iInterstitialAd = Main.getInstance().getInterstitialAd(this);
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.green));
		LogUtilities.show(this, "Class created");
		AlarmsReceiver.schedule(this, null, PurgeDatabaseService.class.getName(), 300000L);
		// Starts the chain sanitise, then enumerate; the progress dialog shown here stays up until
		// onEnumerateRecycleBinsEnded hides it.
		sanitiseDatabase();
	}
	
	@Override
	protected void onDestroy() {
		ProgressDialogViewer.hide(this);
		AdsUtilities.destroyAds(this);
		// Cancels whichever tasks are still referenced at destruction.
		if (iSanitiseDatabaseTask != null) iSanitiseDatabaseTask.cancel(true);
		if (iDeleteRecycleBinTask != null) iDeleteRecycleBinTask.cancel(true);
		if (iEnumerateRecycleBinsTask != null) iEnumerateRecycleBinsTask.cancel(true);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
        // Runs on every resume, so returning from the settings screen, preferences or a permission
        // prompt repeats the checks and re-enables the receiver.
        initialize();
	}

	@Override
	protected void onPause() {
		// Broadcasts arriving while paused are not handled; initialize re-enables the receiver and
		// refreshes ads and the menu to pick up changes.
		iBroadcastReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}

	private void initialize() {
        // Nothing further happens unless Main reports the activity can run;
        // onRequestPermissionsResult re-enters here once Main accepts a permission result.
        if (Main.getInstance().checkRunnable(this)) {
            // On API level R or later without all-files access, a message is shown and dismissing
            // it opens the system settings screen; the result comes back through onActivityResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !iManageAllFilesAccessPermissionRequested && !Environment.isExternalStorageManager()) {
                ShowMessageDialog.show(this, getString(R.string.we_need_to_become_a_external_storage_manager), getString(R.string.info_title), getString(R.string.accept_button), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    }
                });
                iManageAllFilesAccessPermissionRequested = true;
            } else {
		        WatchService.startService(this);
		        iBroadcastReceiver.enable();
		        // Example: first resume in a process with automatic handling off opens
		        // preferences; later resumes in the same process do not.
		        if (!iConfigurationActivityStarted) {
                    if (!ApplicationPreferences.getBoolean(this, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT)) {
                        iConfigurationActivityStarted = true;
                        showPreferencesActivity(this);
                    }
            }

            }
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int request_code, String permissions[], int[] grant_results) {
		// initialize runs again only when Main reports the permission result as handled
		// successfully.
		if (Main.getInstance().onRequestPermissionsResult(this, request_code, permissions, grant_results)) initialize();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recycle_bins_enumerator_menu, menu);
		menu.findItem(R.id.buy_it).setVisible(!Main.getInstance().hasPayedFor());
		// Restore is offered only while the backup locator file exists; the file is checked each
		// time the menu is built.
		menu.findItem(R.id.restore_data).setVisible(backupExists(this));
		// Shown only while the watch service is watching; the receiver invalidates the menu on
		// ACTION_GET_WATCHED_FILES so this is recomputed.
		menu.findItem(R.id.automatic_watch_files).setVisible(WatchService.isWatching(this));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				enumerateRecycleBins();
				return true;
			case R.id.help:
				showHowItWorksDialog(this, false, null);
				return true;
            case R.id.automatic_watch_files:
                doShowWatchDialog(this, iInterstitialAd);
                return true;
			case R.id.preferences:
				showPreferencesActivity(this, iInterstitialAd);
				return true;
			case R.id.backup_data:
				doBackupData(this);
				return true;
			case R.id.restore_data:
				doRestoreData(this);
				return true;
			case R.id.buy_it:
                Main.getInstance().buyProVersion(this);
				return true;
			default:
				return false;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menu_info) {
		// The row view's tag must be an Integer adapter position; another type throws
		// ClassCastException and a null tag fails on unboxing.
		iContextMenuOwner = (Integer) v.getTag();
		getMenuInflater().inflate(R.menu.recycle_bin_context_menu, menu);
    	menu.setHeaderTitle(R.string.recycle_bin_context_menu_title);
    }
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every item, including ones neither case handles.
        switch (item.getItemId()) {
            case R.id.explore_files:
            	exploreRecycleBin(iContextMenuOwner);
            	break;
            case R.id.delete_all:
            	deleteRecycleBin();
            	break;
        }
		return true;
    }
	
	/**
	 * The item must be a RecycleBinListItem; the explorer receives the bin folder's path and the
	 * display name RecycleBin derives from it.
	 */
	private void exploreRecycleBin(FileListItem recycle_bin) {
		Intent intent = new Intent(this, RecycleBinExplorerActivity.class);
		File file = ((RecycleBinListItem) recycle_bin).getFile();
        intent.putExtra(RecycleBinExplorerActivity.RECYCLE_BIN_ROOT_FOLDER, file.getPath());
        intent.putExtra(RecycleBinExplorerActivity.RECYCLE_BIN_NAME, RecycleBin.getRecycleBinName(this, file));
        startActivity(intent);
	}

	/**
	 * position is an adapter index, for example 0 for the first bin.
	 */
	private void exploreRecycleBin(int position) {
		exploreRecycleBin((RecycleBinListItem) iAdapter.getItem(position));
	}

	@Override
    public boolean hasDefaultAction(FileListItem recycle_bin) {
		return true;
	}
	
	@Override
	public void executeDefaultAction(FileListItem recycle_bin) {
		exploreRecycleBin(recycle_bin);
	}

	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
    	executeDefaultAction((FileListItem) iAdapter.getItem(position));
	}

	/**
	 * Shows a confirmation; accepting shows a progress dialog that cannot be cancelled and runs
	 * DeleteRecycleBin on the bin under the context menu, with this activity as its listener.
	 */
	private void deleteRecycleBin() {
		ShowMessageDialog dialog = new ShowMessageDialog(this, R.string.warning_title, R.string.delete_all_confirmation);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Inside the anonymous listener, this refers to the listener, so getActivity
				// supplies the outer activity for the dialog and task.
				ProgressDialogViewer.show(getActivity(), R.string.removing_files, false);
    			// The position is read when accept is pressed, from the value stored when the
    			// context menu opened.
    			iDeleteRecycleBinTask = new DeleteRecycleBin(getActivity(), ((RecycleBinListItem) iAdapter.getItem(iContextMenuOwner)).getFile(), getActivity());
    			AsyncTaskUtilities.execute(iDeleteRecycleBinTask);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	@Override
	public void onDeleteRecycleBinCancelled() {
		ProgressDialogViewer.hide(this);
		Toast.makeText(this, getString(R.string.remove_files_cancelled), Toast.LENGTH_LONG).show();
		// Only redraws the existing rows; the bin list is not enumerated again.
		iAdapter.notifyDataSetChanged();
		iDeleteRecycleBinTask = null;
	}
	
	@Override
	public void onDeleteRecycleBinEnded(boolean result) {
		ProgressDialogViewer.hide(this);
		Toast.makeText(this, getString((result ? R.string.remove_files_correct : R.string.remove_files_error)), Toast.LENGTH_LONG).show();
		iAdapter.notifyDataSetChanged();
		iDeleteRecycleBinTask = null;
	}
	
	private void sanitiseDatabase() {
		try {
			// Checks that android.os.AsyncTask can be loaded; if it cannot, an error dialog is
			// shown and dismissing it finishes the activity.
			Class.forName("android.os.AsyncTask");
			try {
				ProgressDialogViewer.show(this, false);
				iSanitiseDatabaseTask = new SanitiseDatabase(this, this);
    			// Runs through execute() directly, while the delete and enumeration tasks go
    			// through AsyncTaskUtilities.execute.
    			iSanitiseDatabaseTask.execute();
			} catch (Exception e1) { LogUtilities.show(this, e1); }
		} catch (Exception e2) {
			ShowMessageDialog.show(this, getString(R.string.device_unsupported), getString(R.string.error_title), getString(R.string.accept_button), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) { finish(); }
			});
			LogUtilities.show(this, e2);
		}
	}

	@Override
	public void onSanitiseDatabaseEnded() {
		// From here on the receiver also reacts to media mount, unmount and removal events.
		iSanitiseDatabaseEnded = true;
		enumerateRecycleBins();
	}

	private void enumerateRecycleBins() {
		// Each call creates a new task that fills iAdapter and reports to
		// onEnumerateRecycleBinsEnded.
		iEnumerateRecycleBinsTask = new EnumerateRecycleBins(this, iAdapter, this);
		AsyncTaskUtilities.execute(iEnumerateRecycleBinsTask);
	}
	
	@Override
	public void onEnumerateRecycleBinsEnded(boolean success) {
		ProgressDialogViewer.hide(this);
		iEnumerateRecycleBinsTask = null;
		// The first enumeration on a live screen may show the how-it-works dialog; the flag is set
		// after the check, which reads it. A screen destroyed meanwhile shows no dialog.
		if ((iHowItWorksDialogShowed == false) && !isDestroyed()) {
			// If the dialog is shown, the single-bin jump is left to its accept button; otherwise
			// it happens here. Example: paid, one bin, dialog turned off by preference, so the
			// explorer opens and this activity finishes.
			if (!showHowItWorksDialog()) {
				if ((iAdapter.getCount() == 1) && Main.getInstance().hasPayedFor()) {
					exploreRecycleBin(0);
					finish();
				}
			}
			iHowItWorksDialogShowed = true;
		} else if ((iAdapter.getCount() == 1) && Main.getInstance().hasPayedFor()) {
			exploreRecycleBin(0);
			finish();
		}
	}

	/**
	 * Returns whether the dialog was shown, which tells the caller whether the dialog's accept
	 * button will handle the single-bin jump.
	 */
	private boolean showHowItWorksDialog() {
		if (howItWorksNeedsToBeDisplayed(this)) {
			showHowItWorksDialog(this, true, this);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int request_code, int result_code,
									Intent intent) {
		super.onActivityResult(request_code, result_code, intent);
		// Only the all-files-access request is handled; if access is still missing, a dialog that
		// cannot be cancelled offers to reopen settings or to finish the activity, and when access
		// is granted onResume continues through initialize.
		if ((request_code == REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION) && !Environment.isExternalStorageManager()) {
			ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.external_storage_manager_permission_not_allowed));
			dialog.setTitle(R.string.error_title);
			dialog.setCancelable(false);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.try_again), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					finish();
				}
			});
			dialog.show();
		}
	}

	public static boolean howItWorksNeedsToBeDisplayed(Context context) {
    	// True only when the dialog has not been shown in this process and the user has not ticked
    	// its do-not-show-again box.
    	return (!iHowItWorksDialogShowed && !ApplicationPreferences.getBoolean(context, ApplicationPreferences.DONT_SHOW_MAIN_ADVERTISEMENT_DIALOG, false));
    }
	
    /**
     * With show_dont_show_anymore_button, the constructor taking false builds the dialog whose
     * tick box accept saves as DONT_SHOW_MAIN_ADVERTISEMENT_DIALOG; the help menu passes false and
     * null. When an enumerator activity is given, accept repeats the single-bin jump.
     */
    public static void showHowItWorksDialog(final Activity activity, final boolean show_dont_show_anymore_button, final RecycleBinsEnumeratorActivity recycle_bins_enumerator_activity) {
		ShowMessageDialog dialog = null;
		if (show_dont_show_anymore_button) dialog = new ShowMessageDialog(activity, Html.fromHtml(activity.getString(R.string.how_it_works)), false);
		else dialog = new ShowMessageDialog(activity, Html.fromHtml(activity.getString(R.string.how_it_works)));
	    dialog.setTitle(R.string.info_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (show_dont_show_anymore_button && ((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(activity, ApplicationPreferences.DONT_SHOW_MAIN_ADVERTISEMENT_DIALOG, true);
			    if ((recycle_bins_enumerator_activity != null) && (recycle_bins_enumerator_activity.iAdapter.getCount() == 1) && Main.getInstance().hasPayedFor()) {
					recycle_bins_enumerator_activity.exploreRecycleBin(0);
					recycle_bins_enumerator_activity.finish();
				}
			}
		});
		dialog.show();
    	// Set as soon as the dialog is shown, whether or not the user accepts it.
    	iHowItWorksDialogShowed = true;
    }
    
	private static File getBackupsFolder() {
    	// Resolves to the RecycleBin folder under the external storage root.
    	return new File(String.format("%s/%s", Environment.getExternalStorageDirectory(), BACKUPS_LOCAL_PATHNAME));
    }
	
	private static boolean backup(Context context) {
    	File folder = getBackupsFolder();
    	folder.mkdirs();
    	File backup_config_filename = new File(folder, BACKUPS_LOCATOR_FILENAME);
    	// Short-circuits: preferences, then database, then the locator file; a failure skips the
    	// later steps, and the locator is then deleted so a partial backup is never offered for
    	// restore.
    	boolean result = (
    			ApplicationPreferences.backup(context, folder.getPath()) &&
    			RecycleBinDatabase.backup(context, folder.getPath()) &&
    			FileUtilities.create(backup_config_filename.getPath()));
    	if (result == false) backup_config_filename.delete();
    	return result;
	}

	private static void _doBackupData(final Activity activity) {
		// Only paid users can back up; others get an error dialog whose button starts the purchase
		// flow.
		if (Main.getInstance().hasPayedFor()) {
			Toast.makeText(activity, ((backup(activity)) ? R.string.backup_settings_ok : R.string.backup_settings_error), Toast.LENGTH_LONG).show();
		} else {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(R.string.backup_settings_unavailable_in_freeware_version));
			dialog.setTitle(R.string.error_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.buy_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    Main.getInstance().buyProVersion(activity);
				}
			});
			dialog.show();
		}
    }
	
	/**
	 * Asks for confirmation first; accept runs the backup or the freeware notice.
	 */
	public static void doBackupData(final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, R.string.backup_settings_advertisement);
		dialog.setTitle(R.string.backup_settings_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_doBackupData(activity);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	private static boolean restore(Context context) {
    	File folder = getBackupsFolder();
    	File backup_config_filename = new File(folder, BACKUPS_LOCATOR_FILENAME);
    	// Requires the locator file, then restores preferences before the database, stopping at
    	// the first failure.
    	boolean result = (backup_config_filename.exists() &&
    			ApplicationPreferences.restore(context, folder.getPath()) &&
		        RecycleBinDatabase.restore(context, folder.getPath()));
    	// The watch service and any explorer are refreshed even when the restore failed.
    	WatchService.reloadDatabase(context);
    	RecycleBinExplorerActivity.refreshFiles(context);
    	return result;
    }
	
	private static void _doRestoreData(Activity activity) {
		// Restore is refused while the current database holds entries, so existing entries are not
		// overwritten.
		if (RecycleBinDatabase.isEmpty(activity)) {
	    	Toast.makeText(activity, ((restore(activity)) ? R.string.restore_settings_ok : R.string.restore_settings_error), Toast.LENGTH_LONG).show();
		} else Toast.makeText(activity, R.string.restore_settings_unavailable_due_to_current_database_not_empty, Toast.LENGTH_LONG).show();
	}

	public static void doRestoreData(final Activity activity) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, R.string.restore_settings_advertisement);
		dialog.setTitle(R.string.restore_settings_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				_doRestoreData(activity);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	public static boolean backupExists(final Activity activity) {
		return (new File(getBackupsFolder(), BACKUPS_LOCATOR_FILENAME)).exists();
	}
	
	/**
	 * Does nothing when WatchService returns no intent. Otherwise the message depends on the
	 * watching flag and the monitored count: watching with a count of 1 picks the singular string,
	 * any other count the plural one, and not watching picks the off string. Example: watching,
	 * max 50, monitored 1 formats the singular string with (50, 1).
	 */
	public static void doShowWatchDialog(final Activity activity, final AdsUtilities.AdInterstitial interstitial_ad) {
		Intent in = WatchService.getWatchNumbers(activity);
		if (in != null) {
			int resource;
			String message;
			if (in.getBooleanExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_WATCHING, false)) {
				switch(in.getIntExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_MONITORIZED, 0)) {
					case 0:
						resource = R.string.max_automatic_watchable_files_on_more_than_one;
						break;
					case 1:
						resource = R.string.max_automatic_watchable_files_on_one;
						break;
					default:
						resource = R.string.max_automatic_watchable_files_on_more_than_one;
						break;
				}
			} else resource = R.string.max_automatic_watchable_files_off;
			message = activity.getString(resource, in.getIntExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_MAX, 0), in.getIntExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_MONITORIZED, 0));
			// The extra defaults to true, so a missing extra adds no note.
			if (!in.getBooleanExtra(WatchService.ACTION_GET_WATCHED_FILES_EXTRA_WATCHING_FOR_ALL, true)) message += "\n\n" + activity.getString(R.string.max_automatic_watchable_files_cant_watch_for_all_extended);
			ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
			dialog.setTitle(R.string.max_automatic_watchable_files_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.preferences), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showPreferencesActivity(activity, interstitial_ad);
				}
			});
			dialog.show();
		}
	}

	private static void showPreferencesActivity(final Activity owner) {
		// Request code 0 is not matched in onActivityResult, so the return from preferences
		// triggers only the usual resume.
		owner.startActivityForResult(new Intent(owner, PreferencesActivity.class), 0);
	}

	public static void showPreferencesActivity(final Activity owner, AdsUtilities.AdInterstitial interstitial_ad) {
		// Preferences open from the interstitial's closed callback, so the ad comes first.
		AdsUtilities.showInterstitialAd(owner, interstitial_ad, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				showPreferencesActivity(owner);
			}
		});
	}

	/**
	 * Gives the anonymous listeners and the inner receiver a reference to the outer activity.
	 */
	private RecycleBinsEnumeratorActivity getActivity() {
		return this;
	}

	/**
	 * An inner class, so it can reach the activity's adapter, task references and flags.
	 */
	private class RecycleBinsEnumeratorBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		public RecycleBinsEnumeratorBroadcastReceiver(Context context) {
			super(context);
		}

		@Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	LogUtilities.show(this, "Received event " + action);
	    	if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) {
                AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
	    		invalidateOptionsMenu();
	    	} else if (RecycleFilesActivity.ACTION_RECYCLE_FILES_ENDED.equals(action)) {
	    		// Skipped while an enumeration is already referenced, so finished recycling does
	    		// not start a second one.
	    		if (iEnumerateRecycleBinsTask == null) enumerateRecycleBins();
	    	} else if (iSanitiseDatabaseEnded &&
					(Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
							Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
							Intent.ACTION_MEDIA_REMOVED.equals(action))) {
				enumerateRecycleBins();
			} else if (WatchService.ACTION_GET_WATCHED_FILES.equals(action)) {
				invalidateOptionsMenu();
			}
	    }
		
		public void enable() {
	        List<IntentFilter> filters = new ArrayList<IntentFilter>();
	        String[] actions = new String[]{
	        		InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED,
	        		RecycleFilesActivity.ACTION_RECYCLE_FILES_ENDED,
					WatchService.ACTION_GET_WATCHED_FILES, };
	        // App actions are matched by action alone, without a data scheme.
	        for (String action : actions) filters.add(new IntentFilter(action));
			actions = new String[]{
					Intent.ACTION_MEDIA_MOUNTED,
					Intent.ACTION_MEDIA_UNMOUNTED,
					Intent.ACTION_MEDIA_REMOVED, };
			for (String action : actions) {
				IntentFilter filter = new IntentFilter(action);
				// Media broadcasts carry a file URI, and a filter without a data scheme would not
				// match them, so each media filter adds the file scheme.
				filter.addDataScheme("file");
				filters.add(filter);
			}
	        super.enable(filters);
            // Ads and the menu are refreshed on enabling so changes to pro state or watching made
            // while paused show up.
            AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
	    	invalidateOptionsMenu();
		}
	}

}
