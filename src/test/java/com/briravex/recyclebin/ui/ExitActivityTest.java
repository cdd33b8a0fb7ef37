/*
 * Opens ExitActivity from a host with request code 7 and closes it in four ways: the yes button,
 * the no button, back and the home menu item. Each way must finish the activity, and only yes
 * returns RESULT_OK; every other way returns RESULT_CANCELED.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.briravex.recyclebin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExitActivityTest {
	@Test
	public void yesConfirmsAndEveryOtherWayCancels() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		for (int way = 0; way < 4; way++) {
			// Each pass builds a new ExitActivity from the intent that show() queued, so the four
			// ways do not share state.
			ExitActivity.show(host, 7);
			ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
			assertEquals(7, started.requestCode);
			ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, started.intent).setup().get();
			switch (way) {
				case 0: exit.findViewById(R.id.yes_button).performClick(); break;
				case 1: exit.findViewById(R.id.no_button).performClick(); break;
				case 2: exit.onBackPressed(); break;
				default: shadowOf(exit).clickMenuItem(android.R.id.home);
			}
			assertTrue(exit.isFinishing());
			assertEquals((way == 0) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(exit).getResultCode());
		}
	}
}
