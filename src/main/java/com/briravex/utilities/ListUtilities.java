/*
 * Static helpers for lists: ordering Long lists, converting between lists and separator-joined
 * strings, and copying, merging and comparing lists. The string converters default to a newline
 * separator. When given a list they append to it and return that same list, and a null list gets a
 * new ArrayList. Parsing of numeric parts is handed to NumberUtilities.
 */
package com.briravex.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListUtilities {

	private static final String VALUES_SEPARATOR = "\n";

	public static int indexOf(List<?> list, Object object, int def) {
		int index = list.indexOf(object);
		// Substitutes def when the object is absent; for example, passing 0 falls back to the
		// first position.
		if (index == -1) index = def;
		return index;
	}

	public static List<Long> sort(List<Long> list, boolean asc) {
		// Sorts in place and returns the same list; null is returned unchanged.
		if (list != null) {
			if (asc) {
				Collections.sort(list, new Comparator<Long>() {
					public int compare(Long object1, Long object2) {
						if (object1 < object2) return -1;
						else if(object1 > object2) return 1;
						else return 0;
					}
				});
			} else {
				Collections.sort(list, new Comparator<Long>() {
					public int compare(Long object1, Long object2) {
						if (object1 < object2) return 1;
						else if (object1 > object2) return -1;
						else return 0;
					}
				});
			}
		}
		return list;
	}
	
	public static List<String> getStrings(List<String> list, String values, String separator) {
		if (list == null) list = new ArrayList<String>();
		if ((values != null) && (values.length() > 0)) {
			// The separator is a regular expression for String.split, which drops trailing empty
			// parts: a, blank line, b gives three entries with an empty middle one, while a
			// followed by one newline gives just a.
			for (String string : values.split(separator)) list.add(string);
		}
		return list;
	}

	public static List<String> getStrings(List<String> list, String values) {
		return getStrings(list, values, VALUES_SEPARATOR);
	}

	public static List<String> getStrings(String values, String separator) {
		return getStrings(null, values, separator);
	}

	public static List<String> getStrings(String values) {
		return getStrings(null, values, VALUES_SEPARATOR);
	}

	public static String getString(List<?> values, String separator) {
		String result = "", prefix = "";
		if ((values != null) && (! values.isEmpty()) ) {
			for (int i=0, j=values.size();i<j;i++) {
				// The prefix is empty before the first element and the separator after it, so [1,
				// 2, 3] with a comma gives 1,2,3. Null or empty input gives an empty string.
				result = result + String.format("%s%s", prefix, values.get(i).toString());
				prefix = separator;
			}
		}
		return result;
	}

	public static String getString(List<?> values) {
		return getString(values, VALUES_SEPARATOR);
	}

	public static String getString(String[] values, String separator) {
		String result = "", prefix = "";
		if ((values != null) && (values.length > 0) ) {
			for (int i=0, j=values.length;i<j;i++) {
				result = result + String.format("%s%s", prefix, values[i]);
				prefix = separator;
			}
		}
		return result;
	}

	public static String getString(String[] values) {
		return getString(values, VALUES_SEPARATOR);
	}

	public static List<Long> getLongs(List<Long> list, String values, String separator) {
		if (list == null) list = new ArrayList<Long>();
		if ((values != null) && (values.length() > 0)) {
			// Each part goes through NumberUtilities.parseLong, so what lands in the list for
			// non-numeric text depends on that method.
			for (String string : values.split(separator)) list.add(NumberUtilities.parseLong(string));
		}
		return list;
	}

	public static List<Long> getLongs(List<Long> list, String values) {
		return getLongs(list, values, VALUES_SEPARATOR);
	}

	public static List<Long> getLongs(String values, String separator) {
		return getLongs(null, values, separator);
	}

	public static List<Long> getLongs(String values) {
		return getLongs(null, values, VALUES_SEPARATOR);
	}

	public static List<Integer> getIntegers(List<Integer> list, String values, String separator) {
		if (list == null) list = new ArrayList<Integer>();
		if ((values != null) && (values.length() > 0)) {
			for (String string : values.split(separator)) list.add(NumberUtilities.parseInt(string));
		}
		return list;
	}

	public static List<Integer> getIntegers(List<Integer> list, String values) {
		return getIntegers(list, values, VALUES_SEPARATOR);
	}

	public static List<Integer> getIntegers(String values, String separator) {
		return getIntegers(null, values, separator);
	}

	public static List<Integer> getIntegers(String values) {
		return getIntegers(null, values, VALUES_SEPARATOR);
	}

	/**
	 * Shallow copy: a new ArrayList holding the same element references; null input gives null.
	 */
	public static <E> List<E> clone(List<E> list) {
		List<E> result = null;
		if (list != null) {
			result = new ArrayList<E>();
			for (E object : list) result.add(object);
		}
		return result;
	}

	public static List<String> trim(List<String> list) {
		if (list != null) {
			for (int i=0;i<list.size();i++) list.set(i, list.get(i).trim());
		}
		return list;
	}

	public static <E> void copy(List<E> destination, List<E> source) {
		// The destination is emptied first, so a null source leaves it empty.
		destination.clear();
		if (source != null) {
			for (E object : source) destination.add(object);
		}
	}
	
	public static <E> void combine(List<E> destination, List<E> source, boolean repeat) {
		if ((source != null) && (! source.isEmpty())) {
			for (E object : source) {
				// With repeat false, containment is checked against the growing destination, so
				// duplicates within source are also added only once.
				if (repeat || (! destination.contains(object))) destination.add(object);
			}
		}
	}

	/**
	 * Order is ignored and only size and membership are compared, so [a, a, b] and [a, b, b] count
	 * as equal. Two nulls are equal; one null is not.
	 */
	public static <E> boolean equals(List<E> list1, List<E> list2) {
		if (list1 != null) {
			if (list2 != null) {
				if (list1.size() == list2.size()) {
					for (E object : list1) {
						if (! list2.contains(object)) return false;
					}
					return true;
				} else return false;
			} else return false;
		} else return (list2 == null);
	}
}
