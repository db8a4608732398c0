package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen; the engine's static JS-to-Java calls reach the bridge it makes.
 */
public class AppActivity extends Cocos2dxActivity {
	/** 1 while the game screen is resumed, 0 once paused. */
	public static int gameStatus = 0;
	public static JsBridge jsBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field is static so the engine's static calls can reach it. Each onCreate replaces it
		// with a bridge on the newest activity.
		jsBridge = new JsBridge(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameStatus = 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		gameStatus = 0;
	}
}
