package com.elvilia.vivoad;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the vivo ad service: no ad network here. It answers through the callback as the
 * service would and logs each ad id it shows; while noFill is on it has no ad to give.
 */
public class VivoAdUtil {
    private static final String TAG = "VivoAdUtil";
    private static VivoAdUtil instance;
    /** Off by default; only a test turns it on. */
    public static boolean noFill = false;
    private String bannerId;

    public static synchronized VivoAdUtil getInstance() {
        if (instance == null) {
            instance = new VivoAdUtil();
        }
        return instance;
    }

    public void rewardAd(Activity activity, String adId, AdCallback callback) {
        if (show(adId, callback)) {
            callback.videoReward();
            callback.close();
        }
    }

    public void showInterAd(Activity activity, String adId, AdCallback callback) {
        show(adId, callback);
    }

    public void showBanner(Activity activity, String adId, AdCallback callback) {
        if (show(adId, callback)) {
            bannerId = adId;
        }
    }

    public void closeBanner() {
        Log.d(TAG, "close " + bannerId);
        bannerId = null;
    }

    private boolean show(String adId, AdCallback callback) {
        if (noFill) {
            callback.showFailed("no fill: " + adId);
            return false;
        }
        Log.d(TAG, "show " + adId);
        callback.showSuccess();
        return true;
    }
}
