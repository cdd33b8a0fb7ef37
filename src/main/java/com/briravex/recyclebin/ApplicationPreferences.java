/*
 * Keeps the app's settings in the default shared preferences: string keys and fallback values as
 * static fields, typed read and write helpers that each fetch the preferences afresh and commit at
 * once, and a backup and restore of the whole map through Java serialization. initialize loads the
 * boolean, integer and extension-list defaults from string resources, and it stamps a preferences
 * version after running upgrade when the stored version is older. Until initialize runs in a
 * process, those non-final fields hold false, zero or null, so it has to come before any reader of
 * them. backup and restore pair on a file named prefs.bin inside a given directory.
 */
package com.briravex.recyclebin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briravex.utilities.ListUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ApplicationPreferences {
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	/**
	 * In milliseconds this is 1000 × 60 × 60 × 3 = 10,800,000.
	 */
	public static final long LICENSE_GRACE_TIME = 1000L*60*60*3; // 3 horas
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	public static final String AUTOMATICALLY_WATCHED_FILES_STARTUP_MESSAGE_SHOWED_KEY = "automatically-watched-files-startup-message-showed";

	/**
	 * Sort type and sort mode are separate settings, and their defaults are by-name and ascending.
	 */
	public static final int SORT_TYPE_BY_NAME = 1, SORT_TYPE_BY_DELETION_DATE = 2, SORT_TYPE_DEFAULT = SORT_TYPE_BY_NAME;	
	public static final String SORT_TYPE_KEY = "sort-type";
	public static final int SORT_MODE_ASCENDING = 1, SORT_MODE_DESCENDING = 2, SORT_MODE_DEFAULT = SORT_MODE_ASCENDING;
	public static final String SORT_MODE_KEY = "sort-mode";
	
	public static final String PLAY_STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.briravex.recyclebin";
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Example+Developer"; 
	
	public static final String SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_ENDS_KEY = "scan_for_media_files";
    /**
     * This is not final: initialize sets it from a string resource, and it is false until then.
     */
    public static boolean SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_DEFAULT;

	public static final String DONT_SHOW_MAIN_ADVERTISEMENT_DIALOG = "dont-show-main-advertisement-dialog";
	public static final String DONT_SHOW_AUTOMATICALLY_HANDLE_DELETED_FILES_ADVERTISEMENT_DIALOG = "dont-show-automatically-handle-deleted-files-advertisement-dialog";
	public static final String AUTOMATICALLY_HANDLED_FOLDERS_KEY = "automatically-handled-folders";

	public static final String AUTOMATICALLY_HANDLE_DELETED_FILES_KEY = "automatically_handle_know_file_types";
	public static boolean AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT;
	
	public static final String AUTOMATICALLY_HANDLE_IMAGE_FILES_KEY = "automatically_handle_image_file_types";
	public static boolean AUTOMATICALLY_HANDLE_IMAGE_FILES_DEFAULT;
	/**
	 * initialize builds this from a resource string and the separator resource; it is null before
	 * that.
	 */
	public static List<String> IMAGE_FILE_EXTENSIONS;
	
	public static final String AUTOMATICALLY_HANDLE_VIDEO_FILES_KEY = "automatically_handle_video_file_types";
	public static boolean AUTOMATICALLY_HANDLE_VIDEO_FILES_DEFAULT;
	public static List<String> VIDEO_FILE_EXTENSIONS;
	
	public static final String AUTOMATICALLY_HANDLE_AUDIO_FILES_KEY = "automatically_handle_audio_file_types";
	public static boolean AUTOMATICALLY_HANDLE_AUDIO_FILES_DEFAULT;
	public static List<String> AUDIO_FILE_EXTENSIONS;
	
	public static final String AUTOMATICALLY_HANDLE_DOCUMENT_FILES_KEY = "automatically_handle_DOCUMENT_file_types";
	public static boolean AUTOMATICALLY_HANDLE_DOCUMENT_FILES_DEFAULT;
	public static List<String> DOCUMENT_FILE_EXTENSIONS;

	public static final String AUTOMATICALLY_HANDLE_COMPRESSED_FILES_KEY = "automatically_handle_compressed_file_types";
	public static boolean AUTOMATICALLY_HANDLE_COMPRESSED_FILES_DEFAULT;
	public static List<String> COMPRESSED_FILE_EXTENSIONS;
				
	public static final String AUTOMATICALLY_HANDLE_APPLICATION_FILES_KEY = "automatically_handle_application_file_types";
	public static boolean AUTOMATICALLY_HANDLE_APPLICATION_FILES_DEFAULT;
	public static List<String> APPLICATION_FILE_EXTENSIONS;

	public static final String AUTOMATICALLY_DELETE_RECYCLED_FILES_KEY = "automatically_delete_recycled_files";
	/**
	 * Milliseconds in a day, 1000 × 60 × 60 × 24 = 86,400,000; for example, a day count of 30
	 * times this gives 2,592,000,000, which needs the long type.
	 */
	public static long AUTOMATICALLY_DELETE_RECYCLED_FILES_MULTIPLIER = 1000L*60*60*24;
	public static int AUTOMATICALLY_DELETE_RECYCLED_FILES_DEFAULT;

	public static final String DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_KEY = "dont_recycle_large_files";
	/**
	 * Bytes in a megabyte, 1024 × 1024 = 1,048,576; a limit of 50 times this gives 52,428,800
	 * bytes.
	 */
	public static long DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_MULTIPLIER = 1024L*1024;
	public static int DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_DEFAULT;

	public static final String WATCH_HIDDEN_FILES_KEY = "watch_hidden_folders_and_files";
	public static boolean WATCH_HIDDEN_FILES_DEFAULT;

	public static final String WATCH_FOR_MEDIA_IN_NOMEDIA_FOLDERS_KEY = "watch_media_files_in_nomedia_folders";
	public static boolean WATCH_FOR_MEDIA_IN_NOMEDIA_FOLDERS_DEFAULT;

	/**
	 * initialize reads this with Long.parseLong, so a non-numeric resource value makes initialize
	 * throw.
	 */
	public static long MAX_AUTOMATICALLY_RECYCLED_FILES_SIZE_IN_MB;

	public static final String APPLICATION_SETTINGS_ACTIVITY_DISPLAYED_KEY = "application-settings-activity-displayed";

	private static final String VERSION_KEY = "version";
	private static final String BACKUP_FILENAME = "prefs.bin";		
	/**
	 * Stored as a float under VERSION_KEY and compared against in initialize, so raising it makes
	 * each device with an older stamp run upgrade once and then store the new value.
	 */
	private static final float VERSION_VALUE = 1.1f;
	/**
	 * Only these class names may be resolved when restore reads a backup. java.lang.Number has to
	 * be listed because deserializing an Integer, Long or Float also resolves its superclass
	 * descriptor, and the map class that getAll returned must be listed or restore fails.
	 */
	private static final List<String> BACKUP_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet", "java.util.LinkedHashSet",
			"java.lang.String", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float");
	
	/**
	 * Returns an uncommitted editor, so the caller adds the new version stamp and commits both
	 * together. initialize only calls this when the stored version is below 1.1, so the below-3.1
	 * check holds on each call and the key is removed whenever an upgrade runs.
	 */
	private static SharedPreferences.Editor upgrade(SharedPreferences preferences, float version) {
		SharedPreferences.Editor editor = preferences.edit();
		if (version < 3.1f) {
			editor.remove("cookies-consent-obtained");
		}
		return editor;
	}
		
	public static void initialize(Context context) {
		SharedPreferences preferences = getPreferences(context);
		// A missing version reads as 0.0, so a fresh install also goes through upgrade and gets
		// stamped.
		if (preferences.getFloat(VERSION_KEY, 0.0f) < VERSION_VALUE) {
			SharedPreferences.Editor editor = upgrade(getPreferences(context), getPreferences(context).getFloat(VERSION_KEY, 0.0f));
			if (editor == null) editor = preferences.edit();
			editor.putFloat(VERSION_KEY, VERSION_VALUE);
			editor.commit();
		}
		
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other resource
		// text yields false.
		SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_DEFAULT = Boolean.parseBoolean(context.getString(R.string.scan_for_media_files_default));
		AUTOMATICALLY_HANDLE_DELETED_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_deleted_files_default));
		AUTOMATICALLY_HANDLE_IMAGE_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_image_file_types_default));
		AUTOMATICALLY_HANDLE_VIDEO_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_video_file_types_default));
		AUTOMATICALLY_HANDLE_AUDIO_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_audio_file_types_default));
		AUTOMATICALLY_HANDLE_DOCUMENT_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_document_file_types_default));
		AUTOMATICALLY_HANDLE_COMPRESSED_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_compressed_file_types_default));
		AUTOMATICALLY_HANDLE_APPLICATION_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.automatically_handle_application_file_types_default));

		String separator = context.getString(R.string.file_types_extensions_separator);
		IMAGE_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.image_file_types_extensions), separator));
		VIDEO_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.video_file_types_extensions), separator));
		AUDIO_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.audio_file_types_extensions), separator));
		DOCUMENT_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.document_file_types_extensions), separator));
		COMPRESSED_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.compressed_file_types_extensions), separator));
		APPLICATION_FILE_EXTENSIONS = ListUtilities.trim(ListUtilities.getStrings(context.getString(R.string.application_file_types_extensions), separator));
		
		// Integer.parseInt throws NumberFormatException on a non-numeric resource, and that
		// exception escapes initialize.
		AUTOMATICALLY_DELETE_RECYCLED_FILES_DEFAULT = Integer.parseInt(context.getString(R.string.automatically_delete_recycled_files_default));
		DONT_AUTOMATICALLY_RECYCLE_LARGE_FILES_DEFAULT = Integer.parseInt(context.getString(R.string.dont_recycle_large_files_default));
		WATCH_HIDDEN_FILES_DEFAULT = Boolean.parseBoolean(context.getString(R.string.watch_hidden_folders_and_files_default));
		WATCH_FOR_MEDIA_IN_NOMEDIA_FOLDERS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.watch_media_files_in_nomedia_folders_default));
		
		MAX_AUTOMATICALLY_RECYCLED_FILES_SIZE_IN_MB = Long.parseLong(context.getString(R.string.max_automatically_recycled_file_size_in_mb));
	}
	
	/**
	 * PreferenceManager is deprecated in the framework, hence the suppression. Every helper below
	 * goes through this, so all keys share the one default preference file.
	 */
	@SuppressWarnings("deprecation")
	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean default_value) {
		// A SharedPreferences getter throws ClassCastException when the key holds a value of
		// another type; it returns the default only when the key is absent.
		return getPreferences(context).getBoolean(key,default_value);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit writes synchronously on the calling thread, and its boolean result is not passed
		// back to the caller.
		getPreferences(context).edit().putBoolean(key,value).commit();
	}

	public static int getInteger(Context context, String key, int default_value) {
		return getPreferences(context).getInt(key,default_value);
	}

	public static void putInteger(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key,value).commit();
	}

	public static long getLong(Context context, String key, long default_value) {
		return getPreferences(context).getLong(key,default_value);
	}

	public static void putLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key,value).commit();
	}

	public static String getString(Context context, String key, String default_value) {
		return getPreferences(context).getString(key,default_value);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key,value).commit();
	}

	public static float getFloat(Context context, String key, float default_value) {
		return getPreferences(context).getFloat(key,default_value);
	}

	public static void putFloat(Context context, String key, float value) {
		getPreferences(context).edit().putFloat(key,value).commit();
	}

	public static boolean hasKey(Context context, String key) {
		return getPreferences(context).contains(key);
	}

	public static void removeKey(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}
	
	public static String getPreferencesVersion(Context context) {
		// Falls back to VERSION_VALUE when the key is absent, so before initialize has stamped it
		// this reports "1.1".
		return Float.toString(getPreferences(context).getFloat(VERSION_KEY,VERSION_VALUE));
	}
	
	public static boolean backup(Context context, String backup_pathname) {
		// Success is decided by the write itself; a failure while closing afterwards is only logged
		boolean result = false;
		try {
			// Resolves to backup_pathname/prefs.bin and overwrites any existing file; if the file
			// cannot be opened for writing, the outer catch logs it and false is returned.
			ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(new File(String.format("%s/%s",backup_pathname,BACKUP_FILENAME))));
			try {
				// getAll puts every key in one map, so the file keeps each value with its boxed
				// type, which restore later tells apart.
				output.writeObject(getPreferences(context).getAll());
				result = true;
			} catch (Exception e) {
				LogUtilities.show(ApplicationPreferences.class, e);
			} finally {
				output.flush();
				output.close();
			}
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return result;
	}
	
	public static boolean restore(Context context, String backup_pathname) {
		// Success is decided by the commit itself; a failure while closing afterwards is only logged
		boolean result = false;
		try {
			FileInputStream file_input = new FileInputStream(new File(String.format("%s/%s",backup_pathname, BACKUP_FILENAME)));
			ObjectInputStream input = null;
			try {
				// Overriding resolveClass checks each class descriptor before it is loaded; a name
				// outside BACKUP_CLASSES throws InvalidClassException, which readObject passes on
				// and the catch below logs, leaving the result false.
				input = new ObjectInputStream(file_input) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!BACKUP_CLASSES.contains(desc.getName())) throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
						return super.resolveClass(desc);
					}
				};
			} finally {
				// A file without a valid stream header is closed here, as no object stream owns it.
				if (input == null) file_input.close();
			}
			try {
				// clear and the puts are only staged in the editor; if readObject or the cast
				// throws, commit is never reached and the current preferences stay as they were.
				SharedPreferences.Editor prefEdit = getPreferences(context).edit();
			    prefEdit.clear();
			    @SuppressWarnings("unchecked")
				Map<String, Object> entries = (Map<String, Object>) input.readObject();
			    for (Map.Entry<String, Object> entry : entries.entrySet()) {
			        Object v = entry.getValue();
			        String key = entry.getKey();
			        // Only Boolean, Integer, Long, String and Float values are written back; an
			        // entry of any other type, such as a set, is skipped, and because of the clear
			        // it is absent once committed.
			        if (v instanceof Boolean) prefEdit.putBoolean(key, ((Boolean) v).booleanValue());
			        else if (v instanceof Integer) prefEdit.putInt(key, ((Integer) v).intValue());
			        else if (v instanceof Long) prefEdit.putLong(key, ((Long) v).longValue());
			        else if (v instanceof String) prefEdit.putString(key, ((String) v));
			        else if (v instanceof Float) prefEdit.putFloat(key, ((Float) v).floatValue());
			     }
			    prefEdit.commit();
			    result = true;
			} catch (Exception e) {
				LogUtilities.show(ApplicationPreferences.class, e);
			} finally {
				// input is never null here, because a failed constructor has already left through
				// the outer catch.
				input.close();
			}
		} catch (Exception e) {
			LogUtilities.show(ApplicationPreferences.class, e);
		}
		return result;
	}
}
