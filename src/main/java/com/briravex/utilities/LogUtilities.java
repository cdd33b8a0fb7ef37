/*
 * Process-wide logging through static state: a tag, a verbosity level and an optional append-only
 * log file, all set through initialize and setTag. Error overloads write to the Android log at
 * error level and print the stack trace when the level is at least DEBUG_ERRORS. Message overloads
 * write at debug level only from DEBUG_INFO up. When a file name is set, every logged entry is
 * also appended to that file, with stack frames for errors. Until initialize runs, the level is
 * DEBUG_ALL and no file is written.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class LogUtilities {
	/**
	 * Levels are compared with >=, so each higher value includes the output of the lower ones, and
	 * DEBUG_ALL passes every check.
	 */
	public static final int DEBUG_NONE = 0;
	public static final int DEBUG_ERRORS = 1;
	public static final int DEBUG_INFO = 2;
	public static final int DEBUG_ALL = 99;
	
	private static String iTag = "";
	private static int iLogMode = DEBUG_ALL;
	private static String iLogFile = null;
	private static boolean iDefaultUncaughtExceptionHandlerSet = false;
	
	public static void setTag(String tag) {
		iTag = tag;
	}

	private static String getMinimizedClassName(String classname) {
		// Keeps the part after the last dot: a.b.Foo becomes Foo.
		int i = classname.lastIndexOf(".");
		if (i >= 0) classname = classname.substring(i+1);
		return classname;
	}

	/**
	 * Opens the file in append mode for every entry. If the file cannot be opened or written, the
	 * entry is dropped silently, so logging never throws from here.
	 */
	private static void logToFile(String title, String[] lines) {
		BufferedWriter writer;
		try {
			writer = new BufferedWriter(new FileWriter(iLogFile, true));
		} catch(Exception e) {
			return;
		}
		try {
			if (title != null) writer.write(title + "\n");
			if (lines != null) {
				for (int i=0;i<lines.length;i++)writer.write(lines[i] + "\n");
			}
		} catch(Exception e) {
		} finally {
			try {
				writer.close();
			} catch (Exception e) {}
		}
	}

	private static void logToFile(String title, Throwable t) {
		List<String> lines = new ArrayList<String>();
		StackTraceElement[] elements;
		lines.add(t.getMessage());
		// Walks the cause chain: the frames of each throwable, then a Caused by line for the next
		// one, stopping at a null cause or a missing stack trace.
		while(true) {
			elements = t.getStackTrace();
			if (elements != null) {
				for (int i=0;i<elements.length;i++) {
					lines.add(String.format("  at %s.%s (%s:%d)", elements[i].getClassName(), elements[i].getMethodName() , elements[i].getFileName(), elements[i].getLineNumber()));
				}
				t = t.getCause();
				if (t != null) lines.add(String.format(" Caused by %s",t.getMessage()));
				else break;
			} else break;
		}
		logToFile(title, lines.toArray(new String[lines.size()]));
	}
	
	public static void show(Object caller, String message, Throwable throwable) {
		if (iLogMode >= DEBUG_ERRORS) {
			String classname = getMinimizedClassName(caller.getClass().getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", classname, message));
			Log.e(iTag, String.format("%s: %s", classname, throwable.getMessage()));
			throwable.printStackTrace();
			// With no message the file title reads as the class name followed by null, since
			// String.format renders a null argument as null.
			if (iLogFile != null) logToFile(String.format("%s: %s", classname, message), throwable);
		}
	}

	public static <T> void show(Class<T> caller, String message, Throwable throwable) {
		if (iLogMode >= DEBUG_ERRORS) {
			String classname = getMinimizedClassName(caller.getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", classname, message));
			Log.e(iTag, String.format("%s: %s", classname, throwable.getMessage()));
			throwable.printStackTrace();
			// The class-based overload behaves the same as the object-based one but takes the name
			// from the Class itself.
			if (iLogFile != null) logToFile(String.format("%s: %s", classname, message), throwable);
		}
	}

	public static void show(Object caller, Throwable throwable) {
		show(caller, null, throwable);
	}

	public static <T> void show(Class<T> caller, Throwable throwable) {
		show(caller, null, throwable);
	}

	public static void show(Object caller, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String line = String.format("%s: %s", getMinimizedClassName(caller.getClass().getName()), message);
			Log.d(iTag, line);
			// Debug entries go to the file as a title line with no body.
			if (iLogFile != null) logToFile(line, (String[]) null);
		}
	}

	public static <T> void show(Class<T> caller, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String line = String.format("%s: %s", getMinimizedClassName(caller.getName()), message);
			Log.d(iTag, line);
			if (iLogFile != null) logToFile(line, (String[]) null);
		}
	}
	
	public static String getLogFilename(Context context) {
		return String.format("%s/%s.log", Environment.getExternalStorageDirectory(), context.getPackageName());
	}

	public static File getLogFile(Context context) {
		return new File(getLogFilename(context));
	}

	public static void initialize(Context context, int mode, boolean logToFile) {
		iLogMode = mode;
		// Passing false clears any file set earlier, so later entries stay in the Android log
		// only.
		iLogFile = (logToFile ? getLogFilename(context) : null);
	}
	
	public static void initialize(Context context, int mode, boolean logToFile, Thread.UncaughtExceptionHandler defaultUncaughtExceptionsHandler) {
		// A non-null handler is installed. Null clears the default only when this method installed
		// one earlier, leaving any handler set elsewhere alone.
		if (defaultUncaughtExceptionsHandler != null || iDefaultUncaughtExceptionHandlerSet) Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionsHandler);
		iDefaultUncaughtExceptionHandlerSet = (defaultUncaughtExceptionsHandler != null);
		initialize(context, mode, logToFile);
	}
	
	public static boolean isLoggingToFile() {
		return iLogFile != null;
	}
}
