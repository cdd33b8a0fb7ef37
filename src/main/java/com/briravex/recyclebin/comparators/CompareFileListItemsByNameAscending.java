/*
 * Orders list items with folders before files, then by original name ignoring case. Folder status
 * is read from the recycled copy on disk, so a recycled folder named "Zeta" sorts before a file
 * named "alpha".
 */
package com.briravex.recyclebin.comparators;

import com.briravex.recyclebin.ui.FileListItem;

import java.io.File;
import java.util.Comparator;

public class CompareFileListItemsByNameAscending implements Comparator<FileListItem> {

    @Override
    public int compare(FileListItem lhs, FileListItem rhs) {
        File _lhs = lhs.getRecycledFile().getRecycledFile();
        File _rhs = rhs.getRecycledFile().getRecycledFile();
        // The names shown are the original ones; the recycled names are row ids.
        String _lhsName = lhs.getRecycledFile().getOriginalFile().getName(), _rhsName = rhs.getRecycledFile().getOriginalFile().getName();
        if (_lhs.isDirectory()) {
            if (_rhs.isDirectory()) return _lhsName.compareToIgnoreCase(_rhsName);
            return -1;
        }
        return _rhs.isDirectory() ? 1 : _lhsName.compareToIgnoreCase(_rhsName);
    }
}
