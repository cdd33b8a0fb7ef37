/*
 * Background task that permanently deletes one or more recycled entries in order. It calls
 * RecycledFile.delete for each, sharing a single opened database, and reports success or failure
 * to an optional listener.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.LogUtilities;

import java.util.ArrayList;
import java.util.List;

public class DeleteRecycledFiles extends AsyncTask<Void,Void,Boolean> {

	public static interface OnDeleteRecycledFilesEndedListener {
		void onDeleteRecycledFilesCancelled ();
		void onDeleteRecycledFilesEnded (boolean success);
	}

	private final OnDeleteRecycledFilesEndedListener iListener;
	private final Activity iActivity;
	private final List<RecycledFile> iRecycledFiles;

	public DeleteRecycledFiles (Activity activity, List<RecycledFile> files, OnDeleteRecycledFilesEndedListener listener) {
		iActivity = activity;
		iRecycledFiles = files;
		iListener = listener;
	}
	
	/**
	 * Wraps a single entry so it takes the same path as a list.
	 */
	public DeleteRecycledFiles (Activity activity, RecycledFile file, OnDeleteRecycledFilesEndedListener listener) {
		iActivity = activity;
		iRecycledFiles = new ArrayList<RecycledFile>();
		iRecycledFiles.add(file);
		iListener = listener;
	}
	
    protected Boolean doInBackground(Void... params) {
    	boolean returnValue = true;
		LogUtilities.show(this, "Task started");
		try {
			RecycleBinDatabase database = new RecycleBinDatabase(iActivity);
			// If the database cannot be opened, the result is false and no file is touched.
			if (database.open()) {
				try {
					// Stops at the first entry that throws. Earlier entries stay deleted, later
					// ones are never tried, and the result is false.
					for (int i=0, count=iRecycledFiles.size(); i<count; i++) {
						try { iRecycledFiles.get(i).delete(iActivity, database); }
						catch (Exception e) {
							LogUtilities.show(this, e);
							returnValue = false;
							break;
						}
					}
				} catch (Exception e) { LogUtilities.show(this, e); }
				finally {
					// A failure to close is only logged and does not change the result.
					try { database.close(); }
					catch (Exception e) { LogUtilities.show(this, e); }
				}
			} else returnValue = false;
		} catch (Exception e) { LogUtilities.show(this, e); returnValue = false; }
    	return returnValue;
    }

    @Override
    protected void onPostExecute(Boolean result) {
       	// A cancelled task reports through onDeleteRecycledFilesCancelled instead of this
       	// callback.
       	if ((!isCancelled()) && (iListener != null)) iListener.onDeleteRecycledFilesEnded(result);
    }
        
    protected void onCancelled() {
    	LogUtilities.show(this, "Task has been cancelled");
    	if (iListener != null) iListener.onDeleteRecycledFilesCancelled();
    	super.onCancelled();
    }
}
