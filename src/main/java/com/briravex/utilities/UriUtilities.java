/*
 * Turns a content, document or file Uri into a local File where possible, otherwise returning
 * null. On KitKat and later, document Uris are routed by provider authority: external storage maps
 * to a path, while downloads and media ids become a MediaStore DATA column query via
 * getDataColumn. Other Uris are handled by scheme.
 */
package com.briravex.utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public class UriUtilities {
	private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    
    /**
     * Returns the DATA column of the first row, or null when there is no row or the query throws.
     * The exception is logged, and the cursor is closed in every case.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
        	cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            if ((cursor != null) && (cursor.moveToFirst())) return cursor.getString(0);
        } catch (Exception e) {
        	LogUtilities.show(UriUtilities.class, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }
    
    // Resolves a document, content or file uri to a local file, or null when it can't be resolved
    public static File getFile(Context context, Uri uri) {
        // A document Uri from any other authority, or an external storage id on a non-primary
        // volume, falls through to the final null. It is not retried as a plain content Uri.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (DocumentsContract.isDocumentUri(context, uri))) {
            if (isExternalStorageDocument(uri)) {
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // A document id such as "primary:DCIM/a.jpg" becomes DCIM/a.jpg under the external
                // storage directory.
                if ("primary".equalsIgnoreCase(split[0])) return new File(Environment.getExternalStorageDirectory(), split[1]);
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // Only a numeric downloads document id is looked up; any other form, such as the
                // "msf:" ids of newer platform versions, gives null.
                if (!NumberUtilities.isNumeric(id)) return null;
                final String path = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
                return ((path != null)?(new File(path)):null);
            } else if (isMediaDocument(uri)) {
                // Media document ids take the form "type:id". The id is matched against _id in the
                // table for that media type, and any type other than image, video or audio gives
                // null.
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                final String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(type)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(type)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                if (contentUri != null) {
                    final String path = getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
                    return ((path != null)?(new File(path)):null);
                }
            }
        } else {
            // For a non-document content Uri, the provider itself is asked for its DATA column.
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                final String path = getDataColumn(context, uri, null, null);
                return ((path != null)?(new File(path)):null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) return new File(uri.getPath());
        }
        return null;
    }
}
