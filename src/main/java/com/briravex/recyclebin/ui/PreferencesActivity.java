/*
 * Settings screen for the recycle bin. A PreferenceFragment built from an XML resource sends its
 * clicks and changes back to this activity, which opens pickers and dialogs and writes the chosen
 * values through ApplicationPreferences. The monitored folders live in memory in
 * iMonitorizedFolders while the screen is open. The folder picker's result and long-click removal
 * edit that list, and onPause saves it and tells WatchService to reload, except when the pause
 * came from opening the picker. A root shell is connected only to retry a folder whose recycle bin
 * root could not be created. A repeated click on the version entry can lead, through a permission
 * request and an account chooser, to the registration dialog.
 */
package com.briravex.recyclebin.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.InAppPurchaseObserver;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.WatchService;
import com.briravex.recyclebin.databases.RecycleBin;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.ShellProcess;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click and change listener for every preference wired in
 * PreferencesFragment.initialize, and tells them apart by preference key.
 */
public class PreferencesActivity extends AppCompatActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	private static final String MORE_APPS_BUTTON_KEY = "more_apps_button";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free_software_licenses";
	private static final String APP_VERSION_KEY = "app_version";
	private static final String USER_DATA_POLICY_KEY = "user_data_policy";
	private static final String MONITORIZED_FOLDERS_CATEGORY_KEY = "monitorized_folders_category";
	private static final String ADD_MONITORIZED_FOLDER_KEY = "add_monitorized_folder";
	
    /**
     * The request codes 101, 102 and 103 are different from each other, so onActivityResult and
     * onRequestPermissionsResult can tell which request came back.
     */
    private static final int REQUEST_ACCOUNT_PERMISSION = 102;
    private static final int GET_ACCOUNTS = 103;
	
	private static final int FOLDER_SELECTION_ACTIVITY = 101;

	/**
	 * Used as a modulus, so the registration check runs on the 7th, 14th, 21st and later multiples
	 * of seven clicks.
	 */
	private static final int APP_VERSION_NEEDED_CLICKS = 7;

	/**
	 * Set only in the Intent that showCantWriteMountpointDialog builds to replay a result. The
	 * picker's own result lacks it, so it reads as 0 there.
	 */
	private static final String EXTRA_ATTEMPTS = "attempts";

    /**
     * attempts goes up by one each time the mountpoint dialog is shown and must stay below this
     * value, so one selection can show the dialog for attempts 0, 1 and 2 only.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Created with ROOT_REQUIRED in onCreate, connected only when the user accepts the mountpoint
     * dialog, and disconnected in onDestroy.
     */
    private ShellProcess iShellProcess;

	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	private PreferencesBroadcastReceiver iBroadcastReceiver;
	private PreferencesFragment iPreferencesFragment;
	/**
	 * Set just before the picker is launched and cleared in onResume. While it is set, onPause
	 * skips saving and reloading, because the list is still being edited.
	 */
	private boolean iFolderSelectionStarted;
	/**
	 * Holds the stored "settings displayed" flag as it was before onCreate set it to true, so it
	 * is false the first time the screen is ever created.
	 */
	private boolean iFirstActivityExecution;
	/**
	 * Paths of the monitored folders. The code allows for it being null (see onActivityResult and
	 * showMonitorizedFolders).
	 */
	private List<String> iMonitorizedFolders;
	/**
	 * -1 means the next picker result adds a folder. Any other value is the position in
	 * iMonitorizedFolders of the folder being replaced.
	 */
	private int iEditedFolderIndex;
	private int iAppVersionPreferenceClicks = 0;

	/**
	 * One row per monitored folder. A click reopens the picker at that folder to replace it, and a
	 * long click asks whether to stop watching it.
	 */
	private static class MonitorizedFolderPreference extends Preference implements View.OnClickListener, View.OnLongClickListener {
		private final String iFolder;
		private final int iOrder;
		private final PreferencesActivity iActivity;
		
		MonitorizedFolderPreference(PreferencesActivity activity, String folder, int order) {
			super(activity);
			iActivity = activity;
			iFolder = folder;
			iOrder = order;
			initialize(iFolder);
		}
		
		@Override
		protected void onBindView(View view) {
			super.onBindView(view);
			// The bound row view handles both gestures itself and forwards them to the activity
			// through iOrder and iFolder.
			view.setOnLongClickListener(this);
			view.setOnClickListener(this);
		}
		
		/**
		 * Rows are not persistent, so nothing is stored under their keys. The key carries the list
		 * position, for example "monitorized-folder-2" for the third folder.
		 */
		private void initialize(String value) {
			setPersistent(false);
			setOrder(0);
			setKey(String.format("monitorized-folder-%d", iOrder));
	    	setTitle(value);
			setSummary(R.string.click_to_edit_and_long_click_to_delete);
		}

	    @Override
	    public void onClick(View view) {
	    	// Passes the row's position as the index to replace and its folder as the picker's
	    	// start path.
	    	iActivity.startFolderSelectionActivity(iOrder, iFolder);
	    }

		@Override
		public boolean onLongClick(View view) {
			final ShowMessageDialog dialog = new ShowMessageDialog(iActivity, iActivity.getString(R.string.unwatch_folder_text, iFolder));
			dialog.setTitle(R.string.unwatch_folder_title);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, iActivity.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dn, int which) {
					// Removes by value rather than by position. Redrawing then rebuilds every row
					// with new positions, and the change is saved only on the next onPause.
					iActivity.iMonitorizedFolders.remove(iFolder);
					iActivity.iPreferencesFragment.showMonitorizedFolders();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, iActivity.getString(R.string.no_button), (DialogInterface.OnClickListener) null);
			dialog.show();
			// Returning true consumes the long click, so the short-click handler does not also
			// run.
			return true;
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.AppTheme);
    	super.onCreate(savedInstanceState);
    	
    	// The shell is not connected here; showCantWriteMountpointDialog connects it on demand.
    	iShellProcess = new ShellProcess(this, ShellProcess.RootMode.ROOT_REQUIRED);
    	
    	// A screen recreated while the folder picker is open takes back its unsaved list and the
    	// index being edited, which the picker's result refers to.
    	iMonitorizedFolders = ListUtilities.getStrings((savedInstanceState == null) ? ApplicationPreferences.getString(this, ApplicationPreferences.AUTOMATICALLY_HANDLED_FOLDERS_KEY, null) : savedInstanceState.getString(ApplicationPreferences.AUTOMATICALLY_HANDLED_FOLDERS_KEY));
    	// The edited index is restored together with the list because the picker's result, which
    	// can arrive after recreation, is applied against it.
    	iEditedFolderIndex = (savedInstanceState == null) ? -1 : savedInstanceState.getInt("edited-folder-index");
    	
		setContentView(R.layout.preferences);
		// The fragment reads iMonitorizedFolders through its activity, so the list is filled above
		// before the fragment is attached.
		getFragmentManager().beginTransaction().replace(android.R.id.list, (iPreferencesFragment = new PreferencesFragment())).commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.green));
		
		iBroadcastReceiver = new PreferencesBroadcastReceiver(this);
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		
		// Reads the flag before it is overwritten with true on the next line.
		iFirstActivityExecution = ApplicationPreferences.getBoolean(this, ApplicationPreferences.APPLICATION_SETTINGS_ACTIVITY_DISPLAYED_KEY, false);
		ApplicationPreferences.putBoolean(this, ApplicationPreferences.APPLICATION_SETTINGS_ACTIVITY_DISPLAYED_KEY, true);
		
		LogUtilities.show(this, "Class created");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(ApplicationPreferences.AUTOMATICALLY_HANDLED_FOLDERS_KEY, ListUtilities.getString(iMonitorizedFolders));
    	outState.putInt("edited-folder-index", iEditedFolderIndex);
    }

    @Override
    protected void onDestroy() {
    	iShellProcess.disconnect();
    	AdsUtilities.destroyAds(this);
        super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
    }

    @Override
    protected void onResume() {
		super.onResume();
    	AdsUtilities.resumeAds(this);
    	iBroadcastReceiver.enable();
    	// onActivityResult runs before onResume, so a picker result has already been applied when
    	// the flag is cleared and later pauses save again.
    	iFolderSelectionStarted = false;
    	// Evaluated on every resume, so the how-it-works dialog keeps appearing while the flag was
    	// set at creation and RecycleBinsEnumeratorActivity still reports it as needed.
    	if (iFirstActivityExecution && RecycleBinsEnumeratorActivity.howItWorksNeedsToBeDisplayed(this)) RecycleBinsEnumeratorActivity.showHowItWorksDialog(this, true, null);
    }
    
    @Override
    protected void onPause() {
		iBroadcastReceiver.disable();
    	if (! iFolderSelectionStarted) {
    		// Saves the edited list, clears the startup-message flag so that message can be shown
    		// again, and then has WatchService reload with the new settings.
    		ApplicationPreferences.putString(this, ApplicationPreferences.AUTOMATICALLY_HANDLED_FOLDERS_KEY, ListUtilities.getString(iMonitorizedFolders));
    		ApplicationPreferences.removeKey(this, ApplicationPreferences.AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY);
    		WatchService.reloadPreferences(this);
    	}
		AdsUtilities.pauseAds(this);
    	super.onPause();
    }

    private void startFolderSelectionActivity(int order, String startFolder) {
    	try {
	    	List<File> recycleBinRoots = RecycleBin.getAvailableRecycleBins(this, true, true);
	    	// With no recycle bins available, only a toast appears and iEditedFolderIndex is left
	    	// unchanged.
	    	if ((recycleBinRoots == null) || (recycleBinRoots.isEmpty())) Toast.makeText(this, R.string.no_available_recycle_bins, Toast.LENGTH_LONG).show();
			else {
				// The index is recorded only when the picker really launches, because
				// onActivityResult uses it to decide whether an entry is replaced.
				iEditedFolderIndex = order;
				ArrayList<String> recycleBins = new ArrayList<String>();
				for (File recycleBinRoot : recycleBinRoots) recycleBins.add(recycleBinRoot.getPath());
				Intent intent = new Intent(this, FolderSelectionActivity.class);
				intent.putStringArrayListExtra(FolderSelectionActivity.ROOT_FOLDERS, recycleBins);
				// Only an edit passes a start path. Adding (startFolder null) lets the picker
				// choose where to open.
				if (startFolder != null) intent.putExtra(FolderSelectionActivity.START_PATH, startFolder);
				// Set before the launch because starting the picker pauses this activity, and
				// onPause checks the flag.
				iFolderSelectionStarted = true;
				startActivityForResult(intent, FOLDER_SELECTION_ACTIVITY);
			}             		
    	} catch (Exception e) { LogUtilities.show(this, e); }
    }
    
    @Override
	public boolean onPreferenceChange(Preference preference, Object value) {
    	// Returning false rejects the change. When the user turns the option on and the warning is
    	// not suppressed, the box stays unchecked and is set by
    	// setAutomaticallyHandleDeletedFilesCheckState only after Accept. Turning it off, or
    	// turning it on with the warning suppressed, returns true.
    	if (preference.getKey().equals(ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY)) {
    		if (((Boolean) value).booleanValue() && (!ApplicationPreferences.getBoolean(this, ApplicationPreferences.DONT_SHOW_AUTOMATICALLY_HANDLE_DELETED_FILES_ADVERTISEMENT_DIALOG, false))) {
				ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.recycle_bin_background_service_advertisement), false);
				dialog.setTitle(R.string.warning_title);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
					@Override			
					public void onClick(DialogInterface dn, int which) {
						// The "don't show again" choice is saved only when the user accepts, so
						// cancelling leaves the warning enabled.
						if (((ShowMessageDialog) dn).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(getBaseContext(), ApplicationPreferences.DONT_SHOW_AUTOMATICALLY_HANDLE_DELETED_FILES_ADVERTISEMENT_DIALOG, true);
						iPreferencesFragment.setAutomaticallyHandleDeletedFilesCheckState(true);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
				dialog.show();
    			return false;
            }
    	}
    	return true;
    }

	@Override
	public boolean onPreferenceClick(final Preference preference) {
		if (preference.getKey().equals(ADD_MONITORIZED_FOLDER_KEY)) {
			startFolderSelectionActivity(-1, null);
		} else if  (preference.getKey().equals(ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY)) {
			// The sign of the stored value is the on/off state and its absolute value is the
			// amount. For example, -7 opens the dialog checked (off) with 7, and accepting it
			// unchecked stores 7.
			int value = ApplicationPreferences.getInteger(this, ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_DEFAULT);
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.automatically_delete_recycled_files_title), getString(R.string.automatically_delete_recycled_files_subtitle),
				getString(R.string.automatically_delete_recycled_files_off), (value <= 0), true, 1, Math.abs(value), 30, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dn, int which) {
					// A negative value stores the amount while the option is switched off
					int value = ((RangedIntegerSelectionDialog) dn).getProgress();
					if (((RangedIntegerSelectionDialog) dn).isChecked()) value *= -1;
					ApplicationPreferences.putInteger(getBaseContext(), ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY, value);
					// The summary is rebuilt from the value just stored.
					iPreferencesFragment.setAutomaticallyDeletedRecycleBinFilesSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY)) {
			// Uses the same sign scheme as the automatic-deletion value, with 256 given to the
			// dialog in place of 30.
			int value = ApplicationPreferences.getInteger(this, ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY, ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_DEFAULT);
			RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(this, getString(R.string.dont_recycle_large_files_title), getString(R.string.dont_recycle_large_files_subtitle),
		    		getString(R.string.dont_recycle_large_files_off), (value <= 0), true, 1, Math.abs(value), 256, 1);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override			
				public void onClick(DialogInterface dn, int which) {
					int value = ((RangedIntegerSelectionDialog) dn).getProgress();
					if (((RangedIntegerSelectionDialog) dn).isChecked()) value *= -1;
					ApplicationPreferences.putInteger(getBaseContext(), ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY, value);
					iPreferencesFragment.setDontAutomaticallyRecycleLargeFilesSummary();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
			// Shows the licenses page bundled in the app's assets.
			HtmlViewerDialog dialog = new HtmlViewerDialog(this, "file:///android_asset/licenses/licenses.html");
			dialog.setTitle(R.string.free_software_licenses);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else if (preference.getKey().equals(MORE_APPS_BUTTON_KEY)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApplicationPreferences.PLAY_STORE_LINK));
			// Starting an activity from the application context rather than an activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(browserIntent);
		} else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
            HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://developer.example/android-apps-privacy.html#user-data-policy");
            dialog.setTitle(preference.getTitle());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
            dialog.show();
        } else if ((preference.getKey().equals(APP_VERSION_KEY))) {
			// Repeated clicks on the version entry open the registration dialog
			iAppVersionPreferenceClicks += 1;
			// The registration flow starts only if the current key is not already valid. The
			// counter keeps running, so seven more clicks are needed to try again.
			if ((iAppVersionPreferenceClicks % APP_VERSION_NEEDED_CLICKS) == 0) if (! Main.getInstance().isRegistrationKeyValid()) onPromoCodeEnterRequired(getActivity());
		}
		return true;
	}

	/**
	 * Accepting connects the root shell and, only if that succeeds, replays the picker result with
	 * the same path and the increased attempt count. Cancelling, or a failed connection, drops the
	 * selection.
	 */
	private boolean showCantWriteMountpointDialog(final String file, String mountpoint, final int attempts) {
		ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.cant_write_mountpoint, mountpoint));
		dialog.setTitle(R.string.warning_title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override		
			public void onClick(DialogInterface dn, int which) {
				iShellProcess.connect();
				if (iShellProcess.isConnected()) onActivityResult(FOLDER_SELECTION_ACTIVITY, RESULT_OK,
						new Intent().putExtra(FolderSelectionActivity.SELECTED_PATH, file).putExtra(EXTRA_ATTEMPTS, attempts));
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
		return true;
	}
	
    /**
     * Returns false only when the recycle bin root for the folder cannot be made a directory, the
     * shell is not connected and attempts is below MAX_ATTEMPTS. In that case the dialog is shown
     * and the result is deferred. A null root or an exception returns true.
     */
    private boolean checkMountpointPermissions(String folder, int attempts) {
        try {
            String recycleBinRoot = RecycleBin.getRecycleBinRootFromFile(this, new File(folder));
            if (recycleBinRoot != null) {
                File root = new File(recycleBinRoot);
                // The mkdirs result is ignored; isDirectory then covers both a new folder and one
                // that already existed.
                root.mkdirs();
                // During a replay the shell is connected, so this check passes and the folder is
                // accepted even if the root still cannot be created.
                if (! root.isDirectory()) if (! iShellProcess.isConnected()) if (attempts < MAX_ATTEMPTS) {
                    showCantWriteMountpointDialog(folder, RecycleBin.getRecycleBinMountpointPathnameByRecycleBinRoot(root), attempts + 1);
                    return false;
                }
            }
        } catch (Exception e) { LogUtilities.show(this, e); }
    	return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored. An account chooser result re-enters the registration
		// flow.
		if (resultCode == RESULT_OK) if (requestCode == GET_ACCOUNTS) onPromoCodeEnterRequired(this);
			else if (requestCode == FOLDER_SELECTION_ACTIVITY) {
			String folder = intent.getStringExtra(FolderSelectionActivity.SELECTED_PATH);
			if (checkMountpointPermissions(folder, intent.getIntExtra(EXTRA_ATTEMPTS, 0))) {
				boolean replaced = false, removedRedundant = false, changed;
				// Editing removes the old entry unless the chosen folder already sits at that
				// position. For example, with [A,B,C] and B being edited, choosing D gives
				// [A,C,D], choosing A gives [A,C], and choosing B again leaves the list as it is.
				if (iEditedFolderIndex != -1) if (iMonitorizedFolders.indexOf(folder) != iEditedFolderIndex) {
					iMonitorizedFolders.remove(iEditedFolderIndex);
					replaced = true;
				}
				if (iMonitorizedFolders == null) iMonitorizedFolders = new ArrayList<String>();
				if (! iMonitorizedFolders.contains(folder)) {
					iMonitorizedFolders.add(folder);
					// Drop folders already covered by another monitored folder
					for (int index1=iMonitorizedFolders.size()-1; index1>=0; index1--)
						for (int index2=iMonitorizedFolders.size()-1; index2>=0; index2--)
							if (index1 != index2) if (FileUtilities.isSuccessor(iMonitorizedFolders.get(index1), iMonitorizedFolders.get(index2))) {
								iMonitorizedFolders.remove(index1);
								removedRedundant = true;
								break;
							}
					if (removedRedundant) Toast.makeText(this, R.string.redundant_pathnames_has_been_removed, Toast.LENGTH_LONG).show();
					changed = true;
				} else changed = replaced;
				if (changed) iPreferencesFragment.showMonitorizedFolders();
			}
		}
	}
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every option item, including the Up arrow enabled in onCreate, closes the screen.
        finish();
        return true;
    }

    /**
     * Reapplies ad visibility when the pro-version state changes while the screen is in the
     * foreground.
     */
    private class PreferencesBroadcastReceiver extends EnhancedBroadcastReceiver {
    	public PreferencesBroadcastReceiver(Context context) {
    		super(context);
    	}
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, "Received event " + action);
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) AdsUtilities.setAdsVisibility(PreferencesActivity.this.getActivity(), iAdLoadedListener);
		}
		
		/**
		 * Events that arrive while the receiver is disabled in onPause are missed, so ad
		 * visibility is reapplied here each time it is enabled.
		 */
		public void enable() {
			super.enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED });
			AdsUtilities.setAdsVisibility(PreferencesActivity.this.getActivity(), iAdLoadedListener);
			WatchService.getWatchNumbers(PreferencesActivity.this.getBaseContext());
		}
    }

    private PreferencesActivity getActivity() {
    	return this;
    }

	private void getAccounts() {
		// On Android O and later this opens the system account chooser limited to "com.google"
		// accounts, and its result comes back as GET_ACCOUNTS in onActivityResult. Older versions
		// go straight to the registration flow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), GET_ACCOUNTS); else
			onPromoCodeEnterRequired(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the permission is denied, the flow ends here with no message.
		if ((requestCode == REQUEST_ACCOUNT_PERMISSION) && (PermissionUtilities.permissionGranted(this, Manifest.permission.GET_ACCOUNTS)))
			getAccounts();
	}

	/**
	 * Static, so other activities can start registration. Without GET_ACCOUNTS it only requests
	 * the permission. On O or later inside this activity it clears the registration data and opens
	 * the account chooser instead if no account is available. Otherwise it shows the dialog.
	 */
	public static void onPromoCodeEnterRequired(final Activity activity) {
    	boolean showDialog = true;
    	if (! PermissionUtilities.permissionGranted(activity, Manifest.permission.GET_ACCOUNTS)) {
			showDialog = false;
			PermissionUtilities.requestPermission(activity, Manifest.permission.GET_ACCOUNTS, REQUEST_ACCOUNT_PERMISSION);
		} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (activity instanceof PreferencesActivity)) {
			Main.getInstance().clearRegistrationData();
			String[] accounts = Main.getInstance().getRegistrationAvailableAccounts();
			if ((accounts == null) || (accounts.length == 0)) {
				showDialog = false;
				((PreferencesActivity) activity).getAccounts();
			}
		}
		if (showDialog) {
			RegistrationDialog dialog = new RegistrationDialog(activity);
			dialog.setTitle(R.string.registration);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dn, int which) {
					// Account and key are stored before the validity check, and they stay stored
					// even when the key turns out to be invalid.
					ApplicationPreferences.putString(activity, "pro-account", ((RegistrationDialog) dn).getAccount());
					ApplicationPreferences.putString(activity, "pro-key", ((RegistrationDialog) dn).getKey());
					boolean valid = Main.getInstance().isRegistrationKeyValid();
					Toast.makeText(activity, valid ? R.string.registration_key_is_valid : R.string.registration_key_isnt_valid, Toast.LENGTH_LONG).show();
					if (valid) {
						// The dialog is dismissed explicitly only for a valid key.
						dn.dismiss();
						// Recreating reruns onCreate and the fragment, so the version summary is
						// rebuilt after a successful registration.
						if (activity instanceof PreferencesActivity) activity.recreate();
					}
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}

	public static class PreferencesFragment extends PreferenceFragment {
    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
	        addPreferencesFromResource(R.xml.preferences);
			initialize();
    	}
    	
    	private void initialize() {
    		// Every listener is the hosting activity cast to PreferencesActivity, so this fragment
    		// works only inside that activity.
    		findPreference(ADD_MONITORIZED_FOLDER_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
    		findPreference(ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY).setOnPreferenceChangeListener((PreferencesActivity) getActivity());
    		findPreference(ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
    		findPreference(MORE_APPS_BUTTON_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
    		findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
			findPreference(APP_VERSION_KEY).setOnPreferenceClickListener((PreferencesActivity) getActivity());
    		setAutomaticallyDeletedRecycleBinFilesSummary();
			setDontAutomaticallyRecycleLargeFilesSummary();
			setAppVersionSummary();
    		showMonitorizedFolders();
    		WatchService.getWatchNumbers(getActivity());
    	}
    	
    	private void setAutomaticallyDeletedRecycleBinFilesSummary() {
			int value = ApplicationPreferences.getInteger(getActivity(), ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_DEFAULT);
			// The value is passed as a format argument to both the on and off strings.
			findPreference(ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY).setSummary(getActivity().getString(
				(value <= 0) ? R.string.automatically_delete_recycled_files_off : R.string.automatically_delete_recycled_files_on, value));
    	}

    	private void setDontAutomaticallyRecycleLargeFilesSummary() {
			int value = ApplicationPreferences.getInteger(getActivity(), ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY, ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_DEFAULT);
			findPreference(ApplicationPreferences.DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY).setSummary(getActivity().getString(
				(value <= 0) ? R.string.dont_recycle_large_files_off : R.string.dont_recycle_large_files_on, value));
    	}

		private void setAppVersionSummary() {
    		String summary = getString(R.string.app_version);
    		if (Main.getInstance().hasPayedFor()) summary += " "+getString(R.string.pro);
			findPreference(APP_VERSION_KEY).setSummary(summary);
		}

    	private void showMonitorizedFolders() {
    		PreferenceCategory cat = (PreferenceCategory) findPreference(MONITORIZED_FOLDERS_CATEGORY_KEY);
    		// Removes every row except the add button, walking backward because each removal
    		// shifts the later positions.
    		for (int index1=cat.getPreferenceCount()-1; index1>=0; index1--) {
    			Preference preference = cat.getPreference(index1);
    			if (! preference.getKey().equals(ADD_MONITORIZED_FOLDER_KEY)) cat.removePreference(preference);
    		}
        	List<String> monitorizedFolders = ((PreferencesActivity) getActivity()).iMonitorizedFolders;
        	if ((monitorizedFolders != null) && (! monitorizedFolders.isEmpty())) for (int index1=0; index1<monitorizedFolders.size(); index1++) {
	        	// The list position becomes the row's order value, which also sets its key and the
	        	// index it edits.
	        	Preference preference=new MonitorizedFolderPreference((PreferencesActivity) getActivity(), monitorizedFolders.get(index1), index1);
	        	cat.addPreference(preference);
				// Set after the row is added, so the dependency key can be found in the hierarchy.
				// Rows are then disabled while the automatic-handling box is unchecked.
				preference.setDependency(ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY);
				}
    	}
    	
    	private void setAutomaticallyHandleDeletedFilesCheckState(boolean value) {
    		((CheckBoxPreference) findPreference(ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY)).setChecked(value);
    		// Also stores the value, because onPreferenceChange returned false and the framework
    		// did not save the earlier change.
    		ApplicationPreferences.putBoolean(getActivity(), ApplicationPreferences.AUTOMATICALLY_HANDLE_DELETED_FILES_KEY, value);
    	}
    }
}
