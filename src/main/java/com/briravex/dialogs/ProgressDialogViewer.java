/*
 * Keeps at most one app-wide indeterminate progress dialog, held in static fields and tied to the
 * activity that last showed it. Repeated show() calls reuse the open dialog and only change its
 * message. hide() dismisses it only for that owner, or when no owner is set, so one screen cannot
 * close another's progress. All entry points are synchronized on the class.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.briravex.recyclebin.R;
import com.briravex.utilities.LogUtilities;

public class ProgressDialogViewer {
	private static ProgressDialog iDialog = null;
	private static Activity iOwner = null;
	
	public synchronized static void show(final Activity activity, final String message, boolean cancelable) {
		try {
			// A missing or finishing activity cannot host a dialog, so nothing is shown and the
			// owner is left unchanged.
			if ((activity == null) || activity.isFinishing()) return;
			try {
				if (iDialog == null) {
					iDialog = new ProgressDialog(activity);
					iDialog.setIndeterminate(true);
					iDialog.setMessage(message);
				    iDialog.setCancelable(cancelable);
					iDialog.show();
				} else {
					// On reuse only the message changes; the cancelable flag of the first call
					// stays in effect.
					iDialog.setMessage(message);
				}
			} catch (Exception e) {
				LogUtilities.show(ProgressDialogViewer.class, e);
			} finally {
				// The owner moves to the latest caller even if building or showing the dialog
				// failed, so that caller is the one whose hide() takes effect.
				iOwner = activity;
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
	
	public synchronized static void show(final Activity activity, final String message) {
		show(activity, message, false);
	}
	
	public synchronized static void show(final Activity activity, int resourceId, boolean cancelable) {
		show(activity, (activity == null) ? null : activity.getString(resourceId), cancelable);
	}
	
	public synchronized static void show(final Activity activity, int resourceId) {
		show(activity, resourceId, false);
	}
	
	public synchronized static void show(final Activity activity, boolean cancelable) {
		show(activity, R.string.loading, cancelable);
	}
	
	public synchronized static void show(final Activity activity) {
		show(activity, false);
	}
	
	public synchronized static void hide(final Activity activity) {
		try {
			if (iDialog != null) {
				// Calls from any other activity are ignored, leaving the dialog open.
				if ((iOwner == activity) || (iOwner == null)) {
					try {
						if (iDialog.isShowing()) iDialog.dismiss();
					} catch (Exception e) {
						LogUtilities.show(ProgressDialogViewer.class, e);
					} finally {
						// The state is cleared even if dismiss() threw, or the dialog was cancelled
						// or never showed, so the next show() builds a new dialog.
						iDialog = null;
						iOwner = null;
					}
				}
			}
		} catch (Exception e) {
			LogUtilities.show(ProgressDialogViewer.class, e);
		}
	}
}
