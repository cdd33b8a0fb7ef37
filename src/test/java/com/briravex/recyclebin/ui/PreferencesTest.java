/*
 * Drives PreferencesActivity through its preference list the way a user would. list, preference
 * and click find rows in the fragment's ListView and tap them by adapter position. row binds a
 * monitored folder's view so that its own click and long-click listeners can be used. pick answers
 * a started folder picker with a result between pause and resume, as the system does. The tests
 * check that every listed preference is enabled and acts, that the two number settings store
 * signed values, and that folders nested in or equal to watched ones are dropped, also across a
 * recreation of the screen.
 */
package com.briravex.recyclebin.ui;

import static com.briravex.recyclebin.TestSupport.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.TestSupport;
import com.briravex.recyclebin.WatchService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	static ListView list(Activity activity) {
		// The fragment is found by android.R.id.list, and then its view's ListView under the same
		// id.
		return (ListView) activity.getFragmentManager().findFragmentById(android.R.id.list).getView().findViewById(android.R.id.list);
	}

	/**
	 * Searches the adapter items by key and returns null when none match; folders relies on that
	 * null to stop.
	 */
	static Preference preference(Activity activity, String key) {
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if ((item instanceof Preference) && key.equals(((Preference) item).getKey())) return (Preference) item;
		}
		return null;
	}

	/** A tap on the preference's row, as the preference list dispatches it. */
	static void click(Activity activity, String key) {
		ListView list = list(activity);
		int position = 0;
		while (list.getAdapter().getItem(position) != preference(activity, key)) position++;
		list.performItemClick(null, position, position);
		TestSupport.settle();
	}

	/** The bound row of a monitored folder, whose own listeners edit (tap) and remove (long press). */
	static View row(Activity activity, int index) {
		ListView list = list(activity);
		// Settles first, so the list reflects a folder that was just added.
		TestSupport.settle();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference(activity, "monitorized-folder-" + index)) return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no folder row " + index);
	}

	static List<String> folders(Activity activity) {
		List<String> result = new ArrayList<String>();
		// Keys run monitorized-folder-0, -1, and so on, and the first missing index ends the list,
		// so titles come back in key order.
		for (int i = 0; preference(activity, "monitorized-folder-" + i) != null; i++) result.add(preference(activity, "monitorized-folder-" + i).getTitle().toString());
		return result;
	}

	static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
	}

	/** The picker is started for a result, the screen pauses, the folder comes back and it resumes. */
	static void pick(ActivityController<PreferencesActivity> controller, File folder) {
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Only a FolderSelectionActivity start is answered.
		assertEquals(FolderSelectionActivity.class.getName(), started.intent.getComponent().getClassName());
		controller.pause();
		// The result arrives while paused, as when a picker finishes; resume and settle let the
		// screen apply it.
		shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("selected-folder", folder.getPath()));
		controller.resume();
		TestSupport.settle();
	}

	@Test
	public void preferencesShowAndAct() throws Exception {
		File root = TestSupport.mountStorage();
		new File(root, "DCIM").mkdirs();
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity activity = controller.get();
		TestSupport.settle();
		for (String key : new String[] { "automatically_handle_know_file_types", "add_monitorized_folder", "automatically_handle_image_file_types", "automatically_handle_video_file_types",
				"automatically_handle_audio_file_types", "automatically_handle_DOCUMENT_file_types", "automatically_handle_compressed_file_types", "automatically_handle_application_file_types",
				"watch_hidden_folders_and_files", "watch_media_files_in_nomedia_folders", "dont_recycle_large_files", "automatically_delete_recycled_files", "scan_for_media_files",
				"free_software_licenses", "user_data_policy", "more_apps_button", "app_version" })
			assertTrue(key, preference(activity, key).isEnabled());
		// app_version shows the version name as its summary.
		assertEquals("1.0", preference(activity, "app_version").getSummary());
		// A toggle stores its key
		click(activity, "watch_hidden_folders_and_files");
		assertTrue(ApplicationPreferences.getBoolean(activity, "watch_hidden_folders_and_files", false));

		// Automatic handling: the warning first; don't-show-again then lets it through at once
		click(activity, "automatically_handle_know_file_types");
		// The first tap leaves the box unchecked and opens the warning instead.
		assertFalse(((CheckBoxPreference) preference(activity, "automatically_handle_know_file_types")).isChecked());
		AlertDialog warning = latestDialog();
		((CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
		press(warning);
		// Ticking don't-show-again and confirming stores true.
		assertTrue(ApplicationPreferences.getBoolean(activity, "automatically_handle_know_file_types", false));
		click(activity, "automatically_handle_know_file_types");
		click(activity, "automatically_handle_know_file_types");
		assertTrue(((CheckBoxPreference) preference(activity, "automatically_handle_know_file_types")).isChecked());
		// Two more taps uncheck and recheck with no new dialog: the latest is still the same
		// warning.
		assertTrue(warning == latestDialog());

		// A folder added through the picker's own result, edited by a tap, removed by a long press
		click(activity, "add_monitorized_folder");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		controller.pause();
		// The picker really runs here: it taps its first row, saves, and its own result code and
		// intent are passed back unchanged.
		FolderSelectionActivity picker = Robolectric.buildActivity(FolderSelectionActivity.class, started.intent).setup().get();
		TestSupport.settle();
		((ListView) picker.findViewById(R.id.files)).performItemClick(null, 0, 0);
		TestSupport.settle();
		shadowOf(picker).clickMenuItem(R.id.save);
		shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		controller.resume();
		TestSupport.settle();
		// The picker returned DCIM, the only folder under the root.
		assertEquals(Arrays.asList(new File(root, "DCIM").getPath()), folders(activity));
		// A tap on row 0 edits it: Music replaces DCIM in place, with nothing checked on disk.
		row(activity, 0).performClick();
		pick(controller, new File(root, "Music"));
		assertEquals(Arrays.asList(new File(root, "Music").getPath()), folders(activity));
		click(activity, "add_monitorized_folder");
		pick(controller, new File(root, "Movies"));
		// A long press asks for confirmation and then removes row 0, leaving Movies.
		row(activity, 0).performLongClick();
		press(latestDialog());
		assertEquals(Arrays.asList(new File(root, "Movies").getPath()), folders(activity));

		// Viewers and the more-apps intent
		click(activity, "free_software_licenses");
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) latestDialog().findViewById(R.id.web_view)).getLastLoadedUrl());
		AlertDialog licences = latestDialog();
		click(activity, "user_data_policy");
		// The policy opens a different dialog from the licences one.
		assertNotSame(licences, latestDialog());
		assertTrue(shadowOf((WebView) latestDialog().findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://"));
		click(activity, "more_apps_button");
		// The more-apps intent is started through the application, so it is read from the
		// application's shadow.
		Intent more = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertTrue(more.getDataString().startsWith("https://play.google.com/"));

		// Leaving saves the folders and reloads the watch
		controller.pause();
		// Pausing saves the one remaining folder path and starts WatchService so that the watch
		// reloads.
		assertEquals(new File(root, "Movies").getPath(), ApplicationPreferences.getString(activity, "automatically-handled-folders", null));
		assertEquals(WatchService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void numberSettingsStoreTheirSignedValues() throws Exception {
		TestSupport.mountStorage();
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestSupport.settle();
		// Days: 30 and on by default; the "never" box stores the amount negated
		click(activity, "automatically_delete_recycled_files");
		RangedIntegerSelectionDialog dialog = (RangedIntegerSelectionDialog) latestDialog();
		assertFalse(dialog.isChecked());
		assertEquals(30, dialog.getProgress());
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(true);
		press(dialog);
		// Ticking never stores -30, the 30 days negated, so the amount comes back when unticked.
		assertEquals(-30, ApplicationPreferences.getInteger(activity, "automatically_delete_recycled_files", 0));
		assertEquals(activity.getString(R.string.automatically_delete_recycled_files_off), preference(activity, "automatically_delete_recycled_files").getSummary());
		click(activity, "automatically_delete_recycled_files");
		dialog = (RangedIntegerSelectionDialog) latestDialog();
		assertTrue(dialog.isChecked());
		assertEquals(30, dialog.getProgress());
		// Reopening reads -30 as ticked, with 30 shown and the bar disabled.
		assertFalse(dialog.findViewById(R.id.seekbar).isEnabled());

		// Size: -100 (off, 100 MB kept for later) by default; unchecked 64 is stored positive
		click(activity, "dont_recycle_large_files");
		dialog = (RangedIntegerSelectionDialog) latestDialog();
		assertTrue(dialog.isChecked());
		assertEquals(100, dialog.getProgress());
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(false);
		((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(63);
		press(dialog);
		assertEquals(64, ApplicationPreferences.getInteger(activity, "dont_recycle_large_files", 0));
		// The summary then shows the stored 64.
		assertEquals(activity.getString(R.string.dont_recycle_large_files_on, 64), preference(activity, "dont_recycle_large_files").getSummary());
	}

	@Test
	public void redundantFoldersAreDropped() throws Exception {
		File root = TestSupport.mountStorage();
		ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
		PreferencesActivity activity = controller.get();
		TestSupport.settle();
		// Three unrelated folders; DCIMx shares its first letters with DCIM.
		for (String folder : new String[] { "DCIM/Camera", "Music", "DCIMx" }) {
			click(activity, "add_monitorized_folder");
			pick(controller, new File(root, folder));
		}
		assertEquals(3, folders(activity).size());
		// Reset so that the toast checked next comes from this addition.
		ShadowToast.reset();
		// A parent drops its sub-folder; a name that merely starts alike stays
		click(activity, "add_monitorized_folder");
		pick(controller, new File(root, "DCIM"));
		// DCIM/Camera is dropped because DCIM contains it, and DCIM is appended last.
		assertEquals(Arrays.asList(new File(root, "Music").getPath(), new File(root, "DCIMx").getPath(), new File(root, "DCIM").getPath()), folders(activity));
		assertEquals(activity.getString(R.string.redundant_pathnames_has_been_removed), ShadowToast.getTextOfLatestToast());
		// A sub-folder of a watched folder is not kept
		click(activity, "add_monitorized_folder");
		pick(controller, new File(root, "Music/Rock"));
		// Music/Rock lies inside Music, so the count stays at 3.
		assertEquals(3, folders(activity).size());
		// Editing a folder into one already watched just removes it
		row(activity, 0).performClick();
		pick(controller, new File(root, "DCIM"));
		// Row 0 (Music) edited into DCIM, which is already present, is removed rather than
		// duplicated.
		assertEquals(Arrays.asList(new File(root, "DCIMx").getPath(), new File(root, "DCIM").getPath()), folders(activity));
		// Recreated (turned, say) while the picker adds a folder, the screen keeps its list and adds the pick
		click(activity, "add_monitorized_folder");
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// recreate replaces the activity, and the result goes to the new one.
		controller.recreate();
		shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("selected-folder", new File(root, "Music").getPath()));
		TestSupport.settle();
		// The new screen still has both folders and appends Music.
		assertEquals(Arrays.asList(new File(root, "DCIMx").getPath(), new File(root, "DCIM").getPath(), new File(root, "Music").getPath()), folders(controller.get()));
	}
}
