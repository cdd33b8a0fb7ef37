/*
 * Represents one recycle-bin entry: the file inside a bin, the path it came from, the bin root and
 * the deletion time. It moves files between those two places. recycleFile inserts a database row
 * first and names the file in the bin after the row id. The database form of createNew turns that
 * name back into a row id. The parent form of createNew derives a child's original path from its
 * recycled parent. restore and delete act on disk first and only then drop the row, and only when
 * the entry has one.
 */
package com.briravex.recyclebin.databases;

import android.content.Context;
import android.database.Cursor;

import com.briravex.recyclebin.RootFileUtilities;
import com.briravex.recyclebin.WatchService;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.NumberUtilities;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class RecycledFile {

	/**
	 * Database row id, or -1 for entries built from a parent entry, which have no row of their
	 * own.
	 */
	private long iId;
	private File iRecycledFile, iOriginalFile;
	private String iRecycleBinPathname;
	private long iDeletionTime;

	/**
	 * Used for children of a recycled folder; the id of -1 stops restore and delete from touching
	 * any database row.
	 */
	RecycledFile(File recycledFile, File originalFile, String recycleBinPathname, long deletionTime) {
		iId = -1l;
		iRecycledFile = recycledFile;
		iOriginalFile = originalFile;
		iRecycleBinPathname = recycleBinPathname;
		iDeletionTime = deletionTime;
	}

	/**
	 * Reads whatever row the cursor is on, so the caller must already have moved it there, as
	 * createNew does.
	 */
	RecycledFile(File recycledFile, Cursor cursor) {
		iId = cursor.getLong(RecycleBinDatabase.ROW_ID_ORDER);
		iRecycledFile = recycledFile;
		iOriginalFile = new File(cursor.getString(RecycleBinDatabase.ORIGINAL_PATHNAME_ORDER));
		iRecycleBinPathname = cursor.getString(RecycleBinDatabase.RECYCLED_PATHNAME_ORDER);
		iDeletionTime = cursor.getLong(RecycleBinDatabase.DELETION_TIME_ORDER);
	}

	public File getRecycledFile() { return iRecycledFile; }
	public File getOriginalFile() { return iOriginalFile; }
	public String getRecycleBinPathname() { return iRecycleBinPathname; }
	public long getDeletionTime() { return iDeletionTime; }

	/**
	 * Each source is unwatched first, so the watch service does not react to its own move. Folders
	 * are rebuilt at the destination and emptied one entry at a time. Files try a plain move and
	 * fall back to RootFileUtilities.move; they throw only when both fail.
	 */
	private static void move (Context context, File source, File destination) throws Exception {
		WatchService.unwatchFile(context, source);
		if (source.isDirectory()) {
			LogUtilities.show(RecycledFile.class, String.format("Trying to move folder contents from %s to %s", source.getPath(), destination.getPath()));
			destination.mkdirs();
			for (File file : source.listFiles()) move(context, file, new File(String.format("%s/%s", destination.getPath(), file.getName())));
			// File.delete does not remove a folder that still has contents, so anything left
			// behind keeps the source folder in place.
			source.delete();
		} else {
			LogUtilities.show(RecycledFile.class, String.format("Trying to move file from %s to %s", source.getPath(), destination.getPath()));
			try {
				// Clearing the destination first lets the move overwrite, since FileUtils.moveFile
				// refuses an existing destination.
				FileUtils.deleteQuietly(destination);
				FileUtils.moveFile(source, destination);
			} catch (Exception e) {
				if (!RootFileUtilities.move(context, source, destination)) throw new Exception("Can't move file even using alternative method");
			}
		}
	}

	public void restore (Context context, RecycleBinDatabase database) throws Exception {
		LogUtilities.show(this, String.format("Trying to restore %s to %s", iRecycledFile.getPath(), iOriginalFile.getPath()));
		move(context, iRecycledFile, iOriginalFile);
		// The row goes only after the move returned; a move that throws leaves the row, so the
		// entry stays listed.
		if (iId != -1) database.delete(iId);
		LogUtilities.show(this, "Restore operation has been completed");
	}

	public void delete (Context context, RecycleBinDatabase database) throws Exception {
		LogUtilities.show(this, String.format("Trying to delete %s", iRecycledFile.getPath()));
		// A failed quiet delete falls back to root deletion. Only a file that still exists
		// afterwards is an error, so an already-missing file counts as deleted and its row is
		// still dropped.
		if (!FileUtils.deleteQuietly(iRecycledFile)) {
			if (!RootFileUtilities.delete(context, iRecycledFile))
				if (iRecycledFile.exists()) throw new Exception("Can't delete file or directory");
		}
		if (iId != -1) database.delete(iId);
	}

	/**
	 * Bin entries are named by row id, so a file named "42" loads row 42. Returns null for a
	 * non-numeric name, a closed database, or a row count other than one. A cursor error is logged
	 * and also gives null.
	 */
	public static RecycledFile createNew(File recycledFile, RecycleBinDatabase database) throws Exception {
		RecycledFile file = null;
		if (database.isOpened()) {
			String name = recycledFile.getName();
			if (NumberUtilities.isNumeric(name)) {
				Cursor cursor = database.select(NumberUtilities.parseLong(name));
				if (cursor != null) {
					try {
						if (cursor.getCount() == 1) {
							cursor.moveToFirst();
							file = new RecycledFile(recycledFile, cursor);
						}
					} catch (Exception e) { LogUtilities.show(RecycledFile.class, e); }
					finally { cursor.close(); }
				}
			}
		}
		return file;
	}

	public static RecycledFile createNew(File recycledFile, RecycledFile parentFile) throws Exception {
		RecycledFile file = null;
		if (parentFile != null) {
			String recycledFileCanonicalPath = recycledFile.getCanonicalPath();
			String recycledRootCanonicalPath = parentFile.getRecycledFile().getCanonicalPath();
			// Example: parent at /bin/42 from /sdcard/Docs, child /bin/42/a/b.txt. The relative
			// part is "a/b.txt", giving /sdcard/Docs/a/b.txt. A path outside the parent gives
			// null.
			if (recycledFileCanonicalPath.startsWith(recycledRootCanonicalPath)) {
				// The +1 skips the separator that follows the root path.
				String relativePath = recycledFileCanonicalPath.substring(recycledRootCanonicalPath.length()+1);
				File originalFile = new File(String.format("%s/%s", parentFile.getOriginalFile().getCanonicalPath(), relativePath));
				file = new RecycledFile(recycledFile, originalFile, parentFile.getRecycleBinPathname(), parentFile.getDeletionTime());
			}
		}
		return file;
	}

	/**
	 * Returns false when the file is already in a bin, has no bin root, or its row could not be
	 * inserted. A failed move rethrows instead of returning.
	 */
	public static boolean recycleFile (Context context, File file, RecycleBinDatabase database) throws Exception {
		boolean returnValue = false;
		if (!RecycleBin.inRecycleBin(context, file)) {
			String recycleBinPathname = RecycleBin.getRecycleBinRootFromFile(context, file);
			if (recycleBinPathname != null) {
				// The row is inserted before the move because its id names the destination: bin
				// root /x/.bin with id 7 gives /x/.bin/7.
				long id = database.insert(file.getCanonicalPath(), recycleBinPathname, false);
				if (id != RecycleBinDatabase.ROW_ID_ERROR) {
					returnValue = true;
					String recycleBinFilePathname = String.format("%s/%d", recycleBinPathname, id);
					try {
						move(context, file, new File(recycleBinFilePathname));
					} catch (Exception e) {
						// A row whose move left nothing in the bin goes too; one whose folder was
						// partly moved stays, so that part can still be restored.
						if (!new File(recycleBinFilePathname).exists()) database.delete(id);
						throw e;
					}
				}
			}
		}
		return returnValue;
	}
}
