/*
 * Lets the user browse directories below a set of root folders given in the intent and return one
 * of them as the result. Each navigation goes through showFolderContents, which cancels any
 * running listing, records the folder in the iVisitedFolders history and starts a
 * ShowFolderContentsTask. That task sets iCurrentFolder, builds row maps off the UI thread, then
 * swaps them into the list shared with the SimpleAdapter. The empty path stands for the list of
 * roots when there are several. Back and the up row walk the history, and only the save item
 * returns RESULT_OK with the current folder.
 */
package com.briravex.recyclebin.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.EditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.recyclebin.R;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StatusBarUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Keys of each row map: caption, full path and icon resource; the adapter binds caption and
	 * icon, while clicks read the path and the icon.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_PATHNAME = "pathname";
	private static final String ITEM_IMAGE = "image";
	/**
	 * Intent extra names: the optional starting folder, the list of root folders, and the chosen
	 * folder in the result.
	 */
	public static final String START_PATH = "start-folder";
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String SELECTED_PATH = "selected-folder";
	
	private String iInitialFolder;
	private String iCurrentFolder;
	/**
	 * Backing list of the SimpleAdapter; it is cleared and refilled in place, never replaced,
	 * because the adapter holds this same reference.
	 */
	private List<HashMap<String, Object>> iCurrentFolderEntries= new ArrayList<HashMap<String, Object>>();
	/**
	 * Navigation history whose last entry is the folder being shown; consecutive duplicates are
	 * not added.
	 */
	private List<String> iVisitedFolders = new ArrayList<String>();
	private ListView iListView;
	private SimpleAdapter iAdapter;
	private List<String> iRootFolders;
	private View iFolderInfoLayout;
	private TextView iFolderNameText;
	private ShowFolderContentsTask iShowFolderContentsTask = null;
	/**
	 * The progress dialog is shown only for the first listing; later navigations load without it.
	 */
	private boolean iIsFirstLoad = true;
	
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.files_list);
		
		iFolderInfoLayout = findViewById(R.id.folder_info_layout);
		iFolderNameText = findViewById(R.id.folder_name);
		
        iAdapter = new SimpleAdapter(this, iCurrentFolderEntries,
        								R.layout.file_row,
        								new String[] { ITEM_KEY, ITEM_IMAGE },
        								new int[] { R.id.name, R.id.icon });

		iListView = findViewById(R.id.files);
		iListView.setAdapter(iAdapter);
		iListView.setOnItemClickListener(this);
		
		// A start path that begins with no root becomes the empty path. Example: with roots /a and
		// /b, start /b/c is kept, while /x becomes empty and shows the roots list.
		iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS);
		iCurrentFolder = (getIntent().hasExtra(START_PATH))?getIntent().getStringExtra(START_PATH):"";
		boolean inside_main_roots = false;
		for (String root_folder : iRootFolders) if (iCurrentFolder.startsWith(root_folder)) { inside_main_roots = true; break; }
		if (! inside_main_roots) iCurrentFolder = "";
		// Remembered so back can finish once it returns to where browsing began.
		iInitialFolder = iCurrentFolder;

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.green));

        // Canceled is the default result; only saveFolder replaces it.
        setResult(Activity.RESULT_CANCELED);

		LogUtilities.show(this, "Class created");

		showFolderContents(iCurrentFolder);

        AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}

	protected void onDestroy() {
		// Cancelling makes onPostExecute skip its work, so no rows are applied to a destroyed
		// activity.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
		ProgressDialogViewer.hide(this);
		AdsUtilities.destroyAds(this);
		super.onDestroy();
		LogUtilities.show(this, "Class destroyed");
	}

    @Override
    protected void onResume() {
        super.onResume();
        AdsUtilities.resumeAds(this);
    }

    @Override
    protected void onPause() {
        AdsUtilities.pauseAds(this);
        super.onPause();
    }

	@Override
	public void onBackPressed() {
        // Pops the current folder and shows the previous one. When the history empties, it
        // finishes with one root or at the initial folder, otherwise it shows the roots. Example:
        // roots /a and /b, start empty, history ["", "/a"]; back shows "", and a second back
        // empties the history and finishes.
        if (iVisitedFolders.isEmpty()) finish();
        else {
	        iVisitedFolders.remove(iVisitedFolders.size()-1);
	        if (iVisitedFolders.isEmpty()) {
	            if ((iRootFolders.size() == 1) || iCurrentFolder.equals(iInitialFolder)) finish();
	        	else showFolderContents("");
	        } else showFolderContents(iVisitedFolders.get(iVisitedFolders.size()-1));
        }
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.folder_selection_menu, menu);
        // Mkdir and save are hidden on the roots list, where the empty path is no real folder.
        boolean folder_selected = (! iCurrentFolder.equals(""));
        menu.findItem(R.id.mkdir).setVisible(folder_selected);
        menu.findItem(R.id.save).setVisible(folder_selected);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
        case R.id.save: saveFolder(); break;
        case R.id.mkdir: createFolder(); break;
        // Any other item, including the home-up arrow enabled in onCreate, closes with the
        // canceled result.
        default: finish();
      }
      return true;
    }

    private void saveFolder() {
        setResult(Activity.RESULT_OK, new Intent().putExtra(SELECTED_PATH, iCurrentFolder));
        finish();
    }

    private void createFolder() {
        EditTextDialog dialog = new EditTextDialog(FolderSelectionActivity.this, getString(R.string.create_folder_text), false);
        dialog.setTitle(R.string.create_folder_title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is appended to the current folder after a slash; mkdirs also
                // creates missing parents and returns false when the folder already exists.
                boolean result = InternalCommands.createFolder(String.format("%s/%s", iCurrentFolder, ((EditTextDialog) dialog).getText()));
                Toast.makeText(getBaseContext(), (result)?R.string.folder_creation_ok:R.string.folder_creation_error, Toast.LENGTH_LONG).show();
                // The folder is reloaded only on success, so the new child appears in the list.
                if (result) showFolderContents(iCurrentFolder);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener)null);
        dialog.show();
    }

	private class ShowFolderContentsTask extends AsyncTask<Void, Void, Void> {
		private boolean iHideFolderUpEntry = false;
		private List<HashMap<String, Object>> iEntries = null;
		private int iError = 0;

		ShowFolderContentsTask(String folder) {
			// Runs on the UI thread, so iCurrentFolder is updated before the background work
			// starts.
			iCurrentFolder = folder;
		}

		private HashMap<String, Object> createListViewItem(String caption, String file, int image) {
			HashMap<String, Object> result = new HashMap<String, Object>();
	        result.put(ITEM_KEY, caption);
	        result.put(ITEM_PATHNAME, file);
	        result.put(ITEM_IMAGE, image);
	        return result;
		}

		protected Void doInBackground(Void... params) {
			// Several roots and an empty path: one row per root, captioned with its last path
			// element.
			if (iCurrentFolder.equals("") && (iRootFolders.size() > 1)) {
				iEntries = new ArrayList<HashMap<String, Object>>();
				for (String root_folder : iRootFolders)
		        	iEntries.add(createListViewItem(new File(root_folder).getName(), root_folder, R.drawable.file_type_is_sdcard));
			} else {
				// With an empty path and a single root, that root is used.
				if (iCurrentFolder.equals("")) iCurrentFolder = iRootFolders.get(0);
				File current_folder_object = new File(iCurrentFolder);
				List<String> names;
				if (! current_folder_object.exists()) {
					iError = R.string.folder_dont_exists;
					names = null;
				} else {
					names = InternalCommands.getChildFolders(iCurrentFolder);
					// An empty or null listing counts as an error only when the folder cannot be
					// read; a readable empty folder just shows no child rows.
					if ((names == null) || names.isEmpty()) {
						if (! current_folder_object.canRead()) iError = R.string.folder_cannot_be_readed;
					}
				}
				iEntries = new ArrayList<HashMap<String, Object>>();
			    // The up row is hidden only at a single root. With several roots, a root's parent
			    // resolves through onItemClick to the roots list.
			    if ((iRootFolders.size() == 1) && (iCurrentFolder.equals(iRootFolders.get(0)))) {
					iHideFolderUpEntry = true;
				}
			    if (! iHideFolderUpEntry) iEntries.add(createListViewItem(getString(R.string.folder_up), InternalCommands.getParentFolder(iCurrentFolder), R.drawable.file_type_is_folder_up));
			    if ((names != null) && (! names.isEmpty())) {
					// Sorted case-insensitively, so "b" and "B" sort together before "c".
					Collections.sort(names, new FileNamesComparator());
					for (String name : names)
						iEntries.add(createListViewItem(name, String.format("%s/%s", iCurrentFolder, name), R.drawable.file_type_is_folder));
			    }
			}
			return null;
		}

		private class FileNamesComparator implements Comparator<String> {
			@Override
			public int compare(String object1, String object2) { return object1.compareToIgnoreCase(object2); }
		}

		/**
		 * Skipped after cancel, so a superseded listing never overwrites newer rows;
		 * invalidateOptionsMenu makes mkdir and save follow the new iCurrentFolder.
		 */
		protected void onPostExecute(Void item) {
			if (! isCancelled()) {
				ProgressDialogViewer.hide(getActivity());
				if (iError != 0) Toast.makeText(getBaseContext(), iError, Toast.LENGTH_LONG).show();
		        iCurrentFolderEntries.clear();
				for (HashMap<String, Object> entry : iEntries) iCurrentFolderEntries.add(entry);
				iFolderInfoLayout.setVisibility(iCurrentFolder.equals("")?View.GONE:View.VISIBLE);
				iFolderNameText.setText(iCurrentFolder);
		        iAdapter.notifyDataSetChanged();
		        invalidateOptionsMenu();
			}
		}
		
		/**
		 * The dialog is hidden here too, since onPostExecute does not run after cancel.
		 */
		protected void onCancelled() {
			ProgressDialogViewer.hide(getActivity());
			super.onCancelled();
		}
	}

	private Activity getActivity() { return this; }

	private static class InternalCommands {
		/**
		 * Example: /a/b/c gives /a/b, while /a and a path with no slash both give the empty path.
		 */
		public static String getParentFolder(String folder) {
			int p = folder.lastIndexOf("/");
			if (p <= 0) return "";
			return folder.substring(0, p);
		}

		/**
		 * Returns null when the path is not a directory or listing fails, and hidden entries are
		 * always skipped. Only onlyFolders picks the filter: true keeps directories, false keeps
		 * everything else.
		 */
		private static List<String> getChilds(String folder, boolean onlyFolders, boolean onlyFiles) {
			LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", folder + "/"));
			File folder_file = new File(folder);
			if (! folder_file.isDirectory()) return null;
			File[] files = folder_file.listFiles();
			if (files == null) return null;
			List<String> result = new ArrayList<String>();
			for(File file : files) {
				boolean add_this_file;
				if (onlyFolders) add_this_file = (file.isDirectory() && (! file.isHidden()));
				else add_this_file = ((! file.isDirectory()) && (! file.isHidden()));
				if (add_this_file) result.add(file.getName());
			}
			return result;
		}

		public static List<String> getChildFolders(String folder) { return getChilds(folder, true, false); }
		public static List<String> getChildFiles(String folder) { return getChilds(folder, false, true); }

	    public static boolean createFolder(String pathname) { return (new File(pathname)).mkdirs(); }
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogUtilities.show(this, String.format("List item clicked at position %d", position));
		// For an up row, a parent outside every root finishes with one root, or becomes the empty
		// path that shows the roots list.
		String file = (String) iCurrentFolderEntries.get(position).get(ITEM_PATHNAME);
		if (((Integer) iCurrentFolderEntries.get(position).get(ITEM_IMAGE)) == R.drawable.file_type_is_folder_up) {
	        boolean inside_main_roots = false;
	        for (String root_folder : iRootFolders) if (file.startsWith(root_folder)) { inside_main_roots = true; break; }
			if (! inside_main_roots) {
				if (iRootFolders.size() == 1) { finish(); return; }
				file = "";
			}
	        // If the target equals the entry before the current one, the current entry is dropped
	        // so going up unwinds the history. Example: history [/a, /a/x], going up to /a leaves
	        // [/a], and showFolderContents does not add /a again.
	        if ((iVisitedFolders.size() >= 2) && iVisitedFolders.get(iVisitedFolders.size()-2).equals(file)) iVisitedFolders.remove(iVisitedFolders.size()-1);
		}
		showFolderContents(file);
	}

	private void showFolderContents(String file) {
		// Only the newest task's result may reach the list, so any running task is cancelled
		// first.
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
        // With one root, the empty path means that root; the history keeps it as itself, so the up
        // row can find it there.
        if (file.equals("") && (iRootFolders.size() == 1)) file = iRootFolders.get(0);
        // Skipping a repeat of the last entry keeps reloads, such as after mkdir or back, from
        // growing the history.
        if (iVisitedFolders.isEmpty() || (! iVisitedFolders.get(iVisitedFolders.size()-1).equals(file))) iVisitedFolders.add(file);
		if (iIsFirstLoad) {
			iIsFirstLoad = false;
			ProgressDialogViewer.show(this);
		}
		// The task's constructor sets iCurrentFolder at once, on this thread, before the
		// background work starts.
		AsyncTaskUtilities.execute(iShowFolderContentsTask = new ShowFolderContentsTask(file));
	}
}
