/*
 * Writes debug messages to Android's log under the tag ApkUpdate.
 */
package com.elvilia.apkupdate;

import android.util.Log;

class LogUtil {
    static void log(String msg) {
        Log.d("ApkUpdate", msg);
    }
}
