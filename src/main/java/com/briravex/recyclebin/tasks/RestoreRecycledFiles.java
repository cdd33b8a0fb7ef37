/*
 * Restores recycled files on a background thread against one database opened for the run, then
 * tells the listener whether every restore finished without an exception. After a run that was not
 * cancelled, it may also start a media scan, depending on a stored preference. A cancelled run
 * only calls the listener's cancel callback.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.recyclebin.ui.RecycleFilesActivity;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class RestoreRecycledFiles extends AsyncTask<Void, Void, Boolean> {
	
	private final Activity iActivity;
	private final List<RecycledFile> iRecycledFiles;
	private final OnRestoreRecycledFilesEndedListener iListener;
	
	public RestoreRecycledFiles(Activity activity, List<RecycledFile> recycled_files, OnRestoreRecycledFilesEndedListener listener) {
		super();
		iActivity = activity;
		iRecycledFiles = recycled_files;
		iListener = listener;
	}
	
	public RestoreRecycledFiles(Activity activity, RecycledFile recycled_file, OnRestoreRecycledFilesEndedListener listener) {
		super();
		iActivity = activity;
		iRecycledFiles = new ArrayList<RecycledFile>();
		iRecycledFiles.add(recycled_file);
		iListener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean wResult = false;
		LogUtilities.show(this, "Task started");
		try {
			RecycleBinDatabase wDatabase = new RecycleBinDatabase(iActivity);
			if (wDatabase.open()) {
				// Success is assumed once the database opens, so an empty list gives true, while a
				// database that fails to open gives false.
				wResult = true;
				try {
					for (RecycledFile wRecycledFile : iRecycledFiles) {
						// restore returns nothing, so only an exception counts as failure: the
						// first one logs, sets false and breaks, and files restored before it stay
						// restored. With three files where the second throws, the first is
						// restored, the third is not tried, and the result is false.
						try { wRecycledFile.restore(iActivity, wDatabase); }
						catch (Exception e) { LogUtilities.show(this, e); wResult = false; break; }
					}
				}catch (Exception e) { LogUtilities.show(this, e); }
				finally { wDatabase.close(); }
			}
		}catch (Exception e) { LogUtilities.show(this, e); }
		return wResult;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (! isCancelled()) {
			if (iListener != null) iListener.onRestoreRecycledFilesEnded(result);
			// The scan runs after the listener is told and whatever the result is, so a partly
			// failed restore is still scanned.
			if (ApplicationPreferences.getBoolean(iActivity, ApplicationPreferences.SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_ENDS_KEY,
					ApplicationPreferences.SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_DEFAULT))
				RecycleFilesActivity.startMediaScan(iActivity);
		}
	}
	
	protected void onCancelled() {
		LogUtilities.show(this, "Task has been cancelled");
		if (iListener != null) iListener.onRestoreRecycledFilesCancelled();
		super.onCancelled();
	}
	
	public static interface OnRestoreRecycledFilesEndedListener {
		public void onRestoreRecycledFilesCancelled();
		public void onRestoreRecycledFilesEnded(boolean result);
	}
}
