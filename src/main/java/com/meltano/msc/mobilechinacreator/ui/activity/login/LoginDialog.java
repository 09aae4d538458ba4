/*
 * Dialog with no title that shows account and password fields, a login button and a call button.
 * The login button does no checking itself: it puts both field texts under "username" and
 * "password" into a WHAT_CLICK_LOGIN message and sends it to the Handler given to the constructor.
 * The call button starts an ACTION_CALL intent for a fixed tel: number through the context given
 * to the constructor.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;

import java.util.HashMap;

public class LoginDialog extends Dialog {
	/** 点击登录按钮的消息 **/
	public static final int WHAT_CLICK_LOGIN = 1002;

	/** 用户名、密码输入框及登录按钮 **/
	private EditText userNameEdit, userPwdEdit;

	private Button loginButton;

	private Context mcontext;
	private Handler mHandler;

	/**
	 * requestWindowFeature must run before setContentView, because Android throws when a feature
	 * is requested after content is added.
	 */
	public LoginDialog(Context context, Handler handler) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_dialog_login);
		mcontext = context;
		mHandler = handler;
		// 登入账号
		loginButton = (Button) findViewById(R.id.btn_dialogLogin);
		// 用户名-密码
		userNameEdit = (EditText) findViewById(R.id.edit_login_name);
		userPwdEdit = (EditText) findViewById(R.id.edit_login_pwd);
		loginButton.setOnClickListener(onClickAvoidForceListener);
		findViewById(R.id.btn_dialog_kefu_tel).setOnClickListener(
				onClickAvoidForceListener);
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		/** 登录按钮监听 **/
		@Override
		public void onClickAvoidForce(View v) {

			// Only the two ids wired in the constructor reach this listener; any other id is
			// ignored.
			int btnId = v.getId();
			if (btnId == R.id.btn_dialogLogin) {
				Message msgButton = Message.obtain();
				HashMap<String, Object> userMap = new HashMap<String, Object>();
				userMap.put("username", userNameEdit.getText().toString());
				userMap.put("password", userPwdEdit.getText().toString());
				msgButton.obj = userMap;
				msgButton.what = WHAT_CLICK_LOGIN;
				mHandler.sendMessage(msgButton);
			} else if (btnId == R.id.btn_dialog_kefu_tel) {
				// ACTION_CALL places the call directly; without the CALL_PHONE permission
				// startActivity throws a SecurityException.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ "0000-00000000"));
				mcontext.startActivity(intent);
			}

		}
	};
}
