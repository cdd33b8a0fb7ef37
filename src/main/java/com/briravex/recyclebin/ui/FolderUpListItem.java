/*
 * Reuses FileListItem's row binding for a folder-up entry: fixed caption and icon, no size line,
 * no background icon load, no dropdown, and no checkbox since it is never selectable.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;

import com.briravex.recyclebin.R;
import com.briravex.recyclebin.databases.RecycledFile;
import com.briravex.utilities.EnhancedArrayAdapter;

public class FolderUpListItem extends FileListItem {
    public FolderUpListItem(Activity activity, EnhancedArrayAdapter adapter, RecycledFile recycled_file) { super(activity, adapter, recycled_file); }

    @Override
    protected String getFileName(RecycledFile file) { return getContext().getString(R.string.folder_up); }
    /**
     * Returning null means the background loader never starts, so the fixed resource icon stays.
     */
    protected Object getFileIconDrawable(RecycledFile file) { return null; }
    protected int getFileIconResource(RecycledFile file) { return R.drawable.file_type_is_folder_up; }
    @Override
    protected String getStringFileSize(RecycledFile file) { return null; }
    protected boolean isContextMenuAvailable() { return false; }
    public boolean isSelecteable() { return false; }
}
