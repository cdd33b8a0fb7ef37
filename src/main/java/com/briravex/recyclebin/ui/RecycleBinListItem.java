/*
 * One list row that stands for a whole recycle bin directory rather than one recycled file. The
 * superclass gets a null file, and the name, icon and size hooks ignore their recycled_file
 * argument and work from the bin's root directory instead. Whether the directory is empty is read
 * once and cached until isChanged clears the cache.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;

import com.briravex.recyclebin.R;
import com.briravex.recyclebin.databases.RecycleBin;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.EnhancedArrayAdapter;

import java.io.File;

public class RecycleBinListItem extends FileListItem {
    private File iRecycleBinRootFile;
    /**
     * iIsEmpty is valid only while iIsEmptyInitialized is true.
     */
    private boolean iIsEmptyInitialized, iIsEmpty;

    public RecycleBinListItem(Activity activity, EnhancedArrayAdapter list_adapter, File recycle_bin_root_file) {
        super(activity, list_adapter, null);
        iIsEmptyInitialized = false;
        iRecycleBinRootFile = recycle_bin_root_file;
    }

    @Override
    protected String getFileName(RecycledFile recycled_file) {
        String name = RecycleBin.getRecycleBinName(getContext(), iRecycleBinRootFile);
        // A bin that RecycleBin has no name for is shown by its directory path.
        return ((name == null)?iRecycleBinRootFile.getPath():name);
    }

    @Override
    protected int getFileIconResource(RecycledFile recycled_file) {
        // This call may list the directory when the cached emptiness has been cleared.
        return (isEmpty()?R.drawable.file_type_is_recycle_bin:R.drawable.file_type_is_recycle_bin_full);
    }

    @Override
    protected Object getFileIconDrawable(RecycledFile recycled_file) {
        return null;
    }

    @Override
    protected String getStringFileSize(RecycledFile recycled_file) {
        return null;
    }

    public File getFile() {
        return iRecycleBinRootFile;
    }

    @Override
    public void isChanged() {
        // The cache is cleared before super.isChanged runs, so any isEmpty call made from inside
        // it rereads the directory.
        iIsEmptyInitialized = false;
        super.isChanged();
    }

    public boolean isEmpty() {
        if (iIsEmptyInitialized==false) {
            iIsEmptyInitialized = true;
            String[] files = iRecycleBinRootFile.list();
            // File.list returns null when the path is not a readable directory, which counts as
            // empty; a directory with a single entry of any kind gets the full-bin icon.
            iIsEmpty = ((files==null) || (files.length==0));
        }
        return iIsEmpty;
    }

    @Override
    public boolean isSelecteable() {
        return false;
    }
}
