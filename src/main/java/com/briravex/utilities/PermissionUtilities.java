package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtilities {
	/**
	 * Before Marshmallow every permission is granted at install time.
	 */
	public static boolean permissionGranted(Context context, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		else return true;
	}
	
	/**
	 * When any of the permissions isn't granted, all of them are requested, so the results that
	 * reach onRequestPermissionsResult cover each one. Returns true when the request was made and
	 * false when everything was already granted.
	 */
	public static boolean requestPermissions(Activity activity, String[] permissions, int request_code) {
		boolean request = false;
		for (int i=0; i<permissions.length; i++) if (! permissionGranted(activity, permissions[i])) request = true;
		if (request) activity.requestPermissions(permissions, request_code);
		return request;
	}
	
	public static boolean requestPermission(Activity activity, String permission, int request_code) {
		return requestPermissions(activity, new String[] { permission }, request_code);
	}
	
	/**
	 * True when each mandatory permission is among the results and was granted. A mandatory
	 * permission missing from the results, as when the request is cancelled and both arrays come
	 * back empty, counts as not granted.
	 */
	public static boolean permissionsGranted(String[] permissions, String[] mandatory_permissions, int[] results) {
		for (int i=0; i<mandatory_permissions.length; i++) {
			boolean granted = false;
			for (int j=0; (j<permissions.length) && (j<results.length); j++) {
				if (permissions[j].equals(mandatory_permissions[i])) granted = (results[j] == PackageManager.PERMISSION_GRANTED);
			}
			if (! granted) return false;
		}
		return true;
	}
}
