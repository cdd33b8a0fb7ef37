package com.briravex.recyclebin.comparators;

import com.briravex.recyclebin.ui.FileListItem;

import java.io.File;
import java.util.Comparator;

public class CompareFileListItemsByNameAscending implements Comparator<FileListItem> {

    @Override
    public int compare(FileListItem lhs, FileListItem rhs) {
        File _lhs = lhs.getRecycledFile().getRecycledFile();
        File _rhs = rhs.getRecycledFile().getRecycledFile();
        // Directories come before files, and names within each group compare case-insensitively,
        // so "B" and "a" sort as "a", "B".
        if (_lhs.isDirectory()) {
            if (_rhs.isDirectory()) return _lhs.getName().compareToIgnoreCase(_rhs.getName());
            return -1;
        }
        return _rhs.isDirectory() ? 1 : _lhs.getName().compareToIgnoreCase(_rhs.getName());
    }
}
