/*
 * Removes database rows whose recycled copy has disappeared, working on a background thread. Each
 * row names a recycle bin directory, and its copy is expected in that directory under the row id.
 * The listener gets the same no-argument callback whether the run ends or is cancelled, so the
 * Boolean result never reaches it.
 */
package com.briravex.recyclebin.tasks;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import com.briravex.recyclebin.databases.RecycleBinDatabase;
import com.briravex.utilities.LogUtilities;

import java.io.File;

public class SanitiseDatabase extends AsyncTask<Void, Void, Boolean> {
	
	private final Activity iActivity;
	private final OnSanitiseDatabaseEndedListener iListener;

	public SanitiseDatabase(Activity activity, OnSanitiseDatabaseEndedListener listener) {
		super();
		iActivity = activity;
		iListener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean wResult = false;
		LogUtilities.show(this, "Task started");
		try {
			RecycleBinDatabase wDatabase = new RecycleBinDatabase(iActivity);
			if (wDatabase.open()) {
				// The result becomes true once the database opens and turns false only if select
				// or the outer block throws. An exception inside the loop is caught by the inner
				// handler, which stops the scan but keeps the result true.
				wResult = true;
				try {
					Cursor wCursor = wDatabase.select();
					// A null cursor means no rows are checked, and the result stays true.
					if (wCursor != null) {
						try {
							for (wCursor.moveToFirst (); ! wCursor.isAfterLast(); wCursor.moveToNext()) {
								long wRowID = wCursor.getLong(RecycleBinDatabase.ROW_ID_ORDER);
								File wRecycleBin = new File(wCursor.getString(RecycleBinDatabase.RECYCLED_PATHNAME_ORDER));
								// The bin is created if it is missing. When it still does not
								// exist, the row is kept, so rows are deleted only when the bin
								// exists but the linked file does not.
								wRecycleBin.mkdirs();
								if (wRecycleBin.exists()) {
									// For a bin at /x/bin and row id 42, the expected copy is
									// /x/bin/42.
									File wLinkedFile = new File(String.format("%s/%d", wRecycleBin.getPath(), wRowID));
									if (! wLinkedFile.exists()) {
										LogUtilities.show(this, String.format("Removing reference to %s linked from %s", wCursor.getString(RecycleBinDatabase.ORIGINAL_PATHNAME_ORDER), wLinkedFile.getPath()));
										wDatabase.delete(wRowID);
									}
								}
							}
						}catch (Exception e) { LogUtilities.show(this, e); }
						finally { wCursor.close(); }
					}
				}catch (Exception e) { LogUtilities.show(this, e); wResult = false; }
				finally { wDatabase.close(); }
			}
		}catch (Exception e) { LogUtilities.show(this, e); }
		return wResult;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if (! isCancelled() && (iListener != null))
			iListener.onSanitiseDatabaseEnded();
	}
	
	protected void onCancelled() {
		LogUtilities.show(this, "Task has been cancelled");
		if (iListener != null) iListener.onSanitiseDatabaseEnded();
		super.onCancelled();
	}
	
	public static interface OnSanitiseDatabaseEndedListener {
		public void onSanitiseDatabaseEnded();
	}
}
