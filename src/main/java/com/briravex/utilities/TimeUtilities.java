/*
 * Formats timestamps and durations for display, using fixed patterns or the context's locale date
 * and time formats. Duration text is assembled from the app's plural-free string resources and
 * joined with StringUtilities.join. Date strings in day/month/year form are parsed through
 * NumberUtilities and re-rendered in the locale's date format.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import com.briravex.recyclebin.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TimeUtilities {
	public static String getTimeString(long time, String date_separator, String date_and_time_separator, String time_separator) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(time);
	    // With the default separators, the pattern becomes "dd/MM/yy kk:mm:ss".
	    return (DateFormat.format(String.format("dd%sMM%syy%skk%smm%sss", date_separator, date_separator, date_and_time_separator, time_separator, time_separator), calendar.getTime())).toString();
	}
	
	public static String getTimeString(long time) {
		return getTimeString(time, "/", " ", ":");
	}
	
	public static String getNowString() {
		return getTimeString(System.currentTimeMillis());
	}

	/**
	 * The duration is split into hours, minutes and seconds, and days are carved out of hours only
	 * when they exceed 23. For example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second.
	 * Zero parts are omitted, but seconds are kept when nothing else was added, so 0 ms shows "0
	 * seconds". The joined text and percentage fill the string_id format.
	 */
	public static String getTimeString(Context context, int string_id, long time, float percentage) {
		List<String> timestring = new ArrayList<String>();
		int hours = (int) (time / (60 * 60 * 1000));
		time %= 60 * 60 * 1000;
		int minutes = (int) (time / (60 * 1000));
		time %= 60 * 1000;
		int seconds = (int) (time / 1000);
		if (hours > 23) {
			timestring.add(context.getString(R.string.days, hours / 24));
			hours %= 24;
		}
		if (hours > 0) timestring.add(context.getString(R.string.hours, hours));
		if (minutes > 0) timestring.add(context.getString(R.string.minutes, minutes));
		if ((seconds > 0) || (timestring.isEmpty())) timestring.add(context.getString(R.string.seconds, seconds));
		return context.getString(string_id,
								StringUtilities.join(timestring, String.format("%s ", context.getString(R.string.strings_middle_separator)),
																	String.format(" %s ", context.getString(R.string.strings_last_separator))), percentage);
	}
	
	public static String getDateTime(Context context, long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		Date date = calendar.getTime();
		return String.format("%s %s", DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date));
	}
	
	public static String getDate(Context context, Date date) {
		return DateFormat.getDateFormat(context).format(date);
	}
	
	public static String getDate(Context context, long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return getDate(context, calendar.getTime());
	}
	
	/**
	 * The expected form is "day/month/year". The month is converted to Calendar's zero-based
	 * months. The time of day stays at now, but only the date is formatted.
	 */
	public static String getLocaleDate(Context context, String date) {
		String[] parts = date.split("/");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, NumberUtilities.parseInt(parts[0]));
		calendar.set(Calendar.MONTH, NumberUtilities.parseInt(parts[1]) - 1);
		calendar.set(Calendar.YEAR, NumberUtilities.parseInt(parts[2]));
		return getDate(context, calendar.getTime());
	}
}
