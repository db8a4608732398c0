/*
 * Downloads a game zip through the system DownloadManager, polls its status until the download
 * ends, then unpacks the file and records the zip version. run starts one attempt: CreateRequest
 * stores the target path in filePath, enqueue returns an id, and queryDownloadProgress loops on
 * that id, posting progress and status codes to the optional handler. A paused or failed download
 * is removed and retried after two seconds from a Timer thread. That thread enqueues again and
 * does the polling itself, and tryCount is shared by all attempts. On success upZipFile reads
 * filePath, so CreateRequest must already have run on this instance.
 */
package com.elvilia.apkupdate;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class DownLoadGameZIPRunnable implements Runnable {
    private String TAG = DownLoadGameZIPRunnable.class.getSimpleName();
    private Handler handler;
    private Context mContext;
    private String url;
    private String gameName;
    /**
     * Set by CreateRequest on each attempt and read by the success message and upZipFile; it stays
     * empty until the first request is built.
     */
    private String filePath = "";
    /**
     * Written to the game's version file only after a successful unpack.
     */
    private int zipVersion = -1;// zip版本号
    /**
     * Counts scheduled retries across paused and failed attempts; it is raised only inside the
     * timer task, just before the next attempt starts.
     */
    private int tryCount = 0;

    public DownLoadGameZIPRunnable(Context mContext, String url, String gameName, int zipVersion, Handler handler) {
        this.zipVersion = zipVersion;
        this.mContext = mContext;
        this.gameName = gameName;
        this.url = url;
        Log.e(TAG, "下载地址：" + url);
        this.handler = handler;
    }

    @Override
    public void run() {
        // Lowers this thread's priority, since the poll loop below blocks it until the download
        // ends.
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
        // enqueue evaluates CreateRequest first, so filePath is refreshed before polling starts;
        // the returned id is the only link between this attempt and its status row.
        long systemId = manager.enqueue(CreateRequest(url));
        // Blocks the calling thread until the download finishes, is handed to a retry, or a query
        // throws.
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

        // Each pass queries the status row anew; pending and running keep the loop going, and only
        // success, pause, failure or an exception end it.
        while (isLoading) {
            try {

                Cursor cursor = manager.query(query);
                // A missing row, from a null cursor or an empty one, is not an end state, so the
                // loop just polls again.
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            /**下载成功**/
                            Log.e(TAG, "下载新版本成功");

                            if (this.handler != null) {
                                // The success message carries filePath as its object and goes out
                                // before unpacking starts, so the receiver hears of the download
                                // before upZipFile reports its own result.
                                this.handler.obtainMessage(DownloadManager.STATUS_SUCCESSFUL, filePath).sendToTarget();//通知更新完成
                            }

                            upZipFile();//解压zip
                            isLoading = false;
                            break;
                        case DownloadManager.STATUS_PAUSED://下载停止
                            Log.e(TAG, "下载新版本下载停止");

                            // The paused entry is removed from DownloadManager, so the retry
                            // starts a new download with a new id instead of resuming this one.
                            manager.remove(downloadId);

                            // Retries are scheduled at tryCount 0 through 10 and the timer raises
                            // it each time, giving at most twelve attempts. An attempt that ends
                            // here with tryCount at 11 sends STATUS_PAUSED instead of retrying.
                            if (tryCount <= 10) {
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Lets this timer's thread end once the retry returns.
                                        timer.cancel();
                                        tryCount++;
                                        startDownload();
                                    }
                                };
                                timer.schedule(task, 2000);
                                // The network warning goes out only when tryCount is even at
                                // scheduling time, e.g. at 0, 2 and 4 but not at 1 or 3, so every
                                // other retry shows it.
                                if (tryCount % 2 == 0) {
                                    if (this.handler != null) {
                                        final Message msg = Message.obtain();
                                        msg.obj = "请确保网络正常";
                                        msg.what = 654132;
                                        this.handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                if (this.handler != null) {
                                    this.handler.obtainMessage(DownloadManager.STATUS_PAUSED).sendToTarget();
                                }
                            }

                            // This call returns here while the scheduled retry runs its own poll
                            // on the Timer thread.
                            isLoading = false;
                            break;

                        case DownloadManager.STATUS_PENDING:

                            /**准备下载**/
                            Log.e(TAG, "下载新版本准备下载");
                            if (this.handler != null) {
                                this.handler.obtainMessage(DownloadManager.STATUS_PENDING).sendToTarget();
                            }
                            break;

                        case DownloadManager.STATUS_RUNNING:

                            /**正在下载**/
                            float totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));//下载文件总大小
                            float currentSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));//已下载的大小

                            // Float division gives a percentage rounded to the nearest whole
                            // number, e.g. 1,234,567 of 5,000,000 bytes is 24.69 and reports 25.
                            int progress = Math.round(currentSize / totalSize * 100);
                            Log.e(TAG, "进度1：" + progress);

                            if (this.handler != null) {
                                // progress is boxed to an Integer as the message object.
                                this.handler.obtainMessage(DownloadManager.STATUS_RUNNING, progress).sendToTarget();//进度更新
                            }

                            break;

                        case DownloadManager.STATUS_FAILED:

                            /**下载新版本下载失败**/
                            Log.e(TAG, "下载新版本下载失败");

                            // Same removal and retry rule as the paused case, with the same shared
                            // tryCount; only the final message code differs.
                            manager.remove(downloadId);

                            if (tryCount <= 10) {
                                Log.e(TAG, "重试");
                                final Timer timer = new Timer();
                                TimerTask task = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Lets this timer's thread end once the retry returns.
                                        timer.cancel();
                                        tryCount++;
                                        startDownload();
                                    }
                                };
                                timer.schedule(task, 2000);
                                if (tryCount % 2 == 0) {
                                    if (this.handler != null) {
                                        final Message msg = Message.obtain();
                                        msg.obj = "请确保网络正常";
                                        msg.what = 654132;
                                        this.handler.sendMessage(msg);
                                    }
                                }
                            } else {
                                if (this.handler != null) {
                                    this.handler.obtainMessage(DownloadManager.STATUS_FAILED).sendToTarget();
                                }
                            }

                            isLoading = false;
                            break;
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }

            } catch (Exception e) {
                // Any exception during a pass ends polling for this attempt, with no retry and no
                // handler message.
                e.printStackTrace();
                break;
            }

        }
    }

    /**
     * 解析zip包
     */
    private void upZipFile() {
        // filePath points to where CreateRequest placed the download, under the app's external
        // files directory.
        File file = new File(filePath);
        if (file.exists()) {// 解压
            try {
                // The version file is written only if extraction finished.
                ZipUtil.UnZipFolder(filePath, ApkUpdateManager.BASE_PATH);
                ApkUpdateManager.getInstance(mContext).writeVersionFile(gameName + "VersionFile", zipVersion);
            } catch (Exception e) {
                e.printStackTrace();
                // Sent as the unpack failure, so partial game files are never taken as ready.
                if (handler != null) {
                    handler.obtainMessage(684234).sendToTarget();
                }
                return;
            }

            if (handler != null) {
                // Sent only after both the extraction and the version file write completed without
                // throwing.
                handler.obtainMessage(68434).sendToTarget();
            }

            LogUtil.log("创建新版本成功");
        } else {
            if (handler != null) {
                // A missing download file reports the same code as a failed unpack.
                handler.obtainMessage(684234).sendToTarget();
            }
            Log.e(TAG, filePath + "不存在");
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

        // Hides the system notification, so progress is seen only through the handler messages.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // Keeps the last path segment with its leading slash, e.g. a url ending in /game.zip gives
        // "/game.zip". A url with no slash makes lastIndexOf return -1, and substring then throws.
        String fileName = url.substring(url.lastIndexOf("/"));
        // Matches the destination set below, because DIRECTORY_DOWNLOADS is "Download" under
        // getExternalFilesDir; the slash kept in fileName joins the two parts.
        filePath = mContext.getExternalFilesDir("") + "/Download" + fileName;
        Log.e(TAG, "path===" + filePath);
        File file = new File(filePath);
        if (file.exists()) {// 删除原文件
            // Clears an earlier copy, so the file that upZipFile later opens at filePath is this
            // download's.
            file.delete();
        }

        // The slash is stripped because the destination takes a bare file name inside the
        // directory.
        request.setDestinationInExternalFilesDir(mContext, Environment.DIRECTORY_DOWNLOADS, fileName.replace("/", ""));

        return request;
    }


}
