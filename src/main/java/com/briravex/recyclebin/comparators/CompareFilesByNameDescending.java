/*
 * Negates the ascending result: files precede directories and names descend, ignoring case.
 */
package com.briravex.recyclebin.comparators;

import java.io.File;

public class CompareFilesByNameDescending extends CompareFilesByNameAscending {
    @Override
    public int compare(File lhs, File rhs) {
        return super.compare(lhs, rhs) * -1;
    }
}
