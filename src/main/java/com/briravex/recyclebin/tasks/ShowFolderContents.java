/*
 * Lists a folder's entries on a background thread, turns them into FileListItem objects, sorts
 * them by stored preferences and then hands them to the adapter on the UI thread. The owner is
 * either a plain File, whose entries are looked up through a database opened for the listing, or a
 * RecycledFile, whose entries are listed from its recycled location and built from it, with a
 * folder-up item placed first. A finished run reloads the adapter and reports the owner with
 * cancelled false. A cancelled run leaves the adapter alone and reports true.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.comparators.CompareFileListItemsByDeletionTimeAscending;
import com.briravex.recyclebin.comparators.CompareFileListItemsByDeletionTimeDescending;
import com.briravex.recyclebin.comparators.CompareFileListItemsByNameAscending;
import com.briravex.recyclebin.comparators.CompareFileListItemsByNameDescending;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.recyclebin.ui.FileListItem;
import com.briravex.recyclebin.ui.FolderUpListItem;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShowFolderContents extends AsyncTask<Void, Void, Void> {
	
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	/**
	 * Typed Object so that it can hold either constructor's owner. doInBackground picks the
	 * listing path with instanceof.
	 */
	private final Object iOwner;
	private final OnFolderShowEndedListener iOnFolderShowEndedListener;
	/**
	 * Filled only on the background thread and given to the adapter only in onPostExecute.
	 */
	private final List<FileListItem> iItems;
	
	public ShowFolderContents(Activity context, EnhancedArrayAdapter adapter, RecycledFile owner, OnFolderShowEndedListener on_folder_show_ended_listener) {
		super();
		iActivity = context;
		iAdapter = adapter;
		iOwner = owner;
		iOnFolderShowEndedListener = on_folder_show_ended_listener;
		iItems = new ArrayList<FileListItem>();
	}
	
	public ShowFolderContents(Activity context, EnhancedArrayAdapter adapter, File owner, OnFolderShowEndedListener on_folder_show_ended_listener) {
		super();
		iActivity = context;
		iAdapter = adapter;
		iOwner = owner;
		iOnFolderShowEndedListener = on_folder_show_ended_listener;
		iItems = new ArrayList<FileListItem>();
	}
	
	// Sort type: 1 = by name, 2 = by deletion time; sort mode: 1 = ascending, 2 = descending
	private void sortList() {
		// A type or mode that matches no case leaves the comparator null, so the items keep the
		// order listFiles returned.
		int wSortType = ApplicationPreferences.getInteger(iActivity, ApplicationPreferences.SORT_TYPE_KEY, ApplicationPreferences.SORT_TYPE_DEFAULT);
		Comparator wComparator = null;
		switch(wSortType) {
			case ApplicationPreferences.SORT_TYPE_BY_NAME:
				// The mode is read separately in each type branch, so both sort types share one
				// stored direction.
				switch(ApplicationPreferences.getInteger(iActivity, ApplicationPreferences.SORT_MODE_KEY, ApplicationPreferences.SORT_MODE_DEFAULT)) {
					case ApplicationPreferences.SORT_MODE_ASCENDING:
						wComparator = new CompareFileListItemsByNameAscending();
						break;
					case ApplicationPreferences.SORT_MODE_DESCENDING:
						wComparator = new CompareFileListItemsByNameDescending();
						break;
				}
				break;
			case ApplicationPreferences.SORT_TYPE_BY_DELETION_DATE:
				switch(ApplicationPreferences.getInteger(iActivity, ApplicationPreferences.SORT_MODE_KEY, ApplicationPreferences.SORT_MODE_DEFAULT)) {
					case ApplicationPreferences.SORT_MODE_ASCENDING:
						wComparator = new CompareFileListItemsByDeletionTimeAscending();
						break;
					case ApplicationPreferences.SORT_MODE_DESCENDING:
						wComparator = new CompareFileListItemsByDeletionTimeDescending();
						break;
				}
				break;
		}
		if (wComparator != null) Collections.sort(iItems, wComparator);
	}
	
	/**
	 * If the database cannot be opened, no items are added, and the adapter is later reloaded with
	 * an empty list.
	 */
	private void initializeFolderFilesListFromFile() {
		try {
			RecycleBinDatabase wDatabase = new RecycleBinDatabase(iActivity);
			if (wDatabase.open()) {
				try {
					List<File> wFiles = new ArrayList<File>();
					// listFiles returns null when the owner is not a readable directory. That case
					// leaves the list empty instead of throwing.
					File[] wEntries = ((File)iOwner).listFiles();
					if (wEntries != null) for (File wEntry : wEntries) wFiles.add(wEntry);
					for (File wFile : wFiles) {
						// Entries for which createNew returns null are skipped, so the item count
						// can be smaller than the entry count.
						RecycledFile wRecycledFile = RecycledFile.createNew(wFile, wDatabase);
						if (wRecycledFile != null) iItems.add(new FileListItem(iActivity, iAdapter, wRecycledFile));
					}
					sortList();
				}catch (Exception e) { LogUtilities.show(this, e); }
				finally { wDatabase.close(); }
			}
		}catch (Exception e) { LogUtilities.show(this, e); }
	}
	
	/**
	 * No database is opened here: each child is built from the owning RecycledFile.
	 */
	private void initializeFolderFilesListFromRecycledFile() {
		try {
			List<File> wFiles = new ArrayList<File>();
			File[] wEntries = ((RecycledFile)iOwner).getRecycledFile().listFiles();
			if (wEntries != null) for (File wEntry : wEntries) wFiles.add(wEntry);
			for (File wFile : wFiles) {
				RecycledFile wRecycledFile = RecycledFile.createNew(wFile, (RecycledFile)iOwner);
				if (wRecycledFile != null) iItems.add(new FileListItem(iActivity, iAdapter, wRecycledFile));
			}
			sortList();
			// The up item is inserted after sorting, so it stays first in any sort order. A
			// recycled folder with three listed children gives four items.
			iItems.add(0, new FolderUpListItem(iActivity, iAdapter, (RecycledFile)iOwner));
		}catch (Exception e) { LogUtilities.show(this, e); }
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		LogUtilities.show(this, "Task started");
		// Any owner that is not a RecycledFile is cast to File.
		if (iOwner instanceof RecycledFile) initializeFolderFilesListFromRecycledFile();
		else initializeFolderFilesListFromFile();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (! isCancelled()) {
			LogUtilities.show(this, String.format("Folder contains %d items", iItems.size()));
			// The adapter is changed only here, on the UI thread, after the background listing has
			// finished.
			iAdapter.reload(iItems);
			if (iOnFolderShowEndedListener != null) iOnFolderShowEndedListener.onFolderShowEnded(iOwner, false);
		}
	}

	protected void onCancelled() {
		LogUtilities.show(this, "Task has been cancelled");
		// The listener gets the same owner with cancelled set to true, and the items collected so
		// far are dropped.
		if (iOnFolderShowEndedListener != null) iOnFolderShowEndedListener.onFolderShowEnded(iOwner, true);
		super.onCancelled();
	}

	public static interface OnFolderShowEndedListener {
		public void onFolderShowEnded(Object owner, boolean cancelled);
	}
}
