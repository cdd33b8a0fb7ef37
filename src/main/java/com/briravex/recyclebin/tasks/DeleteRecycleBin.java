/*
 * Background task that deletes a whole recycle-bin folder from disk, then drops its rows from the
 * database. It reports the result to an optional listener on the UI thread. If the database cannot
 * be opened, nothing is touched and the result is false.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.RootFileUtilities;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.utilities.LogUtilities;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class DeleteRecycleBin extends AsyncTask<Void,Void,Boolean> {

	public static interface OnDeleteRecycleBinEndedListener {
		void onDeleteRecycleBinCancelled ();
		void onDeleteRecycleBinEnded (boolean success);
	}

	private final OnDeleteRecycleBinEndedListener iListener;
	private final Activity iActivity;
	private final File iRecycleBinRootFile;
	
	public DeleteRecycleBin (Activity activity, File rootFile, OnDeleteRecycleBinEndedListener listener) {
		iActivity = activity;
		iRecycleBinRootFile = rootFile;
		iListener = listener;
	}
	
    protected Boolean doInBackground(Void... params) {
    	boolean returnValue = false;
		LogUtilities.show(this, "Task started");
		try {
			RecycleBinDatabase database = new RecycleBinDatabase(iActivity);
			if (database.open()) {
				returnValue = true;
				try {
					// A bin that is already gone counts as success. Otherwise a plain delete is
					// tried, then root deletion, and evaluation stops at the first that succeeds.
					returnValue = ((!iRecycleBinRootFile.exists()) ||
								   (FileUtils.deleteQuietly(iRecycleBinRootFile)) ||
			    				   (RootFileUtilities.delete(iActivity, iRecycleBinRootFile)));
			    	// Rows are dropped by path only once the folder is gone, so a failed deletion
			    	// leaves its entries listed.
			    	if (returnValue) database.delete(iRecycleBinRootFile.getPath());
			    	LogUtilities.show(this, String.format("Deletion of %s returns %s", iRecycleBinRootFile.getPath(), Boolean.toString(returnValue)));
				} catch (Exception e) { LogUtilities.show(this, e); }
				finally { database.close(); }
			}
		} catch (Exception e) { LogUtilities.show(this, e); }
    	return returnValue;
    }

    @Override
    protected void onPostExecute(Boolean result) {
       	// A cancelled task reports through onCancelled instead, so the listener receives only one
       	// of its two callbacks.
       	if ((!isCancelled()) && (iListener != null)) iListener.onDeleteRecycleBinEnded(result);
    }
        
    protected void onCancelled() {
    	LogUtilities.show(this, "Task has been cancelled");
    	if (iListener != null) iListener.onDeleteRecycleBinCancelled();
    	super.onCancelled();
    }
}
