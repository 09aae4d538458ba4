/*
 * Edits the user's email and a two-checkbox link-info state (friend, group) and saves both when
 * the screen pauses. initview fills the email from the DE global "email" and the boxes from the
 * per-user global "<userId>linkInfoState". onPause validates and stores the email locally, encodes
 * the boxes as "0" to "3", sends that to "updateUserInfo", and starts MineInfoActivity with the
 * typed email. The back tap calls onPause itself and then sets saved, so the real pause that
 * follows skips a second save; onResume clears the flag.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.MineInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PersonalEmailSettig extends BaseMSCActivity {
	private static final int WHAT_UPLOADFILE = 1000;
	private static final int WHAT_REFLAS = 1001;
	private static final int WHAT_FAIL = 1002;
	private TextView topTitleTextView;

	private View returnButton;// 返回箭头
	/**
	 * Codes the update callback posts to mHandler; only the error code is ever sent.
	 */
	private static final int UPDATE_INFO_OK = 1200;
	private static final int UPDATE_INFO_ERROR = 1201;
	private CheckBox frindCb;
	private CheckBox groupCb;
	private EditText email;
	// Set by the back tap, which has already saved; the pause that follows then skips its save.
	private boolean saved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_email_setting);
		StatusBarUtil.setStatuBar(this);
		initview();
	}

	private void initview() {
		this.findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		frindCb = ((CheckBox) findViewById(R.id.personal_checkbox_friend));
		groupCb = ((CheckBox) findViewById(R.id.personal_checkbox_group));
		topTitleTextView = ((TextView) this.findViewById(R.id.common_title_view));
		email = ((EditText) findViewById(R.id.personal_et_mail));
		email.setText(DE.getGlobalVar("email") == null ? "" : DE.getGlobalVar("email").toString());
		topTitleTextView.setText("邮箱");
		// Read mapping: "1" is friend only, "2" is group only, and "0" is neither. Anything else,
		// including null or the "3" that onPause writes, checks both boxes.
		String state = DE.getGlobalVar(DE.getUserId() + "linkInfoState");
		if ("1".equals(state)) {
			frindCb.setChecked(true);
			groupCb.setChecked(false);
		} else if ("2".equals(state)) {
			frindCb.setChecked(false);
			groupCb.setChecked(true);
		} else if ("0".equals(state)) {
			frindCb.setChecked(false);
			groupCb.setChecked(false);
		} else {
			frindCb.setChecked(true);
			groupCb.setChecked(true);
		}
		returnButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Back runs the same save-and-navigate path as a pause once; this activity is not
				// finished here.
				onPause();
				saved = true;
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		saved = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (saved) {
			return;
		}
		saveEmail();
		Map<String, Object> param = new HashMap<String, Object>();
		String state = "0";
		// Inverse of initview's mapping: both checked gives "3", group only "2", friend only "1",
		// and neither keeps "0". For example, friend only sends "1", and reading that back checks
		// just the friend box.
		if (groupCb.isChecked() && frindCb.isChecked()) {
			state = "3";
		} else if (groupCb.isChecked() || frindCb.isChecked()) {
			if (groupCb.isChecked() && !frindCb.isChecked()) {
				state = "2";
			} else if (!groupCb.isChecked() && frindCb.isChecked()) {
				state = "1";
			}

		}
		// A final copy lets the anonymous callback write the same value it sent into the cached
		// global.
		final String savedState = state;
		param.put("linkInfoState", savedState);
		ServerEngine.serverCall("updateUserInfo", param, new ServerCallback() {
			@Override
			public boolean serverCallback(String serviceKey, Map<String, Object> data, boolean isOK, int statusCode, String message, Map<String, Object> params) {
				Message msg = Message.obtain();
				if (isOK) {
					// Assumes data holds a Boolean "result" whenever isOK is true. The cached
					// state changes only when result is true, so a failed update leaves the old
					// state in place.
					boolean result = (Boolean) data.get("result");
					if (result) {
						msg.what = UPDATE_INFO_OK;

						DE.setGlobalVar(DE.getUserId() + "linkInfoState", savedState);
					} else {
						msg.what = UPDATE_INFO_ERROR;
						mHandler.sendMessage(msg);
					}

				} else {
					msg.what = UPDATE_INFO_ERROR;
					mHandler.sendMessage(msg);
				}
				return true;
			}
		}, false);
		// Runs on every pause that was not skipped. The typed text is passed as the "email" extra
		// whether or not saveEmail accepted it.
		Intent intent = new Intent(this, MineInfoActivity.class);
		intent.putExtra("email", email.getText().toString());
		startActivity(intent);
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

		}
	};

	/**
	 * 邮箱地址格式验证
	 */
	public static boolean isEmail(String strEmail) {
		// Null or empty counts as valid, so clearing the field saves an empty email instead of
		// showing the error toast.
		if (strEmail == null || strEmail.equals(""))
			return true;
		String strPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	private void saveEmail() {
		// An invalid address only shows a toast and leaves the "email" global unchanged; the
		// link-state update in onPause still goes ahead.
		if (!isEmail(email.getText().toString())) {
			ToastManager.getInstance(this).showToast("修改失败，请输入正确的邮箱地址！");

		} else {
			DE.setGlobalVar("email", StringUtil.Object2String(email.getText()));
		}
	}

}
