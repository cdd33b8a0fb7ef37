/*
 * Keeps a SQLite table of recycled items, one row per item. Each row holds the original path, the
 * recycled path, the deletion time in milliseconds and an automatic-deletion flag stored as 0 or
 * 1. An instance must be opened before any insert, delete, select or transaction call; when it is
 * not open, each of these logs and returns -1, false or null. Transactions run as begin, then
 * commit or rollback, on the same open instance. Static helpers copy the database files to or from
 * a backup folder and check whether the table is empty.
 */
package com.briravex.recyclebin.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briravex.recyclebin.ui.RecycleBinsEnumeratorActivity;
import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleBinDatabase {
    /**
     * Creates the table for new installs and migrates an older schema when DATABASE_VERSION is
     * higher than the stored version.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "recycle_bin.db";
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older database is
         * opened.
         */
        private static final int DATABASE_VERSION = 2;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase sqlite_database) {
            LogUtilities.show(this, "Creating tables");
            // Columns are created in PROJECTION order; AUTOINCREMENT keeps SQLite from reusing the
            // ids of deleted rows.
            sqlite_database.execSQL(String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s STRING, %s STRING, %s INTEGER, %s INTEGER)",
                    RECYCLED_FILES_TABLE, ROW_ID, ORIGINAL_PATHNAME, RECYCLED_PATHNAME, DELETION_TIME, AUTOMATIC_DELETION));
            LogUtilities.show(this, "Tables created");
        }
     
        @Override
        public void onUpgrade(SQLiteDatabase sqlite_database, int oldVersion, int newVersion) {
            LogUtilities.show(this, "Updating tables");
            // Only a version-1 database is altered: it gains the auto_deletion column, and every
            // existing row is set to 0, the value insert writes for false.
            if (oldVersion == 1) {
                LogUtilities.show(this, "Updating from version 1");
                sqlite_database.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER", RECYCLED_FILES_TABLE, AUTOMATIC_DELETION));
                sqlite_database.execSQL(String.format("UPDATE %s SET %s=0", RECYCLED_FILES_TABLE, AUTOMATIC_DELETION));
            }
            LogUtilities.show(this, "Tables updated");
        }
    }

    public static final String AUTOMATIC_DELETION = "auto_deletion", RECYCLED_FILES_TABLE = "recycle_bin";
    public static final String ROW_ID = "_id", ORIGINAL_PATHNAME = "original_pathname", RECYCLED_PATHNAME = "recycled_pathname", DELETION_TIME = "deletion_time";
    /**
     * Cursor column indexes that match PROJECTION, e.g. ORIGINAL_PATHNAME_ORDER is 1; a new column
     * must be added to both.
     */
    public static final int ROW_ID_ORDER = 0, ORIGINAL_PATHNAME_ORDER = ROW_ID_ORDER + 1, RECYCLED_PATHNAME_ORDER = ROW_ID_ORDER + 2, DELETION_TIME_ORDER = ROW_ID_ORDER + 3,
            AUTOMATIC_DELETION_ORDER = ROW_ID_ORDER + 4;

    private static final String[] PROJECTION = new String [] { ROW_ID, ORIGINAL_PATHNAME, RECYCLED_PATHNAME, DELETION_TIME, AUTOMATIC_DELETION };
    
    /**
     * Equals the value SQLiteDatabase.insert returns on failure, so callers test one constant for
     * both a closed database and a failed insert.
     */
    public static final long ROW_ID_ERROR = -1;

    private DatabaseHelper iDatabaseHelper;
    /**
     * Null means closed; isOpened and every query rely on this.
     */
    private SQLiteDatabase iSQLiteDatabase;

    public RecycleBinDatabase(Context context) {
        iDatabaseHelper = new DatabaseHelper(context);
        iSQLiteDatabase = null;
        LogUtilities.show(this, "Class created");
    }

    /**
     * Opens only once, and a second call keeps the existing handle. getWritableDatabase creates or
     * upgrades the database on first use and may throw.
     */
    public synchronized boolean open() throws Exception {
        LogUtilities.show(this, "Opening database");
        if (iSQLiteDatabase == null) {
            iSQLiteDatabase = iDatabaseHelper.getWritableDatabase();
            LogUtilities.show(this, "Database opened");
        } else LogUtilities.show(this, "Database was already opened");
        return isOpened();
    }

    /**
     * Clearing the field after closing lets open() reopen later. If an exception is caught, the
     * field stays set and isOpened keeps returning true.
     */
    public synchronized void close() {
        LogUtilities.show(this, "Closing database");
        if (isOpened()) {
            try {
                iDatabaseHelper.close();
                iSQLiteDatabase.close();
                iSQLiteDatabase = null;
                LogUtilities.show(this, "Database closed");
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        } else LogUtilities.show(this, "Database wasn't opened");
    }
    
    public synchronized boolean isOpened() {
        return iSQLiteDatabase != null;
    }

    /**
     * Stamps the row with the current time in milliseconds since the epoch. Returns the new row
     * id, or ROW_ID_ERROR when the database is closed or the insert fails.
     */
    private long insert(String table, String original_pathname, String recycled_pathname, boolean automatic_deletion) throws Exception {
        LogUtilities.show(this, String.format("Trying to insert at %s table the file %s", table, original_pathname));
        if (isOpened()) {
            ContentValues values = new ContentValues();
            values.put(ORIGINAL_PATHNAME, original_pathname);
            values.put(RECYCLED_PATHNAME, recycled_pathname);
            values.put(DELETION_TIME, System.currentTimeMillis());
            values.put(AUTOMATIC_DELETION, automatic_deletion ? 1 : 0);
            return iSQLiteDatabase.insert(table, null, values);
        } else {
            LogUtilities.show(this, "Database isn't opened");
            return ROW_ID_ERROR;
        }
    }

    public long insert(String original_pathname, String recycled_pathname, boolean automatic_deletion) throws Exception {
        return insert(RECYCLED_FILES_TABLE, original_pathname, recycled_pathname, automatic_deletion);
    }

    /**
     * True when a row with this id was removed; a missing id or a closed database gives false.
     */
    private boolean _delete(String table, long id) throws Exception {
        boolean retval = false;
        LogUtilities.show(this, String.format("Trying to delete file with id %d from %s table", id, table));
        if (isOpened()) {
            String where = String.format("%s=?", ROW_ID);
            String[] where_args = new String[] { Long.toString(id) };
            int removed = iSQLiteDatabase.delete(table, where, where_args);
            if (removed > 0) retval = true;
        } else LogUtilities.show(this, "Database isn't opened");
        return retval;
    }

    public boolean delete(long id) throws Exception {
        return _delete(RECYCLED_FILES_TABLE, id);
    }

    /**
     * Removes every row with this recycled path at once, and is true when any row was removed.
     */
    private boolean _delete(String table, String recycled_pathname) throws Exception {
        boolean retval = false;
        LogUtilities.show(this, String.format("Trying to delete files from %s table and recycle bin is as %s", table, recycled_pathname));
        if (isOpened()) {
            String where = String.format("%s=?", RECYCLED_PATHNAME);
            String[] where_args = new String[] { recycled_pathname };
            int removed = iSQLiteDatabase.delete(table, where, where_args);
            if (removed > 0) retval = true;
        } else LogUtilities.show(this, "Database isn't opened");
        return retval;
    }

    public boolean delete(String recycled_pathname) throws Exception {
        return _delete(RECYCLED_FILES_TABLE, recycled_pathname);
    }

    /**
     * Distinct query over all rows with no ordering. The caller owns the returned cursor and must
     * close it; null when the database is closed.
     */
    private Cursor _select(String table) throws Exception {
        Cursor retval = null;
        LogUtilities.show(this, String.format("Retrieving values from table %s", table));
        if (isOpened()) retval = iSQLiteDatabase.query(true, table, PROJECTION, null, null, null, null, null, null);
        else LogUtilities.show(this, "Database isn't opened");
        return retval;
    }

    public Cursor select() throws Exception {
        return _select(RECYCLED_FILES_TABLE);
    }

    /**
     * Yields at most one row, since _id is the primary key.
     */
    private Cursor _select(String table, long id) throws Exception {
        Cursor retval = null;
        LogUtilities.show(this, String.format("Retrieving values from table %s and id %d", table, id));
        if (isOpened()) {
            String where = String.format("%s=?", ROW_ID);
            String[] where_args = new String[] { Long.toString(id) };
            retval = iSQLiteDatabase.query(true, table, PROJECTION, where, where_args, null, null, null, null);
        } else LogUtilities.show(this, "Database isn't opened");
        return retval;
    }

    public Cursor select(long id) throws Exception {
        return _select(RECYCLED_FILES_TABLE, id);
    }

    /**
     * May return several rows when the same recycled path was inserted more than once.
     */
    public Cursor _select(String table, String recycled_pathname) throws Exception {
        Cursor retval = null;
        LogUtilities.show(this, String.format("Retrieving values from table %s and recycled pathname %s", table, recycled_pathname));
        if (isOpened()) {
            String where = String.format("%s=?", RECYCLED_PATHNAME);
            String[] where_args = new String[] { recycled_pathname };
            retval = iSQLiteDatabase.query(true, table, PROJECTION, where, where_args, null, null, null, null);
        } else LogUtilities.show(this, "Database isn't opened");
        return retval; 
    }

    public Cursor select(String recycled_pathname) throws Exception {
        return _select(RECYCLED_FILES_TABLE, recycled_pathname);
    }

    /**
     * Copies every file whose name begins with "recycle_bin.db", which also covers companion files
     * sharing that prefix. Returns false when the source can't be listed or any copy fails. On
     * failure the files written so far are deleted.
     */
    private static boolean copy(Context context, File from_folder, File to_folder) {
        File[] files = from_folder.listFiles();
        if (files != null) {
            List<File> written_files = new ArrayList<File>();
            for (File file : files) {
                if (file.getName().startsWith(DatabaseHelper.DATABASE_NAME)) {
                    File target = new File(to_folder, file.getName());
                    if (FileUtilities.copy(file, target)) written_files.add(target);
                    else {
                        // Undo the partial copy
                        for (File written_file : written_files) written_file.delete();
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public static boolean backup(Context context, String backup_pathname) {
        // The source is the "databases" folder beside the app's files folder.
        return copy(context, new File(context.getFilesDir().getParentFile(), "databases"), new File(backup_pathname));
    }

    public static boolean restore(Context context, String backup_pathname) {
        // Copies in the reverse direction of backup, from the backup folder into the app's
        // databases folder.
        return copy(context, new File(backup_pathname), new File(context.getFilesDir().getParentFile(), "databases"));
    }

    /**
     * Opens a private instance, counts all rows and closes everything in finally blocks. Any
     * failure or null cursor yields false, so false means either that rows exist or that the check
     * failed.
     */
    public static boolean isEmpty(Context context) {
        boolean retval = false;
        try {
            RecycleBinDatabase database = new RecycleBinDatabase(context);
            if (database.open()) {
                try {
                    Cursor cursor = database.select();
                    if (cursor != null) {
                        try {
                            retval = cursor.getCount() == 0;
                        } catch (Exception e) {
                            LogUtilities.show(RecycleBinsEnumeratorActivity.class, e);
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    LogUtilities.show(RecycleBinsEnumeratorActivity.class, e);
                } finally {
                    database.close();
                }
            }
        } catch (Exception e) {
            LogUtilities.show(RecycleBinsEnumeratorActivity.class, e);
        }
        return retval;
    }

    public void begin() throws Exception {
        LogUtilities.show(this, "Begin transaction");
        // Only logs when the database is closed or already in a transaction, so nested begins
        // never reach SQLite.
        if (isOpened() && (! inTransaction())) iSQLiteDatabase.beginTransaction();
        else LogUtilities.show(this, "Database isn't opened or already in transaction");
    }

    public void commit() throws Exception {
        LogUtilities.show(this, "Commiting transaction");
        if (isOpened() && inTransaction()) {
            // Marking success before ending keeps the changes; ending without the mark, as
            // rollback does, discards them.
            iSQLiteDatabase.setTransactionSuccessful();
            iSQLiteDatabase.endTransaction();
        } else LogUtilities.show(this, "Database isn't opened or not active transaction");
    }

    public void rollback() throws Exception {
        LogUtilities.show(this, "Rolling back transaction");
        if (isOpened() && inTransaction()) {
            // Ends without setTransactionSuccessful, so SQLite discards every change made since
            // begin.
            iSQLiteDatabase.endTransaction();
        } else LogUtilities.show(this, "Database isn't opened or not active transaction");
    }

    public boolean inTransaction() {
        // False when the database is closed, so the transaction methods skip a null handle.
        return (isOpened()) ? iSQLiteDatabase.inTransaction() : false;
    }
}
