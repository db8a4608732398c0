/*
 * Checks the launch path through the privacy screen: a first launch shows the policy page,
 * agreeing stores consent and leads to the game screen, and later launches go straight there. The
 * exit button's dialog is checked for both its choices, and a flag extra opens the policy read
 * only, with no way to agree.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.shjy.tksmnq.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Reads the same preference SplashActivity checks when it picks the next screen.
	 */
	private static boolean agreed(Activity activity) {
		return activity.getSharedPreferences("agree", Activity.MODE_PRIVATE).getBoolean("isagree", false);
	}

	@Test
	public void firstLaunchShowsPolicyThenAgreeReachesGameAndSecondLaunchGoesStraightThere() throws Exception {
		Activity privacy = Start.follow(Start.launcher());
		assertTrue(privacy instanceof PrivacyPolicyActivity);
		// The policy page is loaded from the app's assets.
		assertEquals("file:///android_asset/web/yinsi.htm", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());

		privacy.findViewById(R.id.btn_agree).performClick();
		assertTrue(agreed(privacy));
		// Agreeing must store consent and finish the privacy screen as the game screen starts.
		assertTrue(privacy.isFinishing());
		Activity game = Start.follow(shadowOf(privacy).getNextStartedActivity());
		assertTrue(game instanceof AppActivity);

		// A fresh launch with consent stored finishes at once and starts the game screen.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(splash.isFinishing());
		assertEquals(AppActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void exitAsksAgainWhereAgreeTakesTheAgreePathAndExitCloses() throws Exception {
		Activity privacy = Start.follow(Start.launcher());
		privacy.findViewById(R.id.btn_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("不同意无法进入游戏", shadowOf(dialog).getMessage());
		// The positive button takes the agree path, storing consent, but starts SplashActivity
		// again instead of the game screen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before its results are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(agreed(privacy));
		assertEquals(SplashActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());

		privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
		privacy.findViewById(R.id.btn_exit).performClick();
		// The neutral button must close the privacy screen without starting any other screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(privacy.isFinishing());
		assertNull(shadowOf(privacy).getNextStartedActivity());
	}

	@Test
	public void flagOpensReadOnly() {
		// With the flag extra set to 1 the agree button is gone and exit closes the screen at
		// once, without a dialog and without storing consent.
		Intent intent = new Intent().putExtra("flag", "1");
		Activity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
		assertEquals(View.GONE, privacy.findViewById(R.id.btn_agree).getVisibility());
		privacy.findViewById(R.id.btn_exit).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(privacy.isFinishing());
		assertFalse(agreed(privacy));
	}
}
