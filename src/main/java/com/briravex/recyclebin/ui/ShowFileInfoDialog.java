/*
 * Builds and shows an information dialog for one recycled file, and offers static helpers that
 * list screens can reuse. The dialog takes its title, icon and original location from the original
 * file, and its recycled location, size and directory check from the recycled copy. File kinds are
 * decided first by the suffix of the original name and then by the MIME type that MimeTypeMap
 * gives for that name's extension. getFileIconDrawable goes further and reads the recycled copy
 * itself, returning an APK's own icon or an image thumbnail. show() is the usual entry point and
 * adds a single button that closes the dialog.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.briravex.recyclebin.R;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ShowFileInfoDialog extends AlertDialog {
	/**
	 * Units are powers of 1024, so MBYTE is 1048576 and GBYTE is 1073741824. They are long, so the
	 * products cannot overflow.
	 */
	private static final long KBYTE = 1024;
	private static final long MBYTE = KBYTE * 1024;
	private static final long GBYTE = MBYTE * 1024;
	private static final String VIDEO_MIMETYPE_PREFIX = "video/";
	private static final String AUDIO_MIMETYPE_PREFIX = "audio/";
	private static final String IMAGE_MIMETYPE_PREFIX = "image/";
	private static final String HTML_MIMETYPE_SUFFIX = "/html";
	private static final String[] COMPRESSED_FILE_EXTENSIONS = { ".zip", ".rar", ".tar", ".tgz" };
	private static final String APK_FILE_EXTENSION = ".apk";
	private static final int IMAGE_THUMBNAIL_SIZE = 70;
	
	/**
	 * The content view is filled in before the dialog is shown, so callers only need to add
	 * buttons and call show().
	 */
	public ShowFileInfoDialog(Context context, RecycledFile recycledFile) {
		super(context);
		initialize(recycledFile);
		LogUtilities.show(this, "Class created");
	}
	
	public void initialize(RecycledFile recycledFile){
		View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_file_info_dialog, null, false);
		// The title uses the original name because the recycled copy may be stored under a
		// different path and name.
		setTitle(recycledFile.getOriginalFile().getName());
		((ImageView) layout.findViewById(R.id.icon)).setImageResource(getFileIconResource(getContext(), recycledFile));
		((TextView) layout.findViewById(R.id.original_location)).setText(recycledFile.getOriginalFile().getPath());
		((TextView) layout.findViewById(R.id.recycled_location)).setText(recycledFile.getRecycledFile().getPath());
		// A directory hides the whole size row. A file shows its raw byte count here, not the
		// scaled text from getStringFileSize.
		if (recycledFile.getRecycledFile().isDirectory()) layout.findViewById(R.id.file_size_layout).setVisibility(View.GONE);
		else ((TextView) layout.findViewById(R.id.file_size)).setText(getContext().getString(R.string.file_size_in_bytes, recycledFile.getRecycledFile().length()));
		((TextView) layout.findViewById(R.id.removal_time)).setText(getStringRemovalTime(getContext(), recycledFile));
		setView(layout);
	}
	
	/**
	 * Returns null for a directory and a fixed "unknown" text when the recycled copy no longer
	 * exists. Otherwise the size is shown in the largest unit it reaches, divided as a float.
	 */
	public static String getStringFileSize(Context context, RecycledFile recycledFile){
		if (recycledFile.getRecycledFile().isDirectory()) return null;
		else if (recycledFile.getRecycledFile().exists() == false) return context.getString(R.string.file_size_unknown);
		else {
			long size = recycledFile.getRecycledFile().length();
			// The thresholds are exclusive. For example, 1023 bytes shows in bytes, exactly 1024
			// shows as 1.0 in KB, and 1536 shows as 1536/1024 = 1.5 in KB.
			if (size < KBYTE) return context.getString(R.string.file_size_in_bytes, size);
			else if (size < MBYTE) return context.getString(R.string.file_size_in_kbytes, (float) size / KBYTE);
			else if (size < GBYTE) return context.getString(R.string.file_size_in_mbytes, (float) size / MBYTE);
			else return context.getString(R.string.file_size_in_gbytes, (float) size / GBYTE);
		}
	}

	public static String getStringRemovalTime(Context context, RecycledFile recycledFile){
		// The deletion time is epoch milliseconds. The date and time parts are formatted
		// separately with the device's own formats and then joined through the date_time string
		// template.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(recycledFile.getDeletionTime());
		Date date = cal.getTime();
		return context.getString(R.string.date_time,
				DateFormat.getDateFormat(context).format(date),
				DateFormat.getTimeFormat(context).format(date));
	}
	
	public static String getMimeType(Context context, File file){
		Uri uri = Uri.fromFile(file);
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// The path goes through a file URI so the URL-based extension parser can read it.
		// Lowercasing makes "PHOTO.JPG" look up "jpg". A name with no known extension yields a
		// null MIME type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		return map.getMimeTypeFromExtension(extension);
	}

	/**
	 * A null MIME type, meaning an unknown extension, counts as not media.
	 */
	public static boolean isMediaFile(Context context, File file){
		String mimetype = getMimeType(context, file);
		if (mimetype != null) {
			mimetype = mimetype.toLowerCase();
			if (mimetype.startsWith(VIDEO_MIMETYPE_PREFIX)) return true;
			if (mimetype.startsWith(AUDIO_MIMETYPE_PREFIX)) return true;
			if (mimetype.startsWith(IMAGE_MIMETYPE_PREFIX)) return true;
		}
		return false;
	}

	public static int getFileIconResource(Context context, RecycledFile recycledFile){
		// Checks run in a fixed order. A directory wins, then the .apk suffix, then the archive
		// suffixes, and only then the MIME type. For example, "Backup.TAR" lowercases to
		// "backup.tar" and returns the compressed icon before any MIME lookup.
		if (recycledFile.getRecycledFile().isDirectory()) return R.drawable.file_type_is_folder;
		String name = recycledFile.getOriginalFile().getName().toLowerCase();
		if  (name.endsWith(APK_FILE_EXTENSION)) return R.drawable.file_type_is_application;
		for (String extension : COMPRESSED_FILE_EXTENSIONS){
			if (name.endsWith(extension)) return R.drawable.file_type_is_compressed;
		}
		Uri uri = Uri.fromFile(recycledFile.getOriginalFile());
		MimeTypeMap map = MimeTypeMap.getSingleton();
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
		String mimetype  = map.getMimeTypeFromExtension(extension);
		if (mimetype != null) {
			mimetype = mimetype.toLowerCase();
			if (mimetype.startsWith(VIDEO_MIMETYPE_PREFIX)) return R.drawable.file_type_is_video;
			if (mimetype.startsWith(AUDIO_MIMETYPE_PREFIX)) return R.drawable.file_type_is_audio;
			if (mimetype.startsWith(IMAGE_MIMETYPE_PREFIX)) return R.drawable.file_type_is_image;
			// The suffix test catches types such as "text/html". It runs only after the video,
			// audio and image prefixes have failed.
			if (mimetype.endsWith(HTML_MIMETYPE_SUFFIX)) return R.drawable.file_type_is_html;
		}
		return R.drawable.file_type_is_unknown;
	}

	private static Drawable getApplicationFileIcon(Context context, RecycledFile recycledFile){
		// Parses the package info straight from the archive at the recycled path. A file that is
		// not a readable package gives null here, and the method then returns null.
		PackageInfo info = context.getPackageManager().getPackageArchiveInfo(recycledFile.getRecycledFile().getPath(), PackageManager.GET_ACTIVITIES);
		if (info == null) return null;
		ApplicationInfo appInfo = info.applicationInfo;
		if (appInfo == null) return null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
			// loadIcon resolves the icon through these paths, so both are pointed at the archive
			// file itself. The version check skips this on API levels below FROYO.
			appInfo.sourceDir = appInfo.publicSourceDir = recycledFile.getRecycledFile().getPath();
		}
		return appInfo.loadIcon(context.getPackageManager());
	}
	
	private static Bitmap getImageThumbnail(Context context, RecycledFile recycledFile){
		// Asks BitmapUtilities for a 70 by 70 bitmap of the recycled copy, with the same constant
		// used for width and height.
		return BitmapUtilities.getBitmap(context, recycledFile.getRecycledFile().getPath(), IMAGE_THUMBNAIL_SIZE, IMAGE_THUMBNAIL_SIZE);
	}
	
	/**
	 * Returns a Drawable for an APK, a Bitmap for an image, and null for other kinds. Callers must
	 * check the runtime type. Any exception is logged and also produces null.
	 */
	public static Object getFileIconDrawable(Context context, RecycledFile recycledFile){
		try {
			String name = recycledFile.getOriginalFile().getName().toLowerCase();
			if  (name.endsWith(APK_FILE_EXTENSION)) return getApplicationFileIcon(context, recycledFile);
			Uri uri = Uri.fromFile(recycledFile.getOriginalFile());
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase();
			String mimetype  = map.getMimeTypeFromExtension(extension);
			if (mimetype != null) {
				mimetype = mimetype.toLowerCase();
				if (mimetype.startsWith(IMAGE_MIMETYPE_PREFIX)) return getImageThumbnail(context, recycledFile);
			}
		} catch (Exception e) { LogUtilities.show(ShowFileInfoDialog.class, e); }
		return null;
	}
	
	public static void show(Activity activity, RecycledFile recycledFile){
		AlertDialog dialog = new ShowFileInfoDialog(activity, recycledFile);
		// A null listener still gives a working button, because AlertDialog buttons close the
		// dialog on click by default.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
}
