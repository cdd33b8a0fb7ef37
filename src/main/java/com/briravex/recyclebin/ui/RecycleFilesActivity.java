/*
 * An invisible activity that receives files through send, send-multiple or view intents and moves
 * them to the recycle bin. The intent's URIs become Files; if none resolve, or the app signature
 * check fails, it shows an error toast and closes. Otherwise a RecycleFiles task runs with this
 * activity as its listener. Both of the task's end callbacks hide the progress dialog, show a
 * toast, broadcast ACTION_RECYCLE_FILES_ENDED, clear the task field and finish. Destroying the
 * activity while the task runs cancels it.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.tasks.RecycleFiles;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.UriUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecycleFilesActivity extends Activity implements RecycleFiles.OnRecycleFilesEndedListener {

    private RecycleFiles iRecycleFilesTask = null;
    /**
     * The action is built from the RecycleFiles class name; receivers must match it through this
     * constant.
     */
    public static final String ACTION_RECYCLE_FILES_ENDED = RecycleFiles.class.getName() + ".RECYCLE_FILES_ENDED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent);
        List<File> files = getParameters();
        // Null means an unsupported action, no URI, or no URI that resolved to a file.
        if (files == null) {
            LogUtilities.show(this, "Parameters error");
            Toast.makeText(this, R.string.move_files_to_recycle_bin_error, Toast.LENGTH_LONG).show();
            finish();
        } else if (!Main.testSignatures(this)) {
            LogUtilities.show(this, "Application signature error");
            Toast.makeText(this, R.string.invalid_app_signature, Toast.LENGTH_LONG).show();
            finish();
        } else {
            LogUtilities.show(this, "Recycle files activity started");
            for (File file : files) LogUtilities.show(this, "Recycleable file: " + file.getPath());
            moveFileToRecycleBin(files);
        }
    }

    @Override
    protected void onDestroy() {
        // The callbacks set the field to null, so only a task that is still running is cancelled
        // here.
        if (iRecycleFilesTask != null) iRecycleFilesTask.cancel(true);
        super.onDestroy();
        LogUtilities.show(this, "Class destroyed");
    }

    /**
     * Returns null rather than an empty list when nothing resolves, and each action reads its URIs
     * from a different place: EXTRA_STREAM for send and send-multiple, the data URI for view.
     */
    private List<File> getParameters() {
        List<File> result = null;
        File file = null;
        String action = getIntent().getAction();

        LogUtilities.show(RecycleFilesActivity.this, "Received event " + action);
        if (android.content.Intent.ACTION_SEND.equals(action)) {
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                if ((file = UriUtilities.getFile(this, uri)) != null) {
                    result = new ArrayList<File>();
                    result.add(file);
                }
            }
        } else if (android.content.Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            List<Uri> uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                for (Uri uri : uris) {
                    if ((file = UriUtilities.getFile(this, uri)) != null) {
                        // The list is created only once a URI resolves, so when none do the result
                        // stays null.
                        if (result == null) result = new ArrayList<File>();
                        // Skip files already in the list
                        boolean found = false;
                        if (!result.isEmpty()) {
                            for (File searchedFile : result) {
                                // Duplicates are found by absolute path: two URIs that both
                                // resolve to the same absolute path leave a single entry.
                                if (searchedFile.getAbsolutePath().equals(file.getAbsolutePath())) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) result.add(file);
                    }
                }
            }
        } else if (android.content.Intent.ACTION_VIEW.equals(action)) {
            Uri uri = getIntent().getData();
            if (uri != null) {
                if ((file = UriUtilities.getFile(this, uri)) != null) {
                    result = new ArrayList<File>();
                    result.add(file);
                }
            }
        }
        return result;
    }

    private void moveFileToRecycleBin(List<File> files) {
        try {
            // This checks that AsyncTask can be loaded; if it cannot, the move is reported as
            // failed through the usual end callback, so the user still gets a toast and the
            // activity closes.
            Class.forName("android.os.AsyncTask");
            // The task is stored before it runs so that onDestroy can cancel it.
            try { AsyncTaskUtilities.execute(iRecycleFilesTask = new RecycleFiles(this, files, this)); } catch (Exception e) { LogUtilities.show(this, e); }
        } catch (Exception e) {
            LogUtilities.show(this, e);
            onRecycleFilesEnded(false);
        }
    }

    @Override
    public void onRecycleFilesEnded(boolean correct) {
        ProgressDialogViewer.hide(this);
        Toast.makeText(
                this, ((correct)?getString(R.string.move_files_to_recycle_bin_correct):getString(R.string.move_files_to_recycle_bin_error)),
                Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent(ACTION_RECYCLE_FILES_ENDED));
        iRecycleFilesTask = null;
        // The media rescan follows a completed move, successful or not, when the preference allows
        // it; a cancelled move never triggers it.
        if (ApplicationPreferences.getBoolean(RecycleFilesActivity.this, ApplicationPreferences.SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_ENDS_KEY, ApplicationPreferences.SCAN_FOR_MEDIA_FILES_AFTER_REMOVE_RESTORE_DEFAULT))
            startMediaScan(RecycleFilesActivity.this);
        finish();
    }

    @Override
    public void onRecycleFilesCancelled() {
        ProgressDialogViewer.hide(this);
        Toast.makeText(this, getString(R.string.move_files_to_recycle_bin_cancelled), Toast.LENGTH_SHORT).show();
        sendBroadcast(new Intent(ACTION_RECYCLE_FILES_ENDED));
        iRecycleFilesTask = null;
        finish();
    }

    /**
     * Static so that other screens can start the same rescan with any context.
     */
    public static void startMediaScan(Context context) {
        try {
            Toast.makeText(context, R.string.media_scan_started, Toast.LENGTH_LONG).show();
            // The media scanner is asked to rescan the external storage root (the mount broadcast
            // is the system's own); any error is only logged.
            MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
        } catch (Exception e) {
            LogUtilities.show(RecycleFilesActivity.class, e);
        }
    }

}
