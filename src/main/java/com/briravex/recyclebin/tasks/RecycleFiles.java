/*
 * Recycles one or more files on a background thread, passing each file's canonical path to
 * RecycledFile.recycleFile with one database opened for the whole run and closed afterwards. A
 * single success flag goes to the listener on the UI thread, or the cancel callback runs instead.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleFiles extends AsyncTask<Void, Void, Boolean> {
	
	private final Activity iActivity;
	private final List<File> iFiles;
	private final OnRecycleFilesEndedListener iListener;
	
	public RecycleFiles(Activity activity, List<File> files, OnRecycleFilesEndedListener listener) {
		super();
		iActivity = activity;
		iFiles = files;
		iListener = listener;
	}
	
	public RecycleFiles(Activity activity, File file, OnRecycleFilesEndedListener listener) {
		super();
		iActivity = activity;
		// The single-file constructor wraps the file in a new list, so doInBackground handles both
		// constructors alike.
		iFiles = new ArrayList<File>();
		iFiles.add(file);
		iListener = listener;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false if the database cannot be opened or its construction throws.
		boolean wResult = false;
		LogUtilities.show(this, "Task started");
		try {
			RecycleBinDatabase wDatabase = new RecycleBinDatabase(iActivity);
			if (wDatabase.open()) {
				try {
					// Any exception ends the loop, so later files are not recycled and the result
					// stays false, while files already recycled stay recycled. A file that no
					// recycle bin takes makes the result false as well.
					boolean wRecycled = true;
					// &= still calls recycleFile for every file after one returns false, so one
					// refusal does not stop the rest.
					for (File wFile : iFiles)
						wRecycled &= RecycledFile.recycleFile(iActivity, wFile.getCanonicalFile(), wDatabase);
					wResult = wRecycled;
				}catch (Exception e) { LogUtilities.show(this, e); }
				finally { wDatabase.close(); }
			}
		}catch (Exception e) { LogUtilities.show(this, e); }
		return wResult;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A cancelled run reports through onCancelled, so the listener hears only one of its two
		// callbacks.
		if (! isCancelled() && (iListener != null))
			iListener.onRecycleFilesEnded(result);
	}
	
	protected void onCancelled() {
		LogUtilities.show(this, "Task has been cancelled");
		if (iListener != null)  iListener.onRecycleFilesCancelled();
		super.onCancelled();
	}
	
	public static interface OnRecycleFilesEndedListener {
		public void onRecycleFilesCancelled();
		public void onRecycleFilesEnded(boolean result);
	}
}
