/*
 * Drives the recycle-bin explorer's buy menu item under Robolectric and checks how the pro state
 * shows in the menu and the ads view. Clicking buy alone leaves the app unpaid, and only a
 * purchase handed in through TestSupport turns the pro state on.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

import com.briravex.recyclebin.InAppPurchaseObserver;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.TestSupport;
import com.briravex.utilities.AdsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Builds a fresh menu on each call and runs the activity's own onCreateOptionsMenu on it, so
	 * the answer follows the pro state at the time of the call; a menu without buy_it would make
	 * findItem return null and this throw.
	 */
	private static boolean buyItShown(RecycleBinExplorerActivity activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.buy_it).isVisible();
	}

	@Test
	public void buyItStaysUnpaidUntilAPurchaseIsHandedIn() throws Exception {
		File root = TestSupport.mountStorage();
		Application application = RuntimeEnvironment.getApplication();
		AdsUtilities.setCookiesConsentObtained(application);
		TestSupport.settle();
		// Points the explorer at the .recycle folder under the mounted storage root.
		Intent intent = new Intent(application, RecycleBinExplorerActivity.class).putExtra("root-folder", new File(root, ".recycle").getPath()).putExtra("name", "bin");
		RecycleBinExplorerActivity activity = Robolectric.buildActivity(RecycleBinExplorerActivity.class, intent).setup().get();
		TestSupport.settle();
		assertTrue(buyItShown(activity));

		// The stand-in's purchase flow ends unbought: still unpaid, ads on, backups refused
		shadowOf(application).clearBroadcastIntents();
		shadowOf(activity).clickMenuItem(R.id.buy_it);
		TestSupport.settle();
		List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
		// Only the last broadcast is checked, so the state after the flow finished is what counts;
		// the true default below makes a broadcast that lacks the state extra fail.
		assertEquals(InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED, broadcasts.get(broadcasts.size() - 1).getAction());
		assertFalse(broadcasts.get(broadcasts.size() - 1).getBooleanExtra(InAppPurchaseObserver.EXTRA_STATE, true));
		assertTrue(buyItShown(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());

		// A purchase handed in by the test: pro state broadcast, menu and ads follow
		TestSupport.handInPurchase();
		TestSupport.settle();
		assertTrue(Main.getInstance().hasPayedFor());
		assertFalse(buyItShown(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.ads).getVisibility());
	}
}
