/*
 * Orders files with directories first, then by name ignoring case, so two files "b" and "A" sort
 * as "A" then "b".
 */
package com.briravex.recyclebin.comparators;

import java.io.File;
import java.util.Comparator;

public class CompareFilesByNameAscending implements Comparator<File> {
    
    @Override
    public int compare(File lhs, File rhs) {
        if (lhs.isDirectory()) {
            if (rhs.isDirectory()) return lhs.getName().compareToIgnoreCase(rhs.getName());
            return -1;
        }
        return rhs.isDirectory() ? 1 : lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
