/*
 * Checks the registration path of the preferences screen: seven taps on the version entry ask for
 * the accounts permission, then an account chooser, then show a key dialog, and the key given
 * there is refused. Permission and activity results are fed back by hand through Robolectric
 * shadows. A second test shows the key check fails even with matching stored and device accounts,
 * since the raw key resource does not read as a private key.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.recyclebin.TestSupport;
import com.briravex.utilities.RSA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	@Test
	public void sevenVersionTapsLeadToTheKeyDialogWhichRefusesTheKey() throws Exception {
		TestSupport.mountStorage();
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		TestSupport.settle();
		// Six taps must not request anything yet; the seventh tap is the one that starts the
		// permission request.
		for (int i = 0; i < 6; i++) PreferencesTest.click(activity, "app_version");
		assertNull(shadowOf(activity).getLastRequestedPermission());
		PreferencesTest.click(activity, "app_version");
		// The GET_ACCOUNTS permission, then the account chooser
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.GET_ACCOUNTS }, request.requestedPermissions);
		// Robolectric does not answer permission requests by itself, so the grant is recorded on
		// the application and the result is delivered to the activity directly.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		// The account is added before the chooser's result arrives, and that result carries no
		// extras, yet the dialog reports this account in lower case.
		shadowOf(AccountManager.get(activity)).addAccount(new Account("User@example.com", "com.google"));
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		TestSupport.settle();

		RegistrationDialog dialog = (RegistrationDialog) TestSupport.latestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("user@example.com", dialog.getAccount());
		// The confirm button starts disabled while the key field is empty.
		assertFalse(dialog.getButton(RegistrationDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.text)).setText("c29tZSBrZXk=");
		PreferencesTest.press(dialog);
		assertEquals(activity.getString(R.string.registration_key_isnt_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// A refused key is still saved under pro-key, while the paid state stays off and the
		// version summary keeps its plain value.
		assertEquals("c29tZSBrZXk=", ApplicationPreferences.getString(activity, "pro-key", null));
		assertFalse(Main.getInstance().hasPayedFor());
		assertEquals("1.0", PreferencesTest.preference(activity, "app_version").getSummary());
	}

	@Test
	public void aKeyIsRefusedUnlessRsaDecodesItWithTheShippedResource() throws Exception {
		// The shipped resource is no key, so not even a key in its decoded form passes
		try {
			// Any exception while reading the raw resource counts as expected; reaching fail means
			// it was read as a key.
			RSA.readPrivateKeyFromFile(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.promo_codes_key));
			fail("the placeholder was read as a key");
		} catch (Exception expected) { }
		// The stored account, the key text and the device account all name the same address, so
		// the test does not hinge on an account being absent.
		ApplicationPreferences.putString(RuntimeEnvironment.getApplication(), "pro-account", "user@example.com");
		ApplicationPreferences.putString(RuntimeEnvironment.getApplication(), "pro-key", "*,user@example.com,0");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.com", "com.google"));
		assertFalse(Main.getInstance().isRegistrationKeyValid());
	}
}
