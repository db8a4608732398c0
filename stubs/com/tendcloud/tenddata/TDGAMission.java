package com.tendcloud.tenddata;

import android.util.Log;

/**
 * Stand-in for TalkingData's game analytics levels: nothing is sent; each event is logged.
 */
public class TDGAMission {
    public static void onBegin(String missionId) {
        Log.d("TalkingData", "begin " + missionId);
    }

    public static void onCompleted(String missionId) {
        Log.d("TalkingData", "completed " + missionId);
    }

    public static void onFailed(String missionId, String cause) {
        Log.d("TalkingData", "failed " + missionId + " cause " + cause);
    }
}
