package com.elvilia.apkupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;

import java.io.File;

/**
 * Receives INSTALL_ACTION from DownLoadRunnable and opens the system installer on the APK it saved.
 */
public class InstallApkBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One install per download: the next DownLoadRunnable registers its own receiver.
        context.unregisterReceiver(this);
        // The folder and name must match where the download was saved, or the installer opens a
        // missing file.
        File apk = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MyApp_gg.apk");
        // Lets the file:// uri reach the installer on Android 7 and later.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // This flag is needed because a receiver's context is not an activity; startActivity from
        // it throws without this flag.
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(install);
    }
}
