package com.briravex.recyclebin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

/**
 * The host's part in the tests: mounted external storage, and the wait for the app's background
 * tasks and main-thread messages.
 */
public class TestSupport {
	public static File mountStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Environment.getExternalStorageDirectory().getCanonicalFile();
	}

	/**
	 * Runs main-thread messages until no AsyncTask is running or queued and the main looper is idle.
	 */
	public static void settle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while ((quiet < 3) && (System.currentTimeMillis() < end)) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = (pool.getActiveCount() > 0) || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle();
			quiet = busy ? 0 : quiet + 1;
			try { Thread.sleep(busy ? 5 : 20); } catch (InterruptedException e) { return; }
		}
	}

	/**
	 * Settles until actual gives expected (a task handed to an idle pool thread, or a file event
	 * from the watcher's threads, may come late), then asserts it.
	 */
	public static <T> void eventually(T expected, Supplier<T> actual) {
		for (long end = System.currentTimeMillis() + 10000; !expected.equals(actual.get()) && (System.currentTimeMillis() < end); ) settle();
		assertEquals(expected, actual.get());
	}

	/** Writes content to file, making its folders. */
	public static File write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	/** The test's own purchase of the pro version, handed to the app's observer as the billing library would. */
	public static void handInPurchase() throws Exception {
		Field observer = Main.class.getDeclaredField("iInAppPurchaseObserver");
		observer.setAccessible(true);
		((InAppPurchaseObserver) observer.get(Main.getInstance())).onPurchasesUpdated(BillingResult.newBuilder().build(),
				Arrays.asList(new Purchase("{\"productId\":\"com.briravex.recyclebin.pro\",\"purchaseState\":0,\"acknowledged\":true}", "")));
	}

	/** Every dialog of the app, and the progress dialog, is an AlertDialog. */
	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The dialogs still open, from the bottom one up. */
	public static List<AlertDialog> openDialogs() {
		List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) dialogs.add((AlertDialog) dialog);
		return dialogs;
	}

	/**
	 * The texts of the visible text views under view, in layout order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		texts(view, texts);
		return texts;
	}

	private static void texts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
