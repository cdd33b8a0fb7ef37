/*
 * Orders list items by the recycled file's deletion time, oldest first, returning -1, 0 or 1 by
 * direct comparison so no long subtraction can overflow.
 */
package com.briravex.recyclebin.comparators;

import com.briravex.recyclebin.ui.FileListItem;

import java.util.Comparator;

public class CompareFileListItemsByDeletionTimeAscending implements Comparator<FileListItem> {

    @Override
    public int compare(FileListItem lhs, FileListItem rhs) {
        long _lhs = lhs.getRecycledFile().getDeletionTime();
        long _rhs = rhs.getRecycledFile().getDeletionTime();
        if(_lhs < _rhs) return -1;
        if(_lhs == _rhs) return 0;
        return 1;
    }
}
