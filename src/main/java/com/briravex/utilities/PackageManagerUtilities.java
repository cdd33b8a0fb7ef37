/*
 * Reads another installed package's signing signatures through the package manager. Any failure,
 * such as an unknown package, is logged and returns null.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class PackageManagerUtilities {
	public static Signature[] getSignature(Context context, String package_name) {
		try {
			return context.getPackageManager().
    				getPackageInfo(package_name, PackageManager.GET_SIGNATURES).signatures;
    	} catch (Exception e) {
    		LogUtilities.show(PackageManagerUtilities.class, e);
    		return null;
    	}
	}
}
