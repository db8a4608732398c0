package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for TalkingData's game analytics: nothing is sent; each event is logged.
 */
public class TalkingDataGA {
    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.d("TalkingData", "event " + eventId);
    }
}
