/*
 * Static helpers that join integer lists into text, parse numbers and colon-separated durations,
 * and search, clamp or edit numeric lists and arrays. The parsing methods build on each other:
 * isNumeric, parseInt and parseTime all go through the whitespace-stripping parseLong, so they
 * accept the same inputs. Each method works only on its arguments and keeps no state.
 */
package com.briravex.utilities;

import java.util.List;

public class NumberUtilities {
	/**
	 * The separator written before each element is chosen on the previous pass, so last_separator
	 * is used only before the final element. For example, [1, 2, 3] with ", " and " and " gives
	 * "1, 2 and 3". An empty list gives "" and a single element gives just that number.
	 */
	public static String join(List<Integer> numbers, String separator, String last_separator) {
		String joined_numbers = "";
		String final_separator = "";
		for (int i=0; i<numbers.size(); i++) {
			joined_numbers += final_separator + String.valueOf(numbers.get(i));
			final_separator = ((i == numbers.size() - 2)?last_separator:separator);
		}
		return joined_numbers;
	}
	
	public static String join(List<Integer> numbers, String separator) {
		return join(numbers, separator, separator);
	}
	
	/**
	 * Any exception counts as not numeric, so null input gives false. Because parseLong strips
	 * whitespace, "1 000" is numeric, while "1.5" is not.
	 */
	public static boolean isNumeric(String number) {
		boolean result = false;
		try {
			parseLong(number);
			result = true;
		} catch (Exception e) {
			// Expected exception "NumberFormatException", ignored
		}
		return result;
	}
	
	public static long parseLong(String number) {
		// Every whitespace character is removed before parsing, including inner ones, so " 12 3 "
		// parses as 123. The base variant below does not strip.
		return Long.parseLong(number.replaceAll("[\\s\\t]", ""));
	}
	
	public static long parseLong(String number, int base) {
		return Long.parseLong(number, base);
	}
	
	public static int parseInt(String number) {
		return (int) parseLong(number);
	}
	
	public static int parseInt(String number, int base) {
		return (int) parseLong(number, base);
	}
	
	public static float parseFloat(String number) {
		return Float.parseFloat(number);
	}
	
	/**
	 * The text is read as optional "N days, " followed by colon-separated fields, from seconds on
	 * the right upward. For example, "2 days, 03:04:05" gives 2*86400000 + 3*3600000 + 4*60000 +
	 * 5*1000 = 183845000 ms.
	 */
	public static long parseTime(String timestring) {
		long time = 0;
		String[] parts = timestring.split(":");
		int pos = parts[0].indexOf(" days, ");
		if (pos != -1) {
			time += (parseInt(parts[0].substring(0, pos)) * 24L) * (60 * 60 * 1000);
			// 7 is the length of " days, ", so only the hours field stays in the first part.
			parts[0] = parts[0].substring(pos + 7);
		}
		long factor = 1000;
		// The factor starts at one second and grows by 60 for each field further left, so a lone
		// "90" is read as 90 seconds.
		for (int i=parts.length-1; i>=0; i--, factor *= 60) time += parseInt(parts[i]) * factor;
		return time;
	}

	/**
	 * The default is returned only for a null or empty list; otherwise the list's own values
	 * decide the result.
	 */
	public static int max(List<Integer> numbers, int default_number) {
		int number = default_number;
		if ((numbers != null) && (!numbers.isEmpty())) {
			number = numbers.get(0);
			for (int i=1; i<numbers.size(); i++) number = Math.max(number, numbers.get(i));
		}
		return number;
	}
	
	public static long max(List<Long> numbers, long default_number) {
		long number = default_number;
		if ((numbers != null) && (!numbers.isEmpty())) {
			number = numbers.get(0);
			for (int i=1; i<numbers.size(); i++) number = Math.max(number, numbers.get(i));
		}
		return number;
	}
	
	public static int min(List<Integer> numbers, int default_number) {
		int number = default_number;
		if ((numbers != null) && (!numbers.isEmpty())) {
			number = numbers.get(0);
			for (int i=1; i<numbers.size(); i++) number = Math.min(number, numbers.get(i));
		}
		return number;
	}
	
	public static long min(List<Long> numbers, long default_number) {
		long number = default_number;
		if ((numbers != null) && (!numbers.isEmpty())) {
			number = numbers.get(0);
			for (int i=1; i<numbers.size(); i++) number = Math.min(number, numbers.get(i));
		}
		return number;
	}
	
	public static int indexOf(int[] array, int element) {
		for (int i=0; i<array.length; i++) if (array[i] == element) return i;
		return -1;
	}
	
	/**
	 * Precondition: the array is not empty, because array[0] is read first. The comparison is
	 * strict, so on a tie the earlier index wins. For example, {10, 20, 30} with 24 gives 1.
	 */
	public static int indexOfNearby(int[] array, int element) {
		int index = 0;
		int value = array[0];
		for (int i=1; i<array.length; i++) {
			if (Math.abs(element - value) > Math.abs(element - array[i])) {
				value = array[i];
				index = i;
			}
		}
		return index;
	}
	
	/**
	 * Only the first match is changed. The array passed in is modified in place and returned as
	 * the same object.
	 */
	public static int[] replace(int[] array, int original_number, int alternative_number) {
		for (int i=0; i<array.length; i++) {
			if (array[i] == original_number) {
				array[i] = alternative_number;
				break;
			}
		}
		return array;
	}
	
	public static long distance(long a, long b) {
		return (a > b)?(a - b):(b - a);
	}
	
	/**
	 * Clamps value into [min_value, max_value]. For example, 5 with 0 and 3 gives 3.
	 */
	public static float ranged(float value, float min_value, float max_value) {
		return ((value < min_value)?min_value:((value > max_value)?max_value:value));
	}
}
