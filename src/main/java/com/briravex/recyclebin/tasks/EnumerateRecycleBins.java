/*
 * Background task that builds one list item for each available recycle bin, sorted by name. It
 * hands the items to the adapter on the UI thread, then tells the listener whether enumeration
 * succeeded.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.briravex.recyclebin.comparators.CompareFilesByNameAscending;
import com.briravex.recyclebin.databases.RecycleBin;
import com.briravex.recyclebin.ui.FileListItem;
import com.briravex.recyclebin.ui.RecycleBinListItem;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumerateRecycleBins extends AsyncTask<Void,Void,Boolean> {

	public interface OnEnumerateRecycleBinsEndedListener {
		void onEnumerateRecycleBinsEnded (boolean success);
	}

	private final OnEnumerateRecycleBinsEndedListener iListener;
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	/**
	 * Filled in the background and only read in onPostExecute, which runs after doInBackground has
	 * returned.
	 */
	private final List<FileListItem> iItems;

	public EnumerateRecycleBins (Activity activity, EnhancedArrayAdapter adapter, OnEnumerateRecycleBinsEndedListener listener) {
		iActivity = activity;
		iAdapter = adapter;
		iListener = listener;
		iItems = new ArrayList<FileListItem>();
	}
	
    protected Boolean doInBackground(Void... params) {
    	try {
	    	List<File> recycleBinRootFiles = RecycleBin.getAvailableRecycleBins(iActivity, false, true);
	    	// A null or empty result returns false with no items, so the adapter is later reloaded
	    	// with an empty list.
	    	if ((recycleBinRootFiles != null) && (!recycleBinRootFiles.isEmpty())) {
		    	Collections.sort(recycleBinRootFiles, new CompareFilesByNameAscending());
	
		    	// Each entry is passed through getRecycleBinRoot, and the resulting path is what
		    	// the list item is built on.
		    	for (File recycleBinRootFile : recycleBinRootFiles) iItems.add(new RecycleBinListItem(iActivity, iAdapter, new File(RecycleBin.getRecycleBinRoot(recycleBinRootFile))));
	    	} else return false;
    	} catch (Exception e) { LogUtilities.show(this, e); return false; }
    	return true;
    }

    @Override
	protected void onPostExecute(Boolean result) {
       	if (!isCancelled()) {
    		LogUtilities.show(this, String.format("Loading %d items", iItems.size()));
            // The reload runs whatever the result, so a failed run shows only the items gathered
            // before it stopped.
            iAdapter.reload(iItems);
       		if (iListener != null) iListener.onEnumerateRecycleBinsEnded(result);
       	}
    }
        
	protected void onCancelled() {
    	LogUtilities.show(this, "Task has been cancelled");
    	// Unlike the delete tasks, a cancellation is reported as a failed enumeration through the
    	// same callback.
    	if (iListener != null) iListener.onEnumerateRecycleBinsEnded(false);
    	super.onCancelled();
    }
}
