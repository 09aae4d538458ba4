/*
 * Shows message and new-version notifications from an Intent carrying a sessionId extra. The
 * public sendNotification throttles calls, fills the shared static builder, and then posts a
 * version notice, finishes a direct-message notice, or starts queryGroupInfoAsync for a group
 * session. That query's callback hands result, session, builder and intent to handler, which posts
 * only when the group's isNotify is "1". The private sendNotification posts only in the
 * background. con, builder, intent, session and currGroup are static and are overwritten on every
 * call.
 */
package com.meltano.msc.mobilechinacreator.uitls.notice;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationUtils {

	/**
	 * Builder vibration pattern: wait 500 ms, then vibrate for 1000 ms.
	 */
	private static long[] virabtetime = { 500, 1000 };

	private static NotificationManager mqNotificationManager;

	private static PendingIntent mqPendingIntent;

	private static NotificationCompat.Builder builder;

	private static SoundPool soundPool;

	private static Context con;

	private static Intent intent;

	private static Date lastShowTime;

	/**
	 * These serve both as notification ids and as PendingIntent request codes, so each new notice
	 * of a kind replaces the one of that kind already shown.
	 */
	private static int versionNotionCode = 10001;
	private static int commonNotionCode = 1000;

	private static Contact currGroup;
	private static final int QUERY_GROUP_INFO_OK = 1101;
	private static final int QUERY_GROUP_INFO_ERR = 1102;
	private static MessageSession session = null;

	public synchronized static void sendNotification(Context con, Intent intent) {

		if (lastShowTime != null) {

			// A call is dropped with no notice at all when DateUtil.getDiffByDate reports under 5
			// since lastShowTime.
			if (DateUtil.getDiffByDate(lastShowTime) < 5) {
				return;
			}

		}
		// This is set before the logout filter below, so login_destory and login_out calls also
		// restart the throttle window.
		lastShowTime = new Date();
		NotificationUtils.con = con;
		String ids = intent.getStringExtra("sessionId");
		if ("login_destory".equals(ids) || "login_out".equals(ids)) {
			return;
		}

		// Any sessionId other than new_version is handled as a message; a missing extra throws
		// NullPointerException at this equals.
		if (ids.equals("new_version") || ids.equals("login_destory")) {
			ids = "new_version";
		} else {
			ids = "new_message";
		}

		// 得到通知管理器
		mqNotificationManager = (NotificationManager) con
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mqPendingIntent = null;
		String id = "new_message";
		String name = "新的消息";
		// Every notice uses the new_message channel. Vibration and sound are off when the
		// ISVIBRATE or ISSOUND global is "OFF"; otherwise the pattern above and the raw beep
		// resource are used.
		builder = new NotificationCompat.Builder(con,
				"new_message")
				.setSmallIcon(com.meltano.msc.mobilechinacreator.R.drawable.ic_launcher)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setLargeIcon(
						BitmapFactory.decodeResource(con.getResources(),
								com.meltano.msc.mobilechinacreator.R.drawable.ic_launcher))
				.setVibrate(
						"OFF".equals(DE.getGlobalVar("ISVIBRATE")) ? null
								: virabtetime)
				.setSound(
						"OFF".equals(DE.getGlobalVar("ISSOUND")) ? null
								: Uri.parse("android.resource://"
										+ con.getPackageName()
										+ "/" + R.raw.beep))
				.setAutoCancel(true);
		// From Android 8.0 a notice only shows on a created channel, so the channel is registered
		// before any notify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Android8.0版本 通知适配
			// 该信道名称
			NotificationChannel notificationChannel = new NotificationChannel(
					id, name, NotificationManager.IMPORTANCE_DEFAULT);
			// 将新建的消息信道与NotificationManager一起使用
			mqNotificationManager.createNotificationChannel(notificationChannel);
		}

		// A fresh Intent is built for the tap action, copying sessionId and setting flag to
		// Notice; queryGroupInfoAsync captures this static field.
		NotificationUtils.intent = new Intent();
		NotificationUtils.intent.putExtra("flag", "Notice");
		NotificationUtils.intent.putExtra("sessionId", intent.getStringExtra("sessionId"));

		if ("new_version".equals(ids)) {
			NotificationUtils.intent.setClass(con, MainActivity.class);
			mqPendingIntent = PendingIntent.getActivity(con,
					versionNotionCode, NotificationUtils.intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentTitle("新版本");
			builder.setContentText("发现新版本");
			builder.setContentIntent(mqPendingIntent);
			mqNotificationManager.notify(versionNotionCode, builder.build());
		} else {
			try {
				session = MessageSessionDao
						.queryMsgSessionById(intent
								.getStringExtra("sessionId"));

				// Group sessions (type p2g, or an id containing usergrp) finish asynchronously
				// after a server query, so nothing is posted here.
				if (session != null
						&& ("p2g".equals(session.sessionType) || session.sess_id
								.contains("usergrp"))) {
					currGroup = ContactDao.getContactById(session.oppositeId);
					queryGroupInfoAsync();
				} else {

					if (intent.getStringExtra("sessionId")
							.equals("-1")) {
						return;
					}
					// With a stored session, the tap opens the detail screen on that session and
					// shows its title and text. Without one, it opens the main screen with generic
					// text.
					if (!StringUtil.isObjEmpty(session)) {

						NotificationUtils.intent.setClass(NotificationUtils.con,
								MessageDetailViewActivity.class);
						NotificationUtils.intent.putExtra(
								"messtype",
								"4");
						NotificationUtils.intent.putExtra("sessionId",
								session.sess_id);
						builder.setContentTitle(session.title);
						builder.setContentText(session.text);
					} else {
						NotificationUtils.intent.setClass(NotificationUtils.con,
								MainActivity.class);
						builder.setContentTitle("新消息");
						builder.setContentText("您收到一条消息");
					}
					mqPendingIntent = PendingIntent.getActivity(
							NotificationUtils.con, commonNotionCode, NotificationUtils.intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setContentIntent(mqPendingIntent);
					sendNotification(con);
				}

			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
	}

	private static void sendNotification(Context con) {
		// In the background the built notice is posted. In the foreground nothing is posted; only
		// the beep and the 100/1000 ms vibration run, each skipped when its global is "OFF".
		if (isBackground(con)) {

			mqNotificationManager.notify(commonNotionCode, builder.build());
		} else {

			if (!"OFF".equals(DE.getGlobalVar("ISSOUND"))) {
				if (soundPool != null) {
					soundPool.release();
				}
				soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
				final int sourceid = soundPool.load(con,
						com.meltano.msc.mobilechinacreator.R.raw.beep, 1);
				// Playback waits for onLoadComplete because load returns before the sample is
				// ready.
				soundPool
						.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
							public void onLoadComplete(SoundPool soundPool,
									int sampleId, int status) {
								soundPool.play(sourceid, 1, 1, 0, 0, 1);
							}
						});
			}
			if (!"OFF".equals(DE.getGlobalVar("ISVIBRATE"))) {
				Vibrator vibrator = (Vibrator) con
						.getSystemService(Context.VIBRATOR_SERVICE);
				long[] pattern = { 100, 1000 }; // 停止 开启
				vibrator.vibrate(pattern, -1);
			}
		}

	}

	public static void cancelAllNotification(Context con) {

		NotificationManager mNotificationManager = (NotificationManager) con
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
	}

	// 程序是否在后台运行
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> appProcesses = activityManager
				.getRunningTasks(1);
		if (!appProcesses.isEmpty()) {
			if (!appProcesses.get(0).topActivity.getPackageName().equals(
					context.getPackageName())) {
				return true;
			}
		}
		ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(processInfo);
		if (processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
			return true;
		}
		return false;
	}

	/**
	 * The no-arg Handler binds to the Looper of the thread that loads this class, so group results
	 * are handled on that thread, and that thread needs a Looper.
	 */
	static Handler handler = new Handler() {

		private String isNotify;

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// QUERY_GROUP_INFO_ERR is ignored, so a failed group query posts nothing.
			if (msg.what == QUERY_GROUP_INFO_OK) {
				// objs holds the result map, session, builder and intent in the order
				// queryGroupInfoAsync packs them. The result's group entry must be a map.
				Object[] objs = (Object[]) msg.obj;
				Map<String, Object> map = (Map<String, Object>) objs[0];
				MessageSession session = (MessageSession) objs[1];
				NotificationCompat.Builder builder = (NotificationCompat.Builder) objs[2];
				Intent intent = (Intent) objs[3];
				isNotify = (String) ((Map<String, Object>) map.get("group"))
						.get("isNotify");

				if (isNotify == null || !isNotify.equals("1")) {
					return;
				}
				if (!StringUtil.isObjEmpty(session)) {

					intent.setClass(NotificationUtils.con,
							MessageDetailViewActivity.class);
					intent.putExtra("messtype",
							"4");
					intent.putExtra("sessionId",
							session.sess_id);
					builder.setContentTitle(session.title);
					builder.setContentText(session.text);
				} else {
					intent.setClass(NotificationUtils.con, MainActivity.class);
					builder.setContentTitle("新消息");
					builder.setContentText("您收到一条消息");
				}
				mqPendingIntent = PendingIntent.getActivity(
						NotificationUtils.con, commonNotionCode, intent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(mqPendingIntent);
				// Takes the same class lock as the public sendNotification so that swapping
				// builder and posting do not interleave with a new call; con here is the static
				// field.
				synchronized (NotificationUtils.class) {
					NotificationUtils.builder = builder;
					sendNotification(con);
				}
			}
		};

	};

	/**
	 * 查询群信息并更新
	 * */
	private static void queryGroupInfoAsync() {

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("groupId", currGroup.ID);
		// Copies the current statics into finals so that a later call overwriting them does not
		// change this pending result; currGroup must be non-null.
		final MessageSession s = session;
		final NotificationCompat.Builder b = builder;
		final Intent i = intent;

		ServerEngine.serverCall("queryGroupInfo", param,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String str,
							Map<String, Object> result, boolean state,
							int errId, String err, Map<String, Object> params) {
						Message m = Message.obtain();
						m.what = state ? QUERY_GROUP_INFO_OK
								: QUERY_GROUP_INFO_ERR;
						m.obj = new Object[] { result, s, b, i };
						handler.sendMessage(m);
						return true;
					}
				});

	}

}
