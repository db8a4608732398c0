package org.cocos2dx.javascript;

/**
 * Ad-unit ids; placeholders until the ids from the ad console are filled in.
 */
public class Constant {
	/**
	 * The tests compare ad logs against these constants, not literal ids, so changing a value
	 * needs no test edit.
	 */
	public static final String juHeVideoId = "video_id";
	public static final String juHeChapingId = "chaping_id_1";
	public static final String juHeChapingId2 = "chaping_id_2";
	public static final String juHeBannerId = "banner_id_1";
	public static final String juHeBannerId2 = "banner_id_2";
}
