/*
 * Follows the cookie consent page. AdsUtilities starts HtmlActivity on the cookies policy; accept
 * stores the consent and finishes. Back first walks the WebView history, then cancels, which
 * stores false and terminates Main. The last part opens the same activity through the String form
 * of show and checks its page, its cancel text and that it is not set to terminate on cancel.
 */
package com.briravex.recyclebin.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.briravex.recyclebin.ApplicationPreferences;
import com.briravex.recyclebin.Main;
import com.briravex.recyclebin.R;
import com.briravex.utilities.AdsUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlActivityTest {
	@Test
	public void consentPageStoresTheChoiceAndCancelEndsMain() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The consent page as the app asks for it
		assertTrue(AdsUtilities.showCookiesConsentDialogIfNeeded(host));
		Intent intent = shadowOf(host).getNextStartedActivity();
		HtmlActivity page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		WebView web = page.findViewById(R.id.web_view);
		assertEquals("file:///android_asset/cookies_policy.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(host.getString(R.string.accept_button), ((TextView) page.findViewById(R.id.accept_button)).getText().toString());
		assertEquals(host.getString(R.string.exit_button), ((TextView) page.findViewById(R.id.cancel_button)).getText().toString());
		page.findViewById(R.id.accept_button).performClick();
		assertTrue(page.isFinishing());
		assertTrue(AdsUtilities.isCookiesConsentObtained(host));
		// Accepting leaves Main running.
		assertFalse(Main.getInstance().terminated());

		// Back walks the page history first, then cancels: false stored and Main ended
		page = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		web = page.findViewById(R.id.web_view);
		shadowOf(web).pushEntryToHistory("file:///android_asset/cookies_policy.html");
		shadowOf(web).pushEntryToHistory("file:///android_asset/licenses/licenses.html");
		page.onBackPressed();
		assertFalse(page.isFinishing());
		// The first back goes back once in the history instead of cancelling, and the consent
		// stays stored.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(AdsUtilities.isCookiesConsentObtained(host));
		page.onBackPressed();
		assertTrue(page.isFinishing());
		// The default passed is true, so reading false proves that false was stored.
		assertFalse(ApplicationPreferences.getBoolean(host, "cookies-consent-obtained", true));
		assertTrue(Main.getInstance().terminated());

		// The String form of show opens the same page with the given texts
		HtmlActivity.show(host, "file:///android_asset/licenses/licenses.html", "licenses-read", "Yes", "No");
		page = Robolectric.buildActivity(HtmlActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		assertEquals("file:///android_asset/licenses/licenses.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
		assertEquals("No", ((TextView) page.findViewById(R.id.cancel_button)).getText().toString());
		// Opened this way, a cancel does not end Main.
		assertFalse(page.getIntent().getBooleanExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, true));
	}
}
