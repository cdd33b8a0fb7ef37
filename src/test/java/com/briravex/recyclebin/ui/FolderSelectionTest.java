/*
 * Drives FolderSelectionActivity through its list. It covers the roots given in the root-folders
 * extra, taps into folders and up, Back, creating a folder with the EditTextDialog from the mkdir
 * item, and returning the chosen folder as the selected-folder extra. rows reads each adapter
 * item's "key" entry. tap clicks a position and settles, so the new listing is in place before it
 * is read.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.briravex.dialogs.EditTextDialog;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FolderSelectionTest {
	private static List<Object> rows(ListView list) {
		List<Object> rows = new ArrayList<Object>();
		// Each item is a Map, and only its "key" value, the name shown, is compared.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("key"));
		return rows;
	}

	private static void tap(ListView list, int position) {
		// The view passed is null, so the activity acts on the position alone.
		list.performItemClick(null, position, position);
		TestSupport.settle();
	}

	@Test
	public void browsesCreatesAndReturnsTheSelectedFolder() throws Exception {
		File root = TestSupport.mountStorage();
		File a = new File(root, "A"), b = new File(root, "B");
		new File(a, "DCIM/Camera").mkdirs();
		// The hidden folder is never listed, as the DCIM-only listing below shows.
		new File(a, ".hidden").mkdirs();
		b.mkdirs();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolderSelectionActivity.class).putStringArrayListExtra("root-folders", new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath())));
		FolderSelectionActivity activity = Robolectric.buildActivity(FolderSelectionActivity.class, intent).setup().get();
		TestSupport.settle();
		ListView list = activity.findViewById(R.id.files);
		String up = activity.getString(R.string.folder_up);

		// The roots, where nothing can be saved
		assertEquals(Arrays.asList("A", "B"), rows(list));
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// save is hidden at the roots.
		assertFalse(menu.findItem(R.id.save).isVisible());
		tap(list, 0);
		assertEquals(Arrays.asList(up, "DCIM"), rows(list));
		tap(list, 1);
		assertEquals(Arrays.asList(up, "Camera"), rows(list));
		// folder_name shows the folder listed, A/DCIM after the second tap.
		assertEquals(new File(a, "DCIM").getPath(), ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
		// Up returns to the parent, and Back then goes on backwards to the roots
		tap(list, 0);
		assertEquals(Arrays.asList(up, "DCIM"), rows(list));
		activity.onBackPressed();
		TestSupport.settle();
		assertEquals(Arrays.asList("A", "B"), rows(list));
		// Back into A, where save and mkdir are both offered.
		tap(list, 0);

		// Create a folder: an empty name keeps OK disabled
		menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.save).isVisible() && menu.findItem(R.id.mkdir).isVisible());
		shadowOf(activity).clickMenuItem(R.id.mkdir);
		EditTextDialog dialog = (EditTextDialog) TestSupport.latestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText("");
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.name)).setText("New");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		// The folder is made on disk in A and is listed after DCIM.
		assertTrue(new File(a, "New").isDirectory());
		assertEquals(Arrays.asList(up, "DCIM", "New"), rows(list));

		// Position 2 is New; save then returns its path.
		tap(list, 2);
		shadowOf(activity).clickMenuItem(R.id.save);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(new File(a, "New").getPath(), shadowOf(activity).getResultIntent().getStringExtra("selected-folder"));

		// Back after Up goes to where the user was before the folder Up left: with one root or
		// two, out of the picker
		for (List<String> roots : Arrays.asList(Arrays.asList(a.getPath()), Arrays.asList(a.getPath(), b.getPath()))) {
			// The same intent is reused, with its root-folders extra replaced on each pass.
			activity = Robolectric.buildActivity(FolderSelectionActivity.class, intent.putStringArrayListExtra("root-folders", new ArrayList<String>(roots))).setup().get();
			TestSupport.settle();
			list = activity.findViewById(R.id.files);
			// Two taps on position 0: into the first entry, then the Up row.
			tap(list, 0);
			tap(list, 0);
			activity.onBackPressed();
			assertTrue(activity.isFinishing());
		}
	}
}
