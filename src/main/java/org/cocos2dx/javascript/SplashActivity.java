package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: without the consent that PrivacyPolicyActivity stores it opens the privacy screen,
 * with it the game screen.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing preference reads as false, so a first launch always shows the privacy screen.
		boolean agreed = getSharedPreferences("agree", MODE_PRIVATE).getBoolean("isagree", false);
		startActivity(new Intent(this, agreed ? AppActivity.class : PrivacyPolicyActivity.class));
		// Finishing keeps the launcher off the back stack.
		finish();
	}
}
