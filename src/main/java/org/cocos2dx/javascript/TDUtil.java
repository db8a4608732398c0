/*
 * Passes the game's named events and each level's begin, completion and failure straight to
 * TalkingData's static game analytics calls, through one lazily made instance.
 */
package org.cocos2dx.javascript;

import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TalkingDataGA;

/**
 * Hands the game's events and level progress to TalkingData's game analytics.
 */
public class TDUtil {
	private static TDUtil instance;

	/**
	 * Synchronized so that concurrent first calls still make only one instance.
	 */
	public static synchronized TDUtil getInstance() {
		if (instance == null) {
			instance = new TDUtil();
		}
		return instance;
	}

	public void event(String name) {
		TalkingDataGA.onEvent(name, null);
	}

	public void onLevelBegin(String level) {
		TDGAMission.onBegin(level);
	}

	public void onLevelComplete(String level) {
		TDGAMission.onCompleted(level);
	}

	public void onLevelFailed(String level, String cause) {
		TDGAMission.onFailed(level, cause);
	}
}
