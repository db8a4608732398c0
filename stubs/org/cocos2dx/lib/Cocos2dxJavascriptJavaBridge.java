package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Cocos2d-x engine's Java-to-JS bridge: no JS engine here; each script is kept
 * and logged, so a run can read what the game's JS was told.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> scripts = new CopyOnWriteArrayList<String>();

    public static int evalString(String value) {
        scripts.add(value);
        Log.d("Cocos2dxJs", value);
        return 0;
    }
}
