/*
 * Lists the apps that can handle an intent, each with its label and icon, and launches the chosen
 * one. Each ResolveInfo becomes a row in an EnhancedArrayAdapter; tapping a row points the shared
 * intent at that app's activity, starts it from the owning activity and dismisses the dialog.
 */
package com.briravex.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;

import java.util.List;

public class OpenWithDialog extends AlertDialog {
	private final Activity iActivity;
	private final EnhancedArrayAdapter iAdapter;
	private final PackageManager iPackageManager;
	/**
	 * Shared by all rows; each click overwrites its component before starting it.
	 */
	private final Intent iIntent;
	
	public OpenWithDialog(Activity activity, List<ResolveInfo> applications, Intent intent) {
		super(activity);
		iActivity = activity;
		iPackageManager = getContext().getPackageManager();
		iAdapter = new EnhancedArrayAdapter(getContext());
		iIntent = intent;
		initialize(applications);
	}

	public OpenWithDialog(Activity activity, List<ResolveInfo> applications, Intent intent, String title) {
		this(activity, applications, intent);
		if (title != null) setTitle(title);
	}
	
	public OpenWithDialog(Activity activity, List<ResolveInfo> applications, Intent intent, int title) {
		this(activity, applications, intent);
		// A title resource id of 0 leaves the dialog without a title.
		if (title != 0) setTitle(activity.getString(title));
	}


	private void initialize(List<ResolveInfo> applications) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.list, null, false);
        for (ResolveInfo application : applications) { iAdapter.add(new ApplicationListItem(iAdapter, application)); }
        ((ListView) v.findViewById(R.id.list)).setAdapter(iAdapter);
        setView(v);
	}

	private class ApplicationListItem extends EnhancedListItem implements View.OnClickListener {
		public final ResolveInfo application;
		
		ApplicationListItem(EnhancedArrayAdapter adapter, ResolveInfo _application) {
			super(adapter);
			this.application = _application;
		}

		@Override
		public void initializeView(Context context, View view, int position) {
			((TextView) view.findViewById(R.id.name)).setText(this.application.loadLabel(iPackageManager));
			((ImageView) view.findViewById(R.id.icon)).setImageDrawable(application.loadIcon(iPackageManager));
			// The whole row is the click target, rather than list selection, which matches
			// isSelected() and isSelecteable() returning false.
			view.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			try {
				ActivityInfo info = this.application.activityInfo;
				String packageName = info.packageName;
				// For an activity alias, targetActivity names the real activity, so it is used
				// when set; otherwise the entry's own class name is used.
				String className = (info.targetActivity == null) ? info.name : info.targetActivity;
				iIntent.setComponent(new ComponentName(packageName, className));
				iActivity.startActivity(iIntent);
			} catch (Exception e) {
				// A failed launch is only logged, and the dialog is dismissed either way.
				LogUtilities.show(this, e);
			}
			OpenWithDialog.this.dismiss();
		}

		@Override public boolean isSelected() { return false; }
		@Override public boolean isSelecteable() { return false; }
		@Override public int getLayout() { return R.layout.application_list_item; } 
	}
}
