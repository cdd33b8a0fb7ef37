package com.briravex.utilities;

import android.content.Context;
import android.os.Build;

public class ColorUtilities {
	public static int getColorFromResource(Context context, int color_id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return context.getResources().getColor(color_id, context.getTheme());
		else return context.getResources().getColor(color_id);
	}
}
