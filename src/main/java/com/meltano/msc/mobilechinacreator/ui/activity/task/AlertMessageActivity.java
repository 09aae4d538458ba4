/*
 * Notification screen that can appear over the lock screen and shows the latest message of the
 * session named by the sessionId extra. initdata fills the views from the stored session or from
 * generic text. onNewIntent runs it again, together with a screen wake-up, when a new alert
 * arrives while this screen exists. Tapping the message opens the matching target and closes this
 * screen. MSCApplication.currentAcivity holds this screen's name while it is alive and is cleared
 * in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FriendVerifyListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;

@SuppressWarnings("deprecation")
public class AlertMessageActivity extends BaseMSCActivity {
	private TextView content;
	private View message_view;
	private TextView time;
	private TextView name;
	private MessageSession session = null;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// These flags let the window show over the lock screen, dismiss a non-secure keyguard,
		// turn the display on and keep it lit while visible.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_alert_message);
		this.setSwipeBackEnable(false);
		initView();
		initdata();
		MSCApplication.getInstance().currentAcivity = "AlertMessageActivity";
	}

	private void initView() {
		content = (TextView) this.findViewById(R.id.alert_message_content);
		time = (TextView) this.findViewById(R.id.alert_message_time);
		name = (TextView) this.findViewById(R.id.alert_message_name);
		message_view = this.findViewById(R.id.message_view);
		message_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent();
				// Friend-validation and group-join session ids go to the verification list, and
				// any other session opens its message detail with messtype "4". With no session
				// loaded, the main screen opens. The alert finishes afterwards in every case.
				if (!StringUtil.isObjEmpty(session)) {
					if ("cmd_friendValidate".equals(session.sess_id) || "cmd_applyToJoinGrp".equals(session.sess_id) || "cmd_sendJoinGrpRequest".equals(session.sess_id)) {
						Intent intent = new Intent();
						intent.setClass(AlertMessageActivity.this, FriendVerifyListActivity.class);
						intent.putExtra("sessionId", session.sess_id);
						AlertMessageActivity.this.startActivityForResult(intent, 1000);
					} else {
						it.setClass(AlertMessageActivity.this, MessageDetailViewActivity.class);
						it.putExtra("messtype", "4");
						it.putExtra("sessionId", session.sess_id);
						AlertMessageActivity.this.startActivity(it);
					}
				} else {
					it.setClass(AlertMessageActivity.this, MainActivity.class);
					AlertMessageActivity.this.startActivity(it);
				}
				AlertMessageActivity.this.finish();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d("intent", "onNewIntent");
		// Replacing the stored intent makes initdata read the new sessionId instead of the one
		// this screen was created with.
		this.setIntent(intent);
		initdata();
		wakeupScreen();
		MSCApplication.getInstance().currentAcivity = "AlertMessageActivity";
	}

	@SuppressWarnings("deprecation")
	private void wakeupScreen() {
		// An already lit screen returns early; otherwise acquiring a bright wake lock with
		// ACQUIRE_CAUSES_WAKEUP turns the display on, and the lock is released right after.
		PowerManager localPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (localPowerManager.isScreenOn())
			return;
		PowerManager.WakeLock localWakeLock = localPowerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		localWakeLock.acquire();
		localWakeLock.release();
	}

	/**
	 * 读取会话数据并显示
	 */
	private void initdata() {
		String session_id = this.getIntent().getStringExtra("sessionId");
		try {
			// A found session shows its badge count in brackets before its text. Otherwise generic
			// text is shown with the current time, replaced by an update notice for the
			// "new_version" id. A database error leaves the views as they were.
			session = MessageSessionDao.queryMsgSessionById(session_id);
			if (session != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				content.setText("[" + session.badgeNumber + "]" + session.text);
				name.setText(session.title);
				time.setText(DateUtil.getChinaDateStringByDateString(sdf.format(session.update_time)));
			} else {
				content.setText("您收到一条消息");
				name.setText("新消息");
				if ("new_version".equals(session_id)) {
					content.setText("发现新版本,请及时更新");
					name.setText("新版本提示");
				}
				time.setText(DateUtil.getCurrentYMDHMDateTime());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MSCApplication.getInstance().currentAcivity = "";
	}

	private void initGesture(){
	}
	
}
