package com.briravex.recyclebin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does: Main, then the manifest's launcher activity, with the external
 * storage mounted. Prints what the screen and each open dialog show, and saves target/screen.png and
 * target/dialog1.png, target/dialog2.png and so on, from the bottom dialog up.
 * Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.mountStorage();
		Main main = (Main) RuntimeEnvironment.getApplication();
		Intent launcher = main.getPackageManager().getLaunchIntentForPackage(main.getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		TestSupport.settle();
		System.out.println("Screen: " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		save(activity.getWindow().getDecorView(), "target/screen.png");
		int shown = 0;
		for (Dialog dialog : TestSupport.openDialogs()) {
			System.out.println("Dialog " + (++shown) + ":");
			print(dialog.getWindow().getDecorView());
			save(dialog.getWindow().getDecorView(), "target/dialog" + shown + ".png");
		}
	}

	private static void print(View view) {
		for (String text : TestSupport.texts(view)) System.out.println("  " + text);
	}

	private static void save(View view, String pathname) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream output = new FileOutputStream(pathname)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("Saved " + pathname);
	}
}
