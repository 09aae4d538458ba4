/*
 * Downloads a new application package from the versionUrl extra. It starts the system installer
 * only if the archive's package name and signing certificates match the running app.
 * onStartCommand cancels this app's notifications, posts a "开始下载" notification that opens
 * MainActivity, and runs updateRunnable on a new thread, which calls downloadUpdateFile. On
 * success, DownloadUtil's callback calls installAPk directly. On failure it posts DOWNLOAD_FAIL to
 * updateHandler, which re-posts notification id 0 with a failure ticker. The handler's
 * DOWNLOAD_COMPLETE branch calls openAPK, which resets login and address book version state before
 * launching the installer.
 */
package com.meltano.msc.mobilechinacreator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.uitls.DownloadUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpdataService extends Service {

    // 下载状态
    private final static int DOWNLOAD_COMPLETE = 0;
    private final static int DOWNLOAD_FAIL = 1;
    // 通知栏
    private NotificationManager updateNotificationManager = null;
    private Notification updateNotification = null;
    // 通知栏跳转Intent
    private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    // 新版本安装包地址（versionCheck 的 FILENAME）
    private String versionUrl;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("", "onStartCommand----->>");
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        versionUrl = intent.getStringExtra("versionUrl");
        this.updateNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        this.updateNotification = new Notification();

        // 设置下载过程中，点击通知栏，回到主界面
        updateIntent = new Intent(this, MainActivity.class);
        // Uses request code 0; the handler builds its install PendingIntent with the same request
        // code.
        updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
                0);
        // 设置通知栏显示内容
        updateNotification.icon = R.drawable.ic_launcher;
        updateNotification.tickerText = "开始下载";
        updateNotification.contentIntent = updatePendingIntent;
        // 发出通知
        updateNotificationManager.cancelAll();
        updateNotificationManager.notify(0, updateNotification);
        // 开启一个新的线程下载
        new Thread(new updateRunnable()).start();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created with the main looper, so failure and completion handling run on the main thread, not
     * on the download thread.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_COMPLETE:
                    // 点击安装PendingIntent
                    Uri uri = Uri.fromFile(new File(MSCApplication.DISK_PATH_VERSION + "mobileclient.apk"));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri,
                            "application/vnd.android.package-archive");
                    updatePendingIntent = PendingIntent.getActivity(
                            UpdataService.this, 0, intent, 0);
                    updateNotification.defaults = Notification.DEFAULT_SOUND;// 铃声提醒
                    updateNotification.contentIntent = updatePendingIntent;
                    updateNotification.tickerText = "下载完成";
                    updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    updateNotificationManager.cancel(0);
                    updateNotificationManager.notify(0, updateNotification);

                    // The Uri overload of openAPK sets RE_LOGIN and resets the address book
                    // version before starting the installer; the service then stops itself.
                    openAPK(UpdataService.this, uri);
                    stopSelf();
                    break;
                case DOWNLOAD_FAIL:
                    updateNotification.contentIntent = updatePendingIntent;
                    updateNotification.tickerText = "下载失败";
                    updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
                    updateNotificationManager.cancel(0);
                    updateNotificationManager.notify(0, updateNotification);
                    break;
                // Any other what value just stops the service.
                default:
                    stopSelf();

                    break;
            }
        }
    };

    class updateRunnable implements Runnable {
        /**
         * Obtained when the runnable is constructed, on the thread running onStartCommand; run()
         * sends it at most once.
         */
        Message message = updateHandler.obtainMessage();

        public void run() {
            message.what = DOWNLOAD_COMPLETE;
            try {
                Log.d("", "--donw--");
                // downloadUpdateFile returns 0 as soon as it has started the download, so this
                // test sends no message; the listener reports the outcome.
                long downloadSize = downloadUpdateFile(MSCApplication.DISK_PATH_VERSION, "mobileclient.apk");
                if (downloadSize > 0) {
                    // 下载成功
                    updateHandler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception thrown while starting the download posts DOWNLOAD_FAIL to the
                // handler.
                message.what = DOWNLOAD_FAIL;
                // 下载失败
                updateHandler.sendMessage(message);
            }
        }
    }

    public long downloadUpdateFile(String path, String name) throws Exception {
        // Appends the current time in milliseconds, so each request has a different URL and an
        // HTTP cache cannot match an earlier one.
        String url = versionUrl + "?random=" + String.valueOf(System.currentTimeMillis());
        DownloadUtil.get().download(this, url, new DownloadUtil.OnDownloadListener() {

            @Override
            public void onDownloadSuccess(File file) {
                // On success the installer is started straight from the callback, with no message
                // to updateHandler.
                installAPk(file);
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                // Posts the failure and then stops the service at once. The handler is tied to the
                // main looper rather than to the service, so it still runs.
                updateHandler.sendEmptyMessage(DOWNLOAD_FAIL);
                stopSelf();
            }
        });
        return 0;
    }


    // 安装APK，7.0及以上通过FileProvider提供Uri
    private void installAPk(File file) {
        try {
            File apkFile = new File(file.getPath());
            // The installer opens only for an archive that matches this app; otherwise the method
            // logs and returns.
            if (!isSignedLikeThisApp(apkFile)) {
                Log.e("UpdataService", "apk package or signature does not match");
                return;
            }
            Uri uri;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", apkFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Required to start an activity from a Service context, which has no task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    // 校验安装包的包名与签名是否与当前应用一致
    @SuppressWarnings("deprecation")
    private boolean isSignedLikeThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            // Rejects an archive that cannot be parsed, one with no signatures, or one whose
            // package name differs from this app's.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Compares the two signature sets ignoring order, so the archive needs exactly the
            // installed certificates, no more and no fewer. One matching certificate plus an extra
            // one fails.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            // Any error during the check counts as a mismatch.
            e.printStackTrace();
            return false;
        }
    }


    public static void openAPK(Context context, String fileSavePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + fileSavePath),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void openAPK(Context context, Uri fileSavePath) {
        // 标记重新登录并重置通讯录版本
        DE.setGlobalVar("RE_LOGIN","true");
        DE.setGlobalVar(DE.getGlobalVar("USER_REALID")+"AddressBookVersion","0");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(fileSavePath, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
