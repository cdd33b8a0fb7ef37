/*
 * Negates the whole ascending result, so files come before folders and names run from Z to A.
 */
package com.briravex.recyclebin.comparators;

import com.briravex.recyclebin.ui.FileListItem;

public class CompareFileListItemsByNameDescending extends CompareFileListItemsByNameAscending {
    @Override
    public int compare(FileListItem lhs, FileListItem rhs) {
        return super.compare(lhs, rhs) * -1;
    }
}
