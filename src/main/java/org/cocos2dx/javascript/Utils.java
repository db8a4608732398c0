/*
 * Puts an activity's window into sticky immersive full screen.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.view.View;

public class Utils {

	/** Hides the status and navigation bars. */
	public static void fullScreen(Activity activity) {
		// The sticky flag lets bars that a swipe brings back hide again by themselves.
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
