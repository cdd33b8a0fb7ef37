/*
 * Shows the contents of one recycle bin and lets the user browse, open, restore or permanently
 * delete recycled files. Folder listings are loaded by a ShowFolderContents task into the shared
 * adapter. A stack of visited folders decides which folder is current; when the stack is empty,
 * the root folder from the launching intent is shown. Restore and delete run as background tasks
 * behind a progress dialog, and each end or cancel callback hides the dialog, shows a toast and
 * reloads the current folder. A receiver that is registered only while the activity is resumed
 * reloads the listing or rebuilds the menu when broadcasts arrive.
 */
package com.briravex.recyclebin.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.OpenWithDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.GenericFileProvider;
import com.briravex.recyclebin.InAppPurchaseObserver;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.WatchService;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.recyclebin.tasks.DeleteRecycledFiles;
import com.briravex.recyclebin.tasks.RestoreRecycledFiles;
import com.briravex.recyclebin.tasks.ShowFolderContents;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for row clicks, adapter selection changes and the end of its
 * three kinds of task, so every result comes back here on the activity instance.
 */
@SuppressWarnings("deprecation")
public class RecycleBinExplorerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ShowFolderContents.OnFolderShowEndedListener, DeleteRecycledFiles.OnDeleteRecycledFilesEndedListener, RestoreRecycledFiles.OnRestoreRecycledFilesEndedListener, EnhancedArrayAdapter.OnSelectionChanged, FileListItem.FileListItemActivity {
	/**
	 * Intent extra with the path of the bin's root folder. onCreate passes it straight to new
	 * File(String), which throws NullPointerException if the extra is missing.
	 */
	public final static String RECYCLE_BIN_ROOT_FOLDER = "root-folder";
	/**
	 * Optional intent extra for the action bar title; when it is absent, the app name is used.
	 */
	public final static String RECYCLE_BIN_NAME = "name";

	/**
	 * Prefixing the action with the class name keeps it distinct from other apps' actions. It is
	 * sent by refreshFiles and is acted on only while the receiver is enabled.
	 */
	private final static String REFRESH_FILES_ACTION = RecycleBinExplorerActivity.class.getName() + ".REFRESH_FILES";

	private EnhancedArrayAdapter iAdapter;

