/*
 * Reverses the ascending deletion-time order, newest first, by negating the parent's -1, 0 or 1
 * result.
 */
package com.briravex.recyclebin.comparators;

import com.briravex.recyclebin.ui.FileListItem;

public class CompareFileListItemsByDeletionTimeDescending extends CompareFileListItemsByDeletionTimeAscending {
    @Override
    public int compare(FileListItem lhs, FileListItem rhs) {
        return super.compare(lhs, rhs) * -1;
    }
}
