package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

public class DateTimeUtilities {
	/**
	 * Formats the time in the user's locale and 12/24 hour setting, preceded by the date when
	 * include_date is true and with seconds when include_seconds is true.
	 */
	public static String getDateTimeString(Context context, long time, boolean include_date, boolean include_seconds) {
		Date date = new Date(time);
		String skeleton = (DateFormat.is24HourFormat(context) ? "Hm" : "hm") + (include_seconds ? "s" : "");
		String time_string = DateFormat.format(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), date).toString();
		if (include_date) return String.format("%s %s", DateFormat.getDateFormat(context).format(date), time_string);
		else return time_string;
	}
}
