package com.elvilia.apkupdate;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Holds the folder game zips unpack into and records the version of each unpacked game.
 */
public class ApkUpdateManager {
    /**
     * The app's files folder; set when the instance is made.
     */
    public static String BASE_PATH;
    private static ApkUpdateManager instance;

    private ApkUpdateManager(Context context) {
        // BASE_PATH is static but is set only here, so it stays null until the first getInstance
        // call; make the instance before reading it.
        BASE_PATH = context.getFilesDir().getAbsolutePath();
    }

    public static synchronized ApkUpdateManager getInstance(Context context) {
        if (instance == null) {
            // Only the first call's context counts. The application context keeps the singleton
            // from holding an activity.
            instance = new ApkUpdateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes the version as text into the file name under BASE_PATH.
     */
    public void writeVersionFile(String name, int version) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(BASE_PATH, name));
        try {
            fos.write(String.valueOf(version).getBytes());
        } finally {
            fos.close();
        }
    }
}
