/*
 * Downloads a font package from the URL in the start intent and keeps a status-bar notification
 * updated while it downloads. On success it unzips the package into the app's private font
 * directory and broadcasts the theme id. onStartCommand reads the extras, posts the first
 * notification and starts the download through DownloadUtil. The listener writes progress straight
 * into the ticker and posts the final outcome to updateHandler, which rewrites the same
 * notification on the main thread. The listener and the handler share the fields
 * updateNotification, file and themeId, so onStartCommand must fill them before any callback
 * fires.
 */
package com.meltano.msc.mobilechinacreator.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.PersonalThemeActivity;
import com.meltano.msc.mobilechinacreator.uitls.DownloadUtil;
import com.meltano.msc.mobilechinacreator.uitls.ZipUtils;

import java.io.File;

/**
 * 字体下载服务
 * 
 */
public class FontService extends Service {

	// 下载状态
	private final static int DOWNLOAD_COMPLETE = 0;
	/**
	 * Message.what values that the download listener sends to updateHandler, which switches on
	 * them.
	 */
	private final static int DOWNLOAD_FAIL = 1;
	private String url;
	// 通知栏
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	// 通知栏跳转Intent
	private Intent intents;
	private PendingIntent updatePendingIntent;
	/**
	 * ThemeId
	 */
	private String themeId;
	/**
	 * Set by onDownloadSuccess just before the completion message is sent, and read by the handler
	 * to unzip; it stays null until a download succeeds.
	 */
	private File file;
	private String name;
	private String path = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent comes when the system restarts the service after killing it, so the
		// service stops instead of reading extras from nothing. START_NOT_STICKY keeps it from
		// being recreated again.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		path = MSCApplication.DISK_PATH_FONT;
		url = intent.getStringExtra("url");
		themeId = intent.getStringExtra("themeId");
		Log.d("tag", path);
		// The name is the text after the last slash: "a/b/c.zip" gives "c.zip". A URL with no
		// slash gives the whole string, because lastIndexOf returns -1. A missing url extra throws
		// here.
		this.name = url.substring(url.lastIndexOf("/") + 1);

		// 初始化通知栏
		intents = new Intent(FontService.this, PersonalThemeActivity.class);
		this.updateNotificationManager = (NotificationManager) FontService.this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		this.updateNotification = new Notification();
		this.updateNotification.tickerText = "开始下载";
		this.updateNotification.icon = android.R.drawable.stat_notify_chat;
		this.updateNotification.when = System.currentTimeMillis();
		// 通知栏跳转Intent
		this.updatePendingIntent = PendingIntent.getActivity(
				FontService.this, 0, intents,
				PendingIntent.FLAG_UPDATE_CURRENT);
		this.updateNotification.contentIntent = updatePendingIntent;
		this.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
		// Id 0 is reused by every later update, so progress and the result replace this one entry
		// instead of adding new ones.
		this.updateNotificationManager.notify(0,
				this.updateNotification);

		try {
			this.downloadUpdateFile(url, name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns while the download is still running; the outcome arrives later through
		// updateHandler.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, the main
	 * thread, so handleMessage runs there even when download callbacks arrive from another thread.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_COMPLETE:

				FontService.this.updateNotification.defaults = Notification.DEFAULT_SOUND;

				FontService.this.updateNotification.contentIntent = FontService.this.updatePendingIntent;
				FontService.this.updateNotification.tickerText = "下载完成";
				FontService.this.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				// Cancels id 0 and then posts it again, so the entry reappears with the completion
				// ticker and the sound default.
				updateNotificationManager.cancel(0);
				updateNotificationManager.notify(0,
						FontService.this.updateNotification);

				// 解压字体包
				if (file.exists()) {

					try {
						// Extracts into /data/data/<package>/font/. An unzip failure is only
						// printed, and the broadcast below is still sent.
						ZipUtils.upZipFile(file, "/data/data/"
								+ FontService.this.getPackageName() + "/"
								+ "font" + "/");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Intent intent = new Intent();
				// Receivers learn from this action and its themeId extra that the package is in
				// place; SkinService sends the same action string.
				intent.setAction("CHNAGE_SKIN_STATUS_BROADCASE");
				intent.putExtra("themeId", themeId);
				FontService.this.sendBroadcast(intent);
				break;
			case DOWNLOAD_FAIL:
				FontService.this.updateNotification.contentIntent = FontService.this.updatePendingIntent;
				FontService.this.updateNotification.tickerText = "下载失败";
				FontService.this.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.cancel(0);
				updateNotificationManager.notify(0,
						FontService.this.updateNotification);

				break;
			}
		}
	};

	public void downloadUpdateFile(String url, final String name)
			throws Exception {
		// A single Message is obtained up front and filled by whichever of the success or failure
		// callbacks fires, because a Message can be sent only once.
		final Message message = updateHandler.obtainMessage();
		DownloadUtil.get().download(MSCApplication.getInstance().getApplicationContext(), url, new DownloadUtil.OnDownloadListener() {
			@Override
			public void onDownloadSuccess(File f) {
				FontService.this.file =f;
				message.what = DOWNLOAD_COMPLETE;
				updateHandler.sendMessage(message);
			}

			@Override
			public void onDownloading(int progress) {
				if(progress!=0){
					// Shifts the reported progress up by 5 before showing it: a callback of 50
					// shows "55%" and broadcasts percent 55. A progress of 0 updates nothing.
					int len=progress+5;
					FontService.this.updateNotification.tickerText = len+"%";
					updateNotificationManager.notify(0,
							FontService.this.updateNotification);

					Intent intent = new Intent();
					intent.setAction("SKIN_DOWNLOAD_PROGRESS_BROADCAST");
					intent.putExtra("percent",len);
					FontService.this.sendBroadcast(intent);
				}

			}

			@Override
			public void onDownloadFailed() {
				message.what = DOWNLOAD_FAIL;
				updateHandler.sendMessage(message);
			}
		});

	}


}
