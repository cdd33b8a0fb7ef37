package com.briravex.utilities;

import java.util.List;

public class StringUtilities {
	private static final String ELLIPSIS = "...";

	public static boolean isNullOrEmpty(String string) {
		return (string == null) || string.isEmpty();
	}
	
	/**
	 * Returns default_string when the array is null or the index is out of its range.
	 */
	public static String getStringByIndex(String[] strings, int index, String default_string) {
		if ((strings != null) && (index >= 0) && (index < strings.length)) return strings[index];
		return default_string;
	}
	
	/**
	 * A string longer than max_length is cut and ended with "...", keeping the result at
	 * max_length characters: "abcdefghij" with 8 gives "abcde...". Shorter strings and null are
	 * returned as they are.
	 */
	public static String reduce(String string, int max_length) {
		if ((string != null) && (string.length() > max_length)) {
			if (max_length > ELLIPSIS.length()) string = string.substring(0, max_length - ELLIPSIS.length()) + ELLIPSIS;
			else string = string.substring(0, Math.max(max_length, 0));
		}
		return string;
	}
	
	/**
	 * Joins the strings with separator, using last_separator before the final one; an empty list
	 * gives an empty string.
	 */
	public static String join(List<String> strings, String separator, String last_separator) {
		String joined_strings = "";
		String final_separator = "";
		for (int i=0; i<strings.size(); i++) {
			joined_strings += final_separator + strings.get(i);
			// As in NumberUtilities.join, ["a", "b", "c"] with ", " and " and " gives
			// "a, b and c".
			final_separator = ((i == strings.size() - 2)?last_separator:separator);
		}
		return joined_strings;
	}
}
