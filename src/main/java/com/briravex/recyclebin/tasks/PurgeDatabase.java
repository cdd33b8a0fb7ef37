/*
 * Background task that removes recycled files flagged for automatic deletion once they outlive the
 * time-to-live setting. It walks every database row. For each flagged row past its age, it deletes
 * the file at the bin path plus the row id, then deletes the row. When anything was purged, the
 * explorer's file list is refreshed. The listener hears once, whether the task ends or is
 * cancelled.
 */
package com.briravex.recyclebin.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.recyclebin.ui.RecycleBinExplorerActivity;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.TimeUtilities;

import java.io.File;

public class PurgeDatabase extends AsyncTask<Void,Void,Boolean> {

	public interface OnPurgeDatabaseEndedListener {
		void onPurgeDatabaseEnded ();
	}

	private final OnPurgeDatabaseEndedListener iListener;
	private final Context iContext;
	
	public PurgeDatabase(Context context, OnPurgeDatabaseEndedListener listener) {
		iContext = context;
		iListener = listener;
	}

	/**
	 * The path is rebuilt the way recycleFile names entries: bin /x/.bin with row 7 gives
	 * /x/.bin/7. A missing file counts as gone. File.delete cannot remove a folder with contents,
	 * so such an entry returns false and keeps its row.
	 */
	private boolean purgeFile (RecycleBinDatabase database, Cursor cursor) {
		boolean returnValue = true;
		try {
			String pathname = String.format("%s/%d", cursor.getString(RecycleBinDatabase.RECYCLED_PATHNAME_ORDER), cursor.getLong(RecycleBinDatabase.ROW_ID_ORDER));
			LogUtilities.show(this, String.format("Trying to purge file at: %s", pathname));
			File file = new File(pathname);
			if (file.exists()) {
				if (file.delete()) LogUtilities.show(this, "File has been deleted");
				else returnValue = false;
			} else LogUtilities.show(this, "File don't exists");
		} catch (Exception e) { LogUtilities.show(this, e); return false; }
		try {
			if (returnValue) {
				// The row goes only once the file is gone, and the result becomes what the
				// database delete reports.
				returnValue = database.delete(cursor.getLong(RecycleBinDatabase.ROW_ID_ORDER));
				LogUtilities.show(this, "Purge from database returns: " + returnValue);
			}
		} catch (Exception e) { LogUtilities.show(this, e); }
		return returnValue;
	}

    protected Boolean doInBackground(Void... params) {
    	boolean deleted = false;
		LogUtilities.show(this, "Task started");
	    long timeToLive = ApplicationPreferences.getInteger(iContext, ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY, ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_DEFAULT);
	    // A setting of zero or below disables purging, and the task returns false.
	    if (timeToLive > 0) {
	    	try {
	    		long currentTime = System.currentTimeMillis();
	    		// The product is compared against System.currentTimeMillis values, so the
	    		// multiplier turns the stored setting into milliseconds.
	    		long timeToLiveMillis = timeToLive*ApplicationPreferences.AUTOMATICALLY_DELETE_RECYCLED_FILES_MULTIPLIER;
	    		LogUtilities.show(this, String.format("Purge automatically recycled files created before: %s", TimeUtilities.getTimeString(currentTime-timeToLiveMillis)));
	    		RecycleBinDatabase database = new RecycleBinDatabase(iContext);
	    		if (database.open()) {
	    			try {
	    				Cursor cursor = database.select();
	    				if (cursor != null) {
	    					try {
		    					cursor.moveToFirst();
				    			while (! cursor.isAfterLast()) {
				    				// Rows whose automatic-deletion flag is zero are never purged,
				    				// however old they are.
				    				if (cursor.getInt(RecycleBinDatabase.AUTOMATIC_DELETION_ORDER) != 0) {
				    					long creationTime = cursor.getLong(RecycleBinDatabase.DELETION_TIME_ORDER);
				    					LogUtilities.show(this, String.format("Located automatically recycled file with creation date: %s", TimeUtilities.getTimeString(creationTime)));
				    					// The comparison is strict: a file exactly at the limit
				    					// waits for a later run.
				    					if (creationTime+timeToLiveMillis < currentTime) {
				    						// The OR makes the result true if any file was purged,
				    						// so one success is enough to trigger a refresh even
				    						// when others failed.
				    						deleted |= purgeFile(database, cursor);
				    						LogUtilities.show(this, "Purge file returns: " + deleted);
				    					} else LogUtilities.show(this, "The file is not old enough to be purged");
				    				}
				    				cursor.moveToNext();
				    			}
	    					} catch (Exception e) { LogUtilities.show(this, e); }
	    					finally { cursor.close(); }
	    				}
	    			} catch (Exception e) { LogUtilities.show(this, e); }
	    			finally { database.close(); }
	    		} else LogUtilities.show(this, "Can't open database");
	    	} catch (Exception e) { LogUtilities.show(this, e); }
	    }
    	return deleted;
    }

    @Override
	protected void onPostExecute(Boolean result) {
       	if (!isCancelled()) {
       		// The explorer is refreshed only when at least one entry was purged.
       		if (result) RecycleBinExplorerActivity.refreshFiles(iContext);
        	if (iListener != null) iListener.onPurgeDatabaseEnded();
       	}
    }
        
	protected void onCancelled() {
    	LogUtilities.show(this, "Task has been cancelled");
    	// On cancellation the listener is still told the task ended, but no refresh is done.
    	if (iListener != null) iListener.onPurgeDatabaseEnded();
    	super.onCancelled();
    }
}
