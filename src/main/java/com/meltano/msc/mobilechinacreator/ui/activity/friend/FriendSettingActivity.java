/*
 * Lets the user choose whether teachers, students, both or neither may add them as friends.
 * onCreate loads the stored friendRange code into the two checkboxes, and the confirm button sends
 * the checkbox state to the server through updateFriendConfig. The new code is saved locally only
 * when the server reply succeeds. The callback then posts to mHandler, which closes the progress
 * dialog and shows a toast.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 好友设置页面
 */
public class FriendSettingActivity extends BaseMSCActivity {
	private final static int SETTING_OK = 1001;// 设置成功
	private final static int SETTING_ERROR = 1002;// 设置失败
	/**
	 * teacherCheck stands for the T letter of friendRange and studentCheck for the S letter.
	 */
	private CheckBox teacherCheck;
	private CheckBox studentCheck;
	private Button queryBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_setting);
		StatusBarUtil.setStatuBar(this);
		((TextView)findViewById(R.id.common_title_view)).setText("好友设置");
		teacherCheck = (CheckBox) findViewById(R.id.agree_all_checkbox);
		studentCheck = (CheckBox) findViewById(R.id.agree_some_checkbox);
		queryBtn = (Button) findViewById(R.id.query);
		//设置左侧点击事件
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// A stored value of S, T or TS sets the matching boxes. A blank value or any other string
		// leaves both boxes unchecked.
		String key = "friendRange";
		String valStr = DE.getGlobalVar(key);
		if (StringUtil.isBlank(valStr)) {
			teacherCheck.setChecked(false);
			studentCheck.setChecked(false);
		} else if ("S".equals(valStr)) {// 仅对学生开放
			teacherCheck.setChecked(false);
			studentCheck.setChecked(true);
		} else if ("T".equals(valStr)) {// 仅对老师开放
			teacherCheck.setChecked(true);
			studentCheck.setChecked(false);
		} else if ("TS".equals(valStr)) {// 对所有开放
			teacherCheck.setChecked(true);
			studentCheck.setChecked(true);
		}else{
			teacherCheck.setChecked(false);
			studentCheck.setChecked(false);
		}


		queryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateFriendConfig();//设置
			}
		});
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case SETTING_OK:
					closeProgress();
					ToastManager.getInstance(FriendSettingActivity.this).showToast("设置成功");
					break;
				case SETTING_ERROR:
					closeProgress();
					ToastManager.getInstance(FriendSettingActivity.this).showToast("设置失败，请检查您的网络");
					break;
				default:
					break;
			}
			return false;
		}

	});

	/**
	 * 更新好友设置
	 */
	private void updateFriendConfig() {
		Map<String, Object> parameter = new HashMap<String, Object>();
		showProgress();
		// Friend requests are accepted when at least one box is checked. With neither checked,
		// isFriendAccept becomes "0".
		String isFriendAccept = "1";
		if (teacherCheck.isChecked() || studentCheck.isChecked()) {
			isFriendAccept = "1";
		} else {
			isFriendAccept = "0";
		}
		parameter.put("isFriendAccept", isFriendAccept);

		// Both boxes give TS, one box gives T or S, and none gives an empty string. These are the
		// same codes onCreate reads back.
		if (teacherCheck.isChecked() && studentCheck.isChecked()) {// 所有人
			parameter.put("friendRange","TS");
		} else if(teacherCheck.isChecked() && !studentCheck.isChecked()){
			parameter.put("friendRange","T");// 老师
		} else if(studentCheck.isChecked() && !teacherCheck.isChecked()){
			parameter.put("friendRange","S");//学生
		}else{
			parameter.put("friendRange","");
		}


		// The code is captured before the call so that the callback stores exactly the value that
		// was sent.
		final String type = parameter.get("friendRange").toString();
		ServerEngine.serverCall("updateFriendConfig", parameter,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String servicecode,
												  Map<String, Object> data, boolean isSuccee,
												  int tag, String msg,
												  Map<String, Object> extendedParameters) {
						Message message = Message.obtain();
						if (isSuccee) {
							message.what = SETTING_OK;

							// The local copy changes only after the server accepts, so a failed
							// request leaves the previous setting to be shown next time.
							DE.setGlobalVar("friendRange", type);

							mHandler.sendMessage(message);
						} else {
							message.what = SETTING_ERROR;
							mHandler.sendMessage(message);
						}
						return true;
					}
				}, false);
	}
}
