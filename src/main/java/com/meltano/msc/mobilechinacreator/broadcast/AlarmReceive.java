/*
 * Starts MessageService, or shows chat alerts, in response to system and app broadcasts.
 * Heartbeat, unlock, boot and connectivity broadcasts start MessageService, and the "WHAT" extra
 * names the trigger. The data engine's message broadcast can raise a lock-screen alert or a
 * notification, or end the login. Every broadcast is ignored while no user id is set or while the
 * MQTT state is "ABANDON". The logout branch sets both of these, so later broadcasts do nothing
 * until they are set again.
 */
package com.meltano.msc.mobilechinacreator.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.SpUtils;
import com.meltano.msc.mobilechinacreator.ui.activity.task.AlertMessageActivity;
import com.meltano.msc.mobilechinacreator.uitls.NetworkUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;

/**
 * 监听心跳、解锁、开机、网络变化及消息广播
 * @ClassName: AlarmReceive
 * 
 */
public class AlarmReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("", "FLAG----AlarmReceive-ring...ring..." + intent.getAction() + "   userid=" + DE.getUserId());
		String action = intent.getAction();

		// This gate runs before any branch, so boot or network events cannot restart the service
		// after a logout.
		if (StringUtil.isBlank(DE.getUserId()) || DE.getMqttSettingState().equals("ABANDON")) {
			return;
		}

		// Heartbeat and unlock take the same path and differ only in their log text; both send
		// "HEART".
		if ("CSU_HEART_PACKAGE".equals(action)||Intent.ACTION_USER_PRESENT.equals(action)) {
			Log.d(action, action);
			if("CSU_HEART_PACKAGE".equals(action))
			{
				Log.d("RemoteMessageService", "心跳广播启动MessageService!");
			}
			else
			{
				Log.d("RemoteMessageService", "手机解锁启动MessageService!");
			}
			Intent service = new Intent(context, MessageService.class);
			service.putExtra("WHAT", "HEART");
			context.startService(service);
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {// 系统启动完成后启动服务程序
			Log.d("RemoteMessageService", "系统启动完成后启动MessageService!");
			Intent service = new Intent(context, MessageService.class);
			service.putExtra("WHAT", "BOOT");
			context.startService(service);
		}
		else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {// 网络变化处理
			// When there is no network the receiver returns without starting the service; only a
			// change that leaves a connection up sends "NET".
			if (!NetworkUtil.hasNetwork(context)) {
				Log.e("", "FLAG----AlarmReceive-ring...ring...not net  do mothing！！");
				return;
			} else {
				Log.d("RemoteMessageService", "网络变化启动MessageService!");
				Intent service = new Intent(context, MessageService.class);
				service.putExtra("WHAT", "NET");
				context.startService(service);
			}
		} else if (DE.getMessageBroadcastName().equals(action)) {

			// Reached when the action equals the broadcast name configured in
			// MSCApplication.initDE.
			String sessionId = intent.getStringExtra("sessionId");
			String senderId = intent.getStringExtra("senderId");

			KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			boolean flag = mKeyguardManager.inKeyguardRestrictedInputMode(); // 是否处于锁屏界面
			// The full-screen alert opens only on the lock screen and only for messages from
			// another user.
			if (flag && senderId != null && !senderId.equals(DE.getUserId())) {
				Intent mIntent = new Intent(context, AlertMessageActivity.class);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mIntent.putExtra("sessionId", sessionId);
				context.startActivity(mIntent);
			}

			// No notification is sent while MessageDetailViewActivity is open on this same
			// session.
			if (!("MessageDetailViewActivity".equals(MSCApplication.getInstance().currentAcivity) && sessionId
					.equals(MSCApplication.getInstance().currentSessionId))) {

				// "re_calculate_num" broadcasts and messages sent by the current user produce no
				// notification.
				if (sessionId.equals("re_calculate_num")) {// 处理其他端已读信息服务器重新计算未读
															// 的广播
				} else if (senderId == null || senderId.equals(DE.getUserId())) { // 处理自己发送的未读消息重复的问题
				} else {
					NotificationUtils.sendNotification(DE.getApplicationContext(), intent);
					// If the alert screen is already current, it is launched again with the new
					// session id.
					if ("AlertMessageActivity".equals(MSCApplication.getInstance().currentAcivity)) {

						Intent mIntent = new Intent(context, AlertMessageActivity.class);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mIntent.putExtra("sessionId", sessionId);
						context.startActivity(mIntent);
					}

				}
			}
			// Runs whether or not a notification was sent: it clears the credentials and sets
			// "ABANDON", which makes the gate at the top reject all later broadcasts.
			if ("login_destory".equals(sessionId) || "login_out".equals(sessionId)) {
				DE.setUserId("");
				DE.setUserPassword("");
				SpUtils.getInstance(context).setUserId("");
				DE.setMqttSettingState("ABANDON");
			}
		}
	}

}