	private File iRootFolder;
	private String iRecycleBinName;
	/**
	 * Stack of subfolders the user has entered, with the current folder last. An empty stack means
	 * the root folder is showing. showFolderContents pushes entries, and back navigation or the up
	 * row pops them.
	 */
	private List<RecycledFile> iVisitedFolders = new ArrayList<RecycledFile>();
	/**
	 * Each of these three references is non-null while its task is pending. The end callbacks
	 * reset them to null, and onDestroy cancels any that are still set.
	 */
	private ShowFolderContents iShowFolderContentsTask = null;
	private DeleteRecycledFiles iDeleteRecycledFilesTask = null;
	private RestoreRecycledFiles iRestoreRecycledFilesTask = null;
	/**
	 * True until the first listing finishes; only that first load shows the blocking progress
	 * dialog.
	 */
	private boolean iIsFirstLoad = true;
	/**
	 * Adapter position of the row whose context menu was opened last. The context-menu actions
	 * read it after onCreateContextMenu has set it.
	 */
	private int iContextMenuOwner;
	private AdsUtilities.AdInterstitial iInterstitialAd;	
	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	private RecycleBinExplorerBroadcastReceiver iBroadcastReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files_list);
		
		(iAdapter = new EnhancedArrayAdapter(this, new int[]{ FileListItem.getBaseLayout() })).setOnSelectionChangedListener(this);
		ListView files = findViewById(R.id.files);
		files.setEmptyView(findViewById(R.id.empty_recycle_bin));
		files.setOnItemClickListener(this);
		files.setAdapter(iAdapter);

		iRootFolder = new File(getIntent().getStringExtra(RECYCLE_BIN_ROOT_FOLDER));
		// Assignment and null test are combined: the extra is stored, and the app name replaces it
		// only when it is null.
		if ((iRecycleBinName = getIntent().getStringExtra(RECYCLE_BIN_NAME)) == null) iRecycleBinName = getString(R.string.app_name); 
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(iRecycleBinName);

		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.green));
		
		iBroadcastReceiver = new RecycleBinExplorerBroadcastReceiver(this);
		
		iInterstitialAd = Main.getInstance().getInterstitialAd(this); 
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		
		LogUtilities.show(this, "Class created");
		// iVisitedFolders is still empty at this point, so this first load shows the root folder
		// and is the load that displays the progress dialog.
		showFolderContents(iRootFolder);
	}
	
	@Override
	protected void onDestroy() {
		AdsUtilities.destroyAds(this);
		
		// A cancelled load still reaches onFolderShowEnded with pCancelled true. The restore and
		// delete tasks report through their own cancel callbacks.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
		if (iDeleteRecycledFilesTask != null) iDeleteRecycledFilesTask.cancel(true);
		if (iRestoreRecycledFilesTask != null) iRestoreRecycledFilesTask.cancel(true);
		super.onDestroy();
		
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// The receiver is registered only between onResume and onPause, so broadcasts sent while
		// the activity is in the background are not handled here. enable() refreshes the ads and
		// the menu to make up for that.
		iBroadcastReceiver.enable();
	}
	
	@Override
	protected void onPause() {
		iBroadcastReceiver.disable();
		AdsUtilities.pauseAds(this);
		super.onPause();
	}
	
	@Override
	public synchronized void onBackPressed() {
		// Back has three levels, tried in order: leave select mode, then pop one folder, then the
		// default behaviour. With the stack [A, B], one back press shows A, a second shows the
		// root, and a third falls through to super.
		if (iAdapter.isSelecting()) {
			iAdapter.setSelecting(false);
			invalidateOptionsMenu();
		} else if (!iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove(iVisitedFolders.size() - 1);
			if (iVisitedFolders.isEmpty()) showFolderContents(iRootFolder);
			else showFolderContents(iVisitedFolders.get(iVisitedFolders.size() - 1));
		} else super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recycle_bin_explorer_menu, menu);
		// In select mode the normal actions are hidden. Delete-all and restore-all are hidden
		// while nothing is selected. cancel_selection is left as the inflated menu defines it.
		if (iAdapter.isSelecting()) {
	        menu.findItem(R.id.refresh).setVisible(false);
	        menu.findItem(R.id.preferences).setVisible(false);
        	menu.findItem(R.id.sort_options).setVisible(false);
	        menu.findItem(R.id.enable_select).setVisible(false);
	        if (!iAdapter.selectionExists()) {
    	        menu.findItem(R.id.delete_all).setVisible(false);
    	        menu.findItem(R.id.restore_all).setVisible(false);
	        }
	        menu.findItem(R.id.restore_data).setVisible(false);
	        menu.findItem(R.id.automatic_watch_files).setVisible(false);
		} else {
			// Sort type: 1 = by name, 2 = by deletion date
			switch (ApplicationPreferences.getInteger(this, ApplicationPreferences.SORT_TYPE_KEY, ApplicationPreferences.SORT_TYPE_DEFAULT)) {
	    		// The matching item is checked and the other is made non-checkable so that only
	    		// one check mark shows. A stored value matching neither case leaves both items as
	    		// inflated.
	    		case ApplicationPreferences.SORT_TYPE_BY_NAME: menu.findItem(R.id.sort_by_name).setChecked(true); menu.findItem(R.id.sort_by_deletion_date).setCheckable(false); break;
	    		case ApplicationPreferences.SORT_TYPE_BY_DELETION_DATE: menu.findItem(R.id.sort_by_name).setCheckable(false); menu.findItem(R.id.sort_by_deletion_date).setChecked(true); break;
	
	    	}
			// Sort mode: 1 = ascending, 2 = descending
	        switch (ApplicationPreferences.getInteger(this, ApplicationPreferences.SORT_MODE_KEY, ApplicationPreferences.SORT_MODE_DEFAULT)) {
	    		case ApplicationPreferences.SORT_MODE_ASCENDING: menu.findItem(R.id.sort_ascending).setChecked(true); menu.findItem(R.id.sort_descending).setCheckable(false); break;
	    		case ApplicationPreferences.SORT_MODE_DESCENDING: menu.findItem(R.id.sort_ascending).setCheckable(false); menu.findItem(R.id.sort_descending).setChecked(true); break;
	    	}
			// The purchase entry is hidden once Main reports that the app has been paid for.
			menu.findItem(R.id.buy_it).setVisible(!Main.getInstance().hasPayedFor());
	        menu.findItem(R.id.enable_select).setVisible(iAdapter.selectionSupported());
	        menu.findItem(R.id.cancel_selection).setVisible(false);
	        menu.findItem(R.id.delete_all).setVisible(false);
	        menu.findItem(R.id.restore_all).setVisible(false);
	        // Restore is offered only when a backup exists, and the watch entry only while
	        // WatchService reports that it is watching.
	        menu.findItem(R.id.restore_data).setVisible(RecycleBinsEnumeratorActivity.backupExists(this));
	        menu.findItem(R.id.automatic_watch_files).setVisible(WatchService.isWatching(this));
		}
		return true;
	}
	
	/**
	 * Any id not listed below, such as the up arrow enabled in onCreate, is handled as back. Up
	 * can therefore leave select mode or pop a folder, just like the back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
    		case R.id.backup_data: RecycleBinsEnumeratorActivity.doBackupData(this); break;
    		case R.id.restore_data: RecycleBinsEnumeratorActivity.doRestoreData(this); break;
	    	case R.id.buy_it: Main.getInstance().buyProVersion(this); break;
	        case R.id.enable_select: iAdapter.setSelecting(true); invalidateOptionsMenu(); break;
	        case R.id.cancel_selection: iAdapter.setSelecting(false); invalidateOptionsMenu(); break;
	    	case R.id.refresh: showCorrectFolder(); break;	    			
	        case R.id.delete_all: deleteFiles(); break;
	        case R.id.restore_all: restoreFiles(); break;
			case R.id.automatic_watch_files: RecycleBinsEnumeratorActivity.doShowWatchDialog(this, iInterstitialAd); break;
	        case R.id.sort_by_name: updateSortType(ApplicationPreferences.SORT_TYPE_BY_NAME); break;
	        case R.id.sort_by_deletion_date: updateSortType(ApplicationPreferences.SORT_TYPE_BY_DELETION_DATE); break;
        	// Handled as a no-op so that it does not reach the default branch and trigger back
        	// navigation.
        	case R.id.sort_options: break;
	        case R.id.sort_ascending: updateSortMode(ApplicationPreferences.SORT_MODE_ASCENDING); break;
	        case R.id.sort_descending: updateSortMode(ApplicationPreferences.SORT_MODE_DESCENDING); break;
	    	case R.id.preferences: RecycleBinsEnumeratorActivity.showPreferencesActivity(this, iInterstitialAd); break;
	        case R.id.help: RecycleBinsEnumeratorActivity.showHowItWorksDialog(this, false, null); break;
	        default: onBackPressed(); break;
	    }
		return true;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The row view's tag must hold its adapter position as an Integer. A tag of another type
		// fails the cast, and a null tag fails on unboxing.
		iContextMenuOwner = (Integer) v.getTag();
	    getMenuInflater().inflate(R.menu.recycle_bin_file_context_menu, menu);
		menu.setHeaderTitle(R.string.file_context_menu_title);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        case R.id.restore_file: restoreFile(); break;
	        case R.id.delete_permanent: deleteFile(); break;
            case R.id.view_file_contents: showRecycledFileContents(); break;
			case R.id.propierties: showPropierties(); break;
	    }
	    return true;
	}
	
	@Override
	public void onSelectionChanged() {
		// Outside select mode the menu does not depend on the selection, so the rebuild is
		// skipped.
		if (iAdapter.isSelecting()) invalidateOptionsMenu();
	}
	
	/**
	 * Both sort handlers save the new preference and then reload the current folder so the listing
	 * uses the new order. onFolderShowEnded rebuilds the menu afterwards, which moves the check
	 * mark.
	 */
	private void updateSortType(int pSortType) {
		ApplicationPreferences.putInteger(this, ApplicationPreferences.SORT_TYPE_KEY, pSortType);
		showCorrectFolder();
	}
	
	private void updateSortMode(int pSortMode) {
		ApplicationPreferences.putInteger(this, ApplicationPreferences.SORT_MODE_KEY, pSortMode);
		showCorrectFolder();
	}
	
	private void restoreFiles(final List<RecycledFile> pFiles) {
		// Two recycled files sharing the same original path would overwrite each other when restored
		boolean vConflictExists = false;
		// The check compares each pair once and stops at the first match. For three files it
		// compares the index pairs (1,0), (2,0) and (2,1). With one file there is nothing to
		// compare and no conflict is possible.
		if (pFiles.size() > 1) {
			for (int vSecondIndex=1, vIndexLimit=pFiles.size();!vConflictExists && (vSecondIndex<vIndexLimit);vSecondIndex++)
				for (int vFirstIndex=0;!vConflictExists && (vFirstIndex<vSecondIndex);vFirstIndex++)
					if (pFiles.get(vSecondIndex).getOriginalFile().getPath().equals(pFiles.get(vFirstIndex).getOriginalFile().getPath())) vConflictExists = true;
		}
		if (vConflictExists) {
			// On a conflict the restore waits for the user's confirmation. Choosing cancel leaves
			// select mode and the selection as they were.
			ShowMessageDialog vDialog = new ShowMessageDialog(this, R.string.warning_title, R.string.possible_conflict_confirmation);
			vDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
	    		public void onClick(DialogInterface pDialog, int pWhich) {
    				iAdapter.setSelecting(false);
    				invalidateOptionsMenu();
    				ProgressDialogViewer.show(getActivity(), R.string.moving_files_from_recycle_bin, false);
    				// The task is stored before it starts so that onDestroy can cancel it while it
    				// is pending.
    				iRestoreRecycledFilesTask = new RestoreRecycledFiles(RecycleBinExplorerActivity.this, pFiles, getActivity());
    				AsyncTaskUtilities.execute(iRestoreRecycledFilesTask);
	    		}
			});
			vDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			vDialog.show();
		} else {
    		iAdapter.setSelecting(false);
    		invalidateOptionsMenu();
    		ProgressDialogViewer.show(getActivity(), R.string.moving_files_from_recycle_bin, false);
    		AsyncTaskUtilities.execute(iRestoreRecycledFilesTask = new RestoreRecycledFiles(this, pFiles, getActivity()));
		}
	}
	
	/**
	 * Restores every selected row. With nothing selected, it only shows the error toast and starts
	 * no task.
	 */
	private void restoreFiles() {
		List<RecycledFile> vFiles = new ArrayList<RecycledFile>();
		List<EnhancedListItem> vSelectedItems = iAdapter.getSelectedItems();
		if ((vSelectedItems == null) || vSelectedItems.isEmpty()) {
			Toast.makeText(this, getString(R.string.move_files_from_recycle_bin_error), Toast.LENGTH_LONG).show();
		} else {
			for (int vIndex=0, vLimit=vSelectedItems.size();vIndex<vLimit;vIndex++) vFiles.add(((FileListItem) vSelectedItems.get(vIndex)).getRecycledFile());
			restoreFiles(vFiles);
		}
	}
	
	/**
	 * Restores the row the context menu was opened on. If getItem returns null, nothing happens.
	 */
	private void restoreFile() {
		FileListItem vItem = (FileListItem) iAdapter.getItem(iContextMenuOwner);
		if (vItem != null) {
			List<RecycledFile> vFiles = new ArrayList<RecycledFile>();
			vFiles.add(vItem.getRecycledFile());
			restoreFiles(vFiles);
		}
	}
	@Override
	public void onRestoreRecycledFilesEnded(boolean pResult) {
		ProgressDialogViewer.hide(getActivity());
		Toast.makeText(this, getString(pResult?R.string.move_files_from_recycle_bin_correct:R.string.move_files_from_recycle_bin_error), Toast.LENGTH_LONG).show();
		showCorrectFolder();
		iRestoreRecycledFilesTask = null;
	}
	
	@Override
	public void onRestoreRecycledFilesCancelled() {
		ProgressDialogViewer.hide(getActivity());
		Toast.makeText(this, getString(R.string.move_files_from_recycle_bin_cancelled), Toast.LENGTH_LONG).show();
		showCorrectFolder();
		iRestoreRecycledFilesTask = null;
	}
	
	/**
	 * Unlike restore, delete always asks for confirmation, whether the list holds one file or
	 * many. Select mode is left only after the user accepts.
	 */
	private void deleteFiles(final List<RecycledFile> pFiles) {
		ShowMessageDialog vDialog = new ShowMessageDialog(this, R.string.warning_title, R.string.delete_permanent_confirmation);
		vDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
    		public void onClick(DialogInterface pDialog, int pWhich) {
        		iAdapter.setSelecting(false);
        		invalidateOptionsMenu();
        		ProgressDialogViewer.show(getActivity(), R.string.removing_files, false);
        		iDeleteRecycledFilesTask = new DeleteRecycledFiles(getActivity(), pFiles, getActivity());
        		AsyncTaskUtilities.execute(iDeleteRecycledFilesTask);
    		}
		});
		vDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		vDialog.show();
	}
	
	/**
	 * With no selection this silently does nothing, whereas restoreFiles() shows a toast in the
	 * same case.
	 */
	private void deleteFiles() {
		List<RecycledFile> vFiles = new ArrayList<RecycledFile>();
		List<EnhancedListItem> vSelectedItems = iAdapter.getSelectedItems();
		if ((vSelectedItems != null) && !vSelectedItems.isEmpty()) {
			for (int vIndex=0, vLimit=vSelectedItems.size();vIndex<vLimit;vIndex++) vFiles.add(((FileListItem) vSelectedItems.get(vIndex)).getRecycledFile());
			if (!vFiles.isEmpty()) deleteFiles(vFiles);
		}
	}
	
	private void deleteFile() {
    	List<RecycledFile> vFiles = new ArrayList<RecycledFile>();
		FileListItem vItem = (FileListItem) iAdapter.getItem(iContextMenuOwner);
		if (vItem != null) {
			vFiles.add(vItem.getRecycledFile());
			deleteFiles(vFiles);
		}
	}
	
	@Override
	public void onDeleteRecycledFilesEnded(boolean pResult) {
		ProgressDialogViewer.hide(getActivity());
		Toast.makeText(this, getString(pResult?R.string.remove_files_correct:R.string.remove_files_error), Toast.LENGTH_LONG).show();
		showCorrectFolder();
		iDeleteRecycledFilesTask = null;
	}
	
	@Override
	public void onDeleteRecycledFilesCancelled() {
		ProgressDialogViewer.hide(getActivity());
		Toast.makeText(this, getString(R.string.remove_files_cancelled), Toast.LENGTH_LONG).show();
		showCorrectFolder();
		iDeleteRecycledFilesTask = null;
	}
	
	private void showPropierties() {
		ShowFileInfoDialog.show(this, ((FileListItem) iAdapter.getItem(iContextMenuOwner)).getRecycledFile());
	}
	
	private void showCorrectFolder() {
		if (iVisitedFolders.isEmpty()) showFolderContents(iRootFolder);
		else showFolderContents(iVisitedFolders.get(iVisitedFolders.size() - 1));
	}
	
    /**
     * The MIME type comes from the original file, while the URI points at the recycled copy
     * through the file provider. The authority is the package name plus ".files-provider". Every
     * failure, including a null MIME type or no usable viewer, is thrown into the single catch,
     * which shows one toast and logs the exception.
     */
    private void showRecycledFileContents(RecycledFile pFile) {
        try {
        	LogUtilities.show(this, "Trying to view the contents of the file " + pFile.getOriginalFile().getName());
        	String vMimeType = ShowFileInfoDialog.getMimeType(this, pFile.getOriginalFile());
        	String vAppPackageName = getPackageName();
        	if (vMimeType == null) throw new Exception("File type isn't supported");
        	Intent vIntent = new Intent(Intent.ACTION_VIEW);
        	// The flag lets the chosen viewer read the content URI without needing storage
        	// permission of its own.
        	vIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            vIntent.setDataAndType(GenericFileProvider.getUriForFile(getBaseContext(), getApplicationContext().getPackageName() + ".files-provider", pFile.getRecycledFile()), vMimeType);
            List<ResolveInfo> vAvailableViewers = getPackageManager().queryIntentActivities(vIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (vAvailableViewers.isEmpty()) throw new Exception("No viewers for the selected file type");
            // Exclude this application from the list of viewers
            for (int vIndex=vAvailableViewers.size() - 1;vIndex>=0;vIndex--) {
            	if (vAppPackageName.equals(vAvailableViewers.get(vIndex).activityInfo.packageName)) vAvailableViewers.remove(vIndex);
            }
            if (vAvailableViewers.isEmpty()) throw new Exception("No viewers for the selected file type");
            // Launches directly when only one viewer is left; otherwise the user picks.
            if (vAvailableViewers.size() == 1) {
        		ActivityInfo vActivity = vAvailableViewers.get(0).activityInfo;
        		// targetActivity is set when the resolved entry is an activity-alias. In that case
        		// the alias's real activity is named; otherwise the entry's own name is used.
        		String vActivityName = vActivity.targetActivity;
				if (vActivityName == null) vActivityName = vActivity.name;
				vIntent.setComponent(new ComponentName(vActivity.packageName, vActivityName));
        		startActivity(vIntent);
        	} else new OpenWithDialog(RecycleBinExplorerActivity.this, vAvailableViewers, vIntent, R.string.open_with).show();
        } catch (Exception exception) {
            Toast.makeText(this, R.string.cant_locate_viewer_for_file_type, Toast.LENGTH_LONG).show();
            LogUtilities.show(this, exception);
        }
    }

    /**
     * Opens the file of the row the context menu was opened on.
     */
    private void showRecycledFileContents() {
    	showRecycledFileContents(((FileListItem) iAdapter.getItem(iContextMenuOwner)).getRecycledFile());
    }
	
	@Override
	public void onItemClick(AdapterView<?> pAdapter, View pView, int pPosition, long pId) {
		executeDefaultAction((FileListItem) iAdapter.getItem(pPosition));
	}
	
	@Override
	public boolean hasDefaultAction(FileListItem pItem) {
		return true;
	}
	
	@Override
	public void executeDefaultAction(FileListItem pItem) {
		// In select mode a tap only toggles the row and rebuilds the menu. Otherwise an up row
		// goes back one folder, a directory is entered, and a file is opened with a viewer.
		if (iAdapter.isSelecting()) {
			pItem.setSelected(!pItem.isSelected());
			invalidateOptionsMenu();
		} else if (pItem instanceof FolderUpListItem) {
			// The row holds the current folder: it is popped, then the new top (or the root) shows.
			iVisitedFolders.remove(iVisitedFolders.size() - 1);
			showCorrectFolder();
		} else if (pItem.getRecycledFile().getRecycledFile().isDirectory()) {
			showFolderContents(pItem.getRecycledFile());
		} else showRecycledFileContents(pItem.getRecycledFile());
	}
	
	/**
	 * A RecycledFile argument is a subfolder and is pushed unless it equals the current top. Any
	 * other argument is treated as the root File and is never pushed, and an argument of another
	 * type fails the cast. A previous load is cancelled before the new one starts, so only the
	 * latest request keeps a reference.
	 */
	private synchronized void showFolderContents(Object pObject) {
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
		if (pObject instanceof RecycledFile) {
			iShowFolderContentsTask = new ShowFolderContents(this, iAdapter, (RecycledFile) pObject, this);
			if (iVisitedFolders.isEmpty() || !iVisitedFolders.get(iVisitedFolders.size() - 1).equals(pObject)) iVisitedFolders.add((RecycledFile) pObject);
		} else iShowFolderContentsTask = new ShowFolderContents(this, iAdapter, (File) pObject, this);
		// Only the first load is blocking; later loads refresh the list without a dialog.
		if (iIsFirstLoad) ProgressDialogViewer.show(this, false);
		AsyncTaskUtilities.execute(iShowFolderContentsTask);
	}
	
	@Override
	public void onFolderShowEnded(Object pFolder, boolean pCancelled) {
		if (!pCancelled) {
			String vFolderName = "";
			if (pFolder instanceof RecycledFile) vFolderName = ((RecycledFile) pFolder).getOriginalFile().getName();
			((TextView) findViewById(R.id.folder_name)).setText(vFolderName);
			findViewById(R.id.folder_info_layout).setVisibility((vFolderName.length() == 0)?View.GONE:View.VISIBLE);
		}
		if (iIsFirstLoad) {
			iIsFirstLoad = false;
			ProgressDialogViewer.hide(this);
		}
    	// The icon shows an empty bin when the adapter has no rows and a full bin otherwise.
    	getSupportActionBar().setIcon((iAdapter.getCount() == 0)?R.drawable.file_type_is_recycle_bin:R.drawable.file_type_is_recycle_bin_full);
    	invalidateOptionsMenu();
    	// A cancelled load leaves the reference alone, as it already names the newer load.
    	if (!pCancelled) iShowFolderContentsTask = null;
    }
	
	/**
	 * Gives anonymous listeners and the inner receiver a reference to the activity, because inside
	 * them `this` means the listener or the receiver.
	 */
	private RecycleBinExplorerActivity getActivity() {
		return this;
	}
	
	/**
	 * Can be called from any context. The reload happens only if this activity is resumed at that
	 * moment, since that is the only time its receiver is registered.
	 */
	public static void refreshFiles(Context pContext) {
		pContext.sendBroadcast(new Intent(REFRESH_FILES_ACTION));
	}
	
	/**
	 * The receiver is non-static so it can reach the activity's fields and methods directly.
	 */
	private class RecycleBinExplorerBroadcastReceiver extends EnhancedBroadcastReceiver {
		
		public RecycleBinExplorerBroadcastReceiver(Context pContext) {
			super(pContext);
		}
		
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String vAction = pIntent.getAction();
			LogUtilities.show(this, "Received event " + vAction);
			if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(vAction)) {
				AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
				invalidateOptionsMenu();
			} else if (RecycleFilesActivity.ACTION_RECYCLE_FILES_ENDED.equals(vAction) && (iShowFolderContentsTask == null)) {
				showCorrectFolder();
			} else if (REFRESH_FILES_ACTION.equals(vAction)) {
				showCorrectFolder();
			} else if (WatchService.ACTION_GET_WATCHED_FILES.equals(vAction)) {
				invalidateOptionsMenu();
			}
		}
		
		/**
		 * Registers the receiver for the four actions that onReceive handles. It then reapplies
		 * the ads visibility and rebuilds the menu, because state may have changed while the
		 * activity was paused.
		 */
		public void enable() {
			super.enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, RecycleFilesActivity.ACTION_RECYCLE_FILES_ENDED, REFRESH_FILES_ACTION, WatchService.ACTION_GET_WATCHED_FILES });
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
			invalidateOptionsMenu();
		}
		
	}

}
