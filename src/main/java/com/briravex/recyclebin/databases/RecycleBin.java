/*
 * Finds the storage volumes that can hold a recycle bin and maps a file to its volume and to the
 * ".recycle" folder on that volume. getAvailableRecycleBins builds the volume list from the
 * primary external storage plus matching entries under /mnt and /storage. It can optionally keep
 * only the entries that a non-root shell reports as directories. Each lookup from a file re-scans
 * the volumes, canonicalizes the file and matches its path against each volume in list order.
 */
package com.briravex.recyclebin.databases;

import android.content.Context;
import android.os.Environment;

import com.briravex.utilities.FileUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.ShellFile;
import com.briravex.utilities.ShellProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleBin {
    private static final String STORAGE_FOLDER = "/storage";

    /**
     * Parent folders whose direct children are scanned as candidate volumes, in this order.
     */
    private static final String[] MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS = new String[] { "/mnt", STORAGE_FOLDER };
    /**
     * A lowercased child name that starts with any of these counts as a volume; "extSdCard1"
     * matches through "extsdcard".
     */
    private static final String[] VALID_SDCARD_PREFIXES = new String[] { "sdcard", "extsdcard", "external_sd", "m_external_sd" };
    private static final String RECYCLE_BIN_LOCAL_ROOT_FOLDER = ".recycle";

    /**
     * Linear search by exact path string, so callers must pass canonical files for the same volume
     * to match; a null list gives -1.
     */
    private static int indexOf(List<File> files, File target) {
        if (files != null) {
            for (int i = 0; i < files.size(); i++) {
                if (files.get(i).getPath().equals(target.getPath())) return i;
            }
        }
        return -1;
    }

    /**
     * Keeps only volumes the shell reports as directories, editing and returning the same list. If
     * the shell can't connect, the list comes back unfiltered; an exception stops filtering
     * partway and keeps whatever remains.
     */
    private static List<File> removeNotShellAvailablePathnames(Context context, List<File> paths) {
        ShellProcess shell_process = new ShellProcess(context, ShellProcess.RootMode.ROOT_NOT_NEEDED);
        if (shell_process.connect()) {
            try {
                ShellProcess.ShellProcessExecutor executor = shell_process.getShellProcessExecutor();
                // Walks backward so removing index i does not shift the entries still to be
                // checked.
                for (int i = (paths.size() - 1); i >= 0; i--) {
                    ShellFile pathname = new ShellFile(paths.get(i).getPath());
                    if (! pathname.isDirectory(executor)) paths.remove(i);
                }
            } catch (Exception e) {
                LogUtilities.show(RecycleBin.class, e);
            } finally {
                shell_process.disconnect();
            }
        }
        return paths;
    }

    /**
     * Returns the primary external storage folder in canonical form. Returns null when it is
     * missing or, if writability is required, when its state is not MEDIA_MOUNTED.
     */
    private static File getExternalStorageDirectory(boolean must_be_writable) throws Exception {
        File result = Environment.getExternalStorageDirectory();
        if (result != null) {
            if ((! must_be_writable) || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) result = result.getCanonicalFile();
            else result = null;
        }
        return result;
    }

    /**
     * Returns distinct canonical volume roots with the primary external storage first, or null
     * when none is found; the shell check runs only on a non-empty list.
     */
    public static List<File> getAvailableRecycleBins(Context context, boolean must_be_writable, boolean must_be_available_for_shell) throws Exception {
        List<File> retval = new ArrayList<File>();

        File external_storage_directory = getExternalStorageDirectory(must_be_writable);
        if (external_storage_directory != null) retval.add(external_storage_directory);

        for (String mountpoint : MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS) {
            File root = new File(mountpoint);
            if (root.exists()) {
                File[] files = root.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory() && ((! must_be_writable) || file.canWrite())) {
                            String name = file.getName().toLowerCase();
                            boolean is_valid = false;
                            for (String prefix : VALID_SDCARD_PREFIXES) {
                                if (name.startsWith(prefix)) {
                                    is_valid = true;
                                    break;
                                }
                            }
                            // Volumes named by filesystem UUID (e.g. "1a2b-3c4d") under /storage
                            if ((mountpoint.equals(STORAGE_FOLDER)) && (name.matches("^[0-9a-f]{4}-[0-9a-f]{4}$"))) {
                                is_valid = true;
                            }
                            if (is_valid) {
                                // Canonicalizing resolves symbolic links, so two entries naming
                                // the same folder, or an entry equal to the external storage root,
                                // are added only once.
                                File canonical_file = file.getCanonicalFile();
                                if (indexOf(retval, canonical_file) == -1) {
                                    LogUtilities.show(RecycleBin.class, String.format("Detected recycle bin container '%s' points to '%s'", file.getPath(), canonical_file.getPath()));
                                    retval.add(canonical_file);
                                }
                            }
                        }
                    }
                }
            }
        }
        // An empty list becomes null, so callers must test for null rather than for emptiness.
        if (retval.isEmpty()) {
            LogUtilities.show(RecycleBin.class, "No defined mountpoints");
            retval = null;
        } else {
            LogUtilities.show(RecycleBin.class, String.format("Returning %d recycle bin mountpoints", retval.size()));
            if (must_be_available_for_shell) retval = removeNotShellAvailablePathnames(context, retval);
        }
        return retval;
    }

    /**
     * Logs any exception and returns null instead, so null means either that no volume was found
     * or that the scan failed.
     */
    public static List<File> getAvailableRecycleBinsSafe(Context context, boolean must_be_writable, boolean must_be_available_for_shell) {
        try {
            return getAvailableRecycleBins(context, must_be_writable, must_be_available_for_shell);
        } catch (Exception e) {
            LogUtilities.show(RecycleBin.class, e);
            return null;
        }
    }

    /**
     * Builds the path by string formatting, e.g. "/storage/sdcard0" gives
     * "/storage/sdcard0/.recycle"; the folder is neither created nor checked.
     */
    public static String getRecycleBinRoot(File pathname) {
        return String.format("%s/%s", pathname.getPath(), RECYCLE_BIN_LOCAL_ROOT_FOLDER);
    }

    /**
     * Returns the volume holding the file, or null when there are no volumes or none holds it;
     * exceptions from the scan or from canonicalization propagate.
     */
    private static File getRecycleBinMountpointFromFile(Context context, File file) throws Exception {
        File retval = null;

        List<File> recycle_bins = getAvailableRecycleBins(context, false, false);
        if (recycle_bins != null) {
            File canonical_file = file.getCanonicalFile();
            for(File recycle_bin : recycle_bins) {
                // The first root in list order that holds the canonical path wins; "/storage/sdcard1"
                // holds "/storage/sdcard1/a" but not "/storage/sdcard10/a".
                if (FileUtilities.isSuccessor(canonical_file.getPath(), recycle_bin.getPath())) {
                    retval = recycle_bin;
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * Inverse of getRecycleBinRoot: "/storage/sdcard0/.recycle" yields "/storage/sdcard0", and
     * null input gives null.
     */
    public static String getRecycleBinMountpointPathnameByRecycleBinRoot(File recycle_bin_root_canonical_file) {
        return recycle_bin_root_canonical_file != null ? recycle_bin_root_canonical_file.getParentFile().getPath() : null;
    }

    /**
     * Returns the volume's last path element, e.g. "sdcard0", or null when no volume holds the
     * file or the lookup fails.
     */
    public static String getRecycleBinName(Context context, File file) {
        try {
            File recycle_bin = getRecycleBinMountpointFromFile(context, file);
            return recycle_bin != null ? recycle_bin.getName() : null;
        } catch (Exception e) {
            LogUtilities.show(RecycleBin.class, e);
            return null;
        }
    }

    public static String getRecycleBinRootFromFile(Context context, File file) throws Exception {
        File recycle_bin = getRecycleBinMountpointFromFile(context, file);
        // Null when no volume holds the file or when the file already lies inside a recycle bin,
        // so items already in a bin get no target root.
        return ((recycle_bin == null) || inRecycleBin(context, file)) ? null : getRecycleBinRoot(recycle_bin);
    }

    /**
     * Scans the volumes without writability or shell checks; a null volume list gives false.
     */
    public static boolean inRecycleBin(Context context, File file) throws Exception {
        boolean retval = false;
        List<File> recycle_bins = getAvailableRecycleBins(context, false, false);
        if (recycle_bins != null) {
            File canonical_file = file.getCanonicalFile();
            for(File recycle_bin : recycle_bins) {
                // Uses a plain string prefix test against each volume's root path, so the root
                // folder itself also counts as inside.
                if (canonical_file.getPath().startsWith(getRecycleBinRoot(recycle_bin))) {
                    retval = true;
                    break;
                }
            }
        }
        return retval;
    }
}
