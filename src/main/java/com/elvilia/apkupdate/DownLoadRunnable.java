/*
 * Downloads an APK through DownloadManager to a fixed file name and reports its status to an
 * optional handler. The constructor registers an InstallApkBroadcast for "INSTALL_ACTION". run
 * then enqueues one request and polls its status on the calling thread. Success posts
 * STATUS_SUCCESSFUL and broadcasts INSTALL_ACTION to that receiver, while a pause or failure posts
 * its status and unregisters it; there are no retries.
 */
package com.elvilia.apkupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

public class DownLoadRunnable implements Runnable {

    private String url;
    private Context mContext;
    private Handler handler;
    /**
     * Held so that the pause and failure paths can unregister the same instance the constructor
     * registered.
     */
    private InstallApkBroadcast receiver;

    public DownLoadRunnable(Context context, String url, Handler handler) {
        mContext = context;
        this.url = url;
        this.handler = handler;
        // Registered for each instance; it unregisters itself on INSTALL_ACTION, and a pause or
        // failure unregisters it below.
        receiver = new InstallApkBroadcast();
        IntentFilter intentFilter = new IntentFilter("INSTALL_ACTION");
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void run() {
        // Background priority for the blocking poll loop that follows.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        startDownload();
    }

    /**
     * 启动
     *
     * @return
     */
    private long startDownload() {
        DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // CreateRequest clears the previous APK before enqueuing, and the returned id filters
        // every later status query.
        long systemId = manager.enqueue(CreateRequest(url));
        queryDownloadProgress(systemId, manager);
        return systemId;
    }

    /**
     * 查询下载进度的方法
     *
     * @param downloadId
     */
    private void queryDownloadProgress(long downloadId, DownloadManager manager) {

        boolean isLoading = true;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        // Only success, pause or failure ends the loop; pending, running and an empty cursor keep
        // it polling.
        while (isLoading) {
            try {

                Cursor cursor = manager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            /**下载成功**/
                            Log.e("app", "下载新版本成功");
                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_SUCCESSFUL).sendToTarget();
                            }
                            // Sent after the handler message, and it reaches the receiver
                            // registered in the constructor, which listens for this action.
                            mContext.sendBroadcast(new Intent("INSTALL_ACTION"));
                            isLoading = false;
                            break;
                        case DownloadManager.STATUS_PAUSED://下载停止
                            Log.e("app", "下载新版本下载停止");
                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_PAUSED).sendToTarget();
                            }
                            // A pause is final for this runnable, so the receiver is unregistered
                            // because no install broadcast will follow.
                            mContext.unregisterReceiver(receiver);
                            isLoading = false;
                            break;
                        case DownloadManager.STATUS_PENDING:

                            /**准备下载**/
                            Log.e("app", "下载新版本准备下载");
                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_PENDING).sendToTarget();
                            }
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            /**正在下载**/
                            int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));//下载文件总大小
                            int currentSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));//已下载的大小

                            // The float cast makes the division fractional before scaling, since
                            // int division would give 0 until the end. The int cast then
                            // truncates, e.g. 999 of 1000 bytes is 99.9 and reports 99.
                            int progress = (int) (((float) currentSize / totalSize) * 100);

                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_RUNNING, progress).sendToTarget();
                            }

                            break;
                        case DownloadManager.STATUS_FAILED:
                            /**下载新版本下载失败**/
                            Log.e("app", "下载新版本下载失败");
                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_FAILED).sendToTarget();
                            }
                            // As with a pause, this attempt is the last, so the receiver is
                            // unregistered here.
                            mContext.unregisterReceiver(receiver);
                            isLoading = false;
                            break;
                    }

                }

                if (cursor != null) {
                    cursor.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // An exception ends polling without any handler message.
                break;
            }

        }
    }

    /**
     * 创建下载请求
     *
     * @param url
     * @return
     */
    private DownloadManager.Request CreateRequest(String url) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // The name is fixed, so each download replaces the previous APK at this path.
        String fileName = "MyApp_gg.apk";
        String path = mContext.getExternalFilesDir("") + "/Download/" + fileName;
        System.out.println("path =====" + path);
        File file = new File(path);
        if (file.exists()) {
            // Removes the old APK at the same place the destination below resolves to, the app's
            // external Download directory.
            file.delete();
        }

        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName);
        return request;
    }
}
