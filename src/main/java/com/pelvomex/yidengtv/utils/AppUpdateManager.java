/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder and opens
 * the package installer when that download finishes. downloadAndInstallApk records the file name
 * and download id, enqueues the request and registers a completion receiver. The receiver compares
 * the broadcast id with the stored one, checks the download status, then either calls installApk
 * or shows a failure toast, and unregisters itself. Because downloadId and downloadFileName are
 * single fields, a second call before the first finishes replaces them, so broadcasts for the
 * earlier download are ignored. cleanup unregisters the receiver for callers that leave before
 * completion.
 */
package com.pelvomex.yidengtv.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppUpdateManager {
    private Context context;
    private DownloadManager downloadManager;
    /**
     * Id returned by enqueue; the receiver ignores completion broadcasts carrying any other id.
     */
    private long downloadId;
    private String appName;
    private String downloadFileName;

    public AppUpdateManager(Context context, String appName) {
        this.context = context;
        this.appName = appName;
        this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void downloadAndInstallApk(String downloadUrl, String downloadFileName) {
        // Stored so installApk, which runs later from the receiver, rebuilds the same path.
        this.downloadFileName = downloadFileName;
        // 删除已存在的旧文件
        File oldFile = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                downloadFileName
        );
        // Clears any earlier file at the path installApk later rebuilds from downloadFileName; the
        // boolean result of delete is ignored.
        if (oldFile.exists()) {
            oldFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

        request.setTitle(appName + " 更新");
        request.setDescription("正在下载新版本");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // 使用动态文件名
        request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                downloadFileName
        );

        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

        // The receiver is registered after enqueue and stays registered until it handles the
        // matching broadcast or cleanup is called.
        downloadId = downloadManager.enqueue(request);
        context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1 and is compared like any other id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == downloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = downloadManager.query(query);

                // If the query returns no row, no toast is shown, but the cursor is still closed
                // and the receiver unregistered.
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (cursor.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                        installApk();
                    } else {
                        SafeToast.show(context, "下载失败，请重试", Toast.LENGTH_SHORT);
                    }
                }
                cursor.close();
                // Unregistering here means each registration handles only one matching completion.
                context.unregisterReceiver(this);
            }
        }
    };

    private void installApk() {
        try {
            // 安装下载时使用的文件
            File apkFile = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    downloadFileName
            );
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Needed because the stored context need not be an Activity, and starting an activity
            // from a non-Activity context requires a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        apkFile
                );
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri apkUri = Uri.fromFile(apkFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            SafeToast.show(context, "安装失败: " + e.getMessage(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 根据应用名称获取APK文件名
     */
    private String getApkFileName() {
        // 将应用名称中的空格替换为下划线
        return appName.replaceAll("\\s+", "_") + ".apk";
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, for example after it already
     * unregistered itself; that exception is swallowed, so cleanup can be called at any point.
     */
    public void cleanup() {
        try {
            context.unregisterReceiver(downloadCompleteReceiver);
        } catch (Exception e) {
            // 忽略未注册的异常
        }
    }
}
