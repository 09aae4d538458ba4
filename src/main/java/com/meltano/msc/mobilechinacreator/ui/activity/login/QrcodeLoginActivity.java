/*
 * Confirms a login that was started by scanning a QR code, using the extras detail and event from
 * the launching intent. initView picks the picture and prompt from event, puts detail into the
 * request map as tokenId, and wires up the buttons. The login button calls the server with event
 * as the call name and map as the parameters; on success the callback posts LOGIN_OK to handle,
 * which shows a toast and closes the screen.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

public class QrcodeLoginActivity extends BaseMSCActivity {
	private TextView title;
	private Button app_cancellogin;
	private Button app_login;
	private ImageView pic_login;
	private TextView login_certain;
	private String detail;// 信息登录二维码中转id
	/**
	 * Serves both as the server call name and as the switch between the portal and the watch
	 * wording.
	 */
	private String event;
	private Map<String, Object> map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_login);
		initView();
		StatusBarUtil.setStatuBar(this);
	}

	private void initView() {
		title = (TextView) this.findViewById(R.id.common_title_view);
		title.setText("二维码登录");
		this.app_cancellogin = (Button) this.findViewById(R.id.app_cancellogin);
		this.app_login = (Button) this.findViewById(R.id.app_login);
		this.pic_login = (ImageView) this.findViewById(R.id.login_image);
		this.login_certain = (TextView) this.findViewById(R.id.login_certain);
		View leftBack=WindowTitleUtil.getLeftBackLayout(this);
		final Intent intent = getIntent();
		detail = intent.getStringExtra("detail");
		event = intent.getStringExtra("event");
		// The event extra must be present, because calling equals on a null value throws before
		// any listener is wired.
		if (event.equals("portalLogin")) {
			pic_login.setImageResource(R.drawable.adz);
			login_certain.setText("示例门户登录确认");
		} else {
			pic_login.setImageResource(R.drawable.login_certain_table);
			login_certain.setText("智能手表登录确认");
		}
		map = new HashMap<String, Object>();
		// Built once here and reused for every login tap, so repeated taps send the same token.
		map.put("tokenId", detail);

		// 设置点击监听器
		leftBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				QrcodeLoginActivity.this.finish();

			}
		});

		app_cancellogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QrcodeLoginActivity.this.finish();
			}
		});

		app_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				ServerEngine.serverCall(event, map, new ServerCallback() {
					@Override
					public boolean serverCallback(String eventName,
							Map<String, Object> result, boolean success, int errorCode,
							String errorMessage, Map<String, Object> params) {
						// Only a non-null result with success closes the screen; any failure
						// leaves it open with no message, so the user can tap again.
						if (result != null) {
							if (success) {
								handle.sendEmptyMessage(LOGIN_OK);
							}
						}
						return false;
					}

				});
			}
		});
	}

	/**
	 * Message code shared by the login callback and handle; handle ignores every other code.
	 */
	private final int LOGIN_OK = 1000;

	/**
	 * Created on the thread that builds the activity, so the toast and finish run there rather
	 * than inside the server callback.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOGIN_OK) {
				ToastManager.getInstance(QrcodeLoginActivity.this).showToast("登录成功", 0);
				QrcodeLoginActivity.this.finish();
			}
		}
	};


}
