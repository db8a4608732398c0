/*
 * Besides its own run, gives the other tests launcher() and follow(), which build each activity in
 * turn and run its main looper work before reading the next intent it started. Output is plain
 * console lines: one started line per activity built, then the visible text and loaded pages of
 * the screen that stays, marked when it is finishing.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric: opens the launcher that the manifest names, follows each
 * activity it starts and prints the screen that stays. -Dtap=<view id> clicks that view there and
 * follows on. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity screen = follow(launcher());
		String tap = System.getProperty("tap");
		if (tap != null) {
			print(screen);
			System.out.println("tap: " + tap);
			// The view id name is looked up among the app's resources, so it is given without the
			// R.id prefix.
			screen.findViewById(screen.getResources().getIdentifier(tap, "id", screen.getPackageName())).performClick();
			// Runs the click's posted work before the next started intent or dialog is read.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = follow(next);
			}
			// A dialog is printed only while it is still showing.
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf(dialog).getMessage());
			}
		}
		print(screen);
	}

	static Intent launcher() {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent a home screen would use, taken from the manifest's launcher entry.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Builds the activity the intent names and each one it starts in turn; returns the last. */
	static Activity follow(Intent intent) throws ClassNotFoundException {
		Activity activity = null;
		while (intent != null) {
			System.out.println("started: " + intent.getComponent().getClassName());
			// The intent's class must be an Activity subclass, or asSubclass throws
			// ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup drives the activity through create and resume; passing the intent lets extras
			// such as flag reach it.
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// A null next intent ends the loop with the last activity built; a null intent at the
			// start returns null.
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	private static void print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// WebView is checked before ViewGroup because it is one; TextView subclasses such as
		// buttons print their text.
		if (view instanceof WebView) {
			System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView) {
			System.out.println("  text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
