/*
 * Shows the update prompt and, as soon as it is constructed, asks the server through the
 * versionCheck call whether a newer version exists for the app's version code. The callback only
 * posts a code to mHandler, which updates the views on the thread that built the dialog: 0 fills
 * in the release notes and download URL and enables confirm, 1 reports the app as current, 3 and 4
 * toast a data or network failure. Confirm starts UpdataService with that URL; cancel records the
 * offered version under look_version. An IS_MUST_INSTALL of "Y" hides cancel and blocks dismissal
 * by an outside tap or the back key.
 */
package com.meltano.msc.mobilechinacreator.ui.views.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.service.UpdataService;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.util.HashMap;
import java.util.Map;

public class UpVersionDialog extends Dialog {


	private Context context;
	private Button confirm;
	private Button cancel;
	private TextView updateContent;
	private String url = "";
	private String versionCode = "";
	private String updateFlag = "";
	/**
	 * Set only by setMustInstall; it governs cancelability apart from the server's IS_MUST_INSTALL
	 * flag.
	 */
	private boolean mustInstall;

	public UpVersionDialog(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflate = LayoutInflater.from(context);
		View rootView = inflate.inflate(R.layout.activity_new_version, null);
		//去掉title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(rootView);

		init();
	}

	private void init(){
		confirm = (Button) findViewById(R.id.new_version_confirm);
		cancel = (Button) findViewById(R.id.new_version_cancel);
		updateContent = (TextView) findViewById(R.id.new_version_content);
		updateContent.setMovementMethod(LinkMovementMethod.getInstance());
		updateContent.setAutoLinkMask(Linkify.ALL);
		// The listener and mHandler are field initialisers, which run before the constructor body,
		// so they already exist when init uses them.
		confirm.setOnClickListener(onClickAvoidForceListener);
		cancel.setOnClickListener(onClickAvoidForceListener);
		// Must follow setOnClickListener, which makes the view clickable; confirm stays disabled
		// until case 0 has supplied a URL.
		confirm.setClickable(false);
		//点击外部区域取消
		this.setCanceledOnTouchOutside(true);
		//设置布局对齐
		this.getWindow().setGravity(Gravity.CENTER);
		//设置布局大小
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		// The cast above requires an Activity context; the window takes 90% of the display width
		// and 45% of its height, e.g. 972 x 864 on a 1080 x 1920 screen.
		this.getWindow().setLayout((int) (display.getWidth() * 0.9), (int) (display.getHeight() * 0.45));

		initDate();
	}

	private void initDate(){

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("appVersion", MSCApplication.getInstance().getVersionCode(context));

		DE.serverCall("versionCheck", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String callName, Map<String, Object> content, boolean mark, int code,
					String message, Map<String, Object> variable) {
				if (mark) {
					if (content != null && content.get("VERSION_ESN") != null) {
						Message msg = Message.obtain();
						msg.what = 0;
						msg.obj = content;
						mHandler.sendMessage(msg);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} else {

					// Code -1 is reported as a network failure, any other failure as a data
					// failure.
					if (code == -1) {
						mHandler.sendEmptyMessage(4);
					} else {

						mHandler.sendEmptyMessage(3);
					}
				}
				return false;
			}
		});
	}

	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!"Y".equals(updateFlag)) {
				dismiss();
			}
		}
		return false;
	}

	private void finishActivity(){
		if ("Y".equals(updateFlag)) {
			dismiss();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			// For a forced update, closing sends the user to the home screen and finishes the
			// hosting activity.
			context.startActivity(intent);
			((Activity) context).finish();
		}else{
			dismiss();
		}
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View paramView) {
			int i = paramView.getId();
			if (i == R.id.new_version_confirm) {

				Intent localIntent = new Intent(context, UpdataService.class);
				localIntent.putExtra("versionUrl", url);
				context.startService(localIntent);

				if ("Y".equals(updateFlag)) {
					// A forced update keeps the dialog open, only relabelling confirm, instead of
					// dismissing it.
					confirm.setText("后台下载中...");
				} else {
					ToastManager.getInstance(context).showToast("后台下载中...");
					dismiss();
				}
			} else if (i == R.id.new_version_cancel) {
				// Stores the offered version, still empty if the check never returned version
				// info.
				DE.setGlobalVar("look_version", versionCode);
				dismiss();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				confirm.setClickable(true);
				updateContent.setVisibility(View.VISIBLE);

				Map<String, Object> map = (Map<String, Object>) msg.obj;

				// 获取当前版本信息
				updateContent.setText(StringUtil.Object2String(map.get("VERSION_CONTENT")));
				updateContent.setAutoLinkMask(Linkify.ALL);
				updateFlag = StringUtil.Object2String(map.get("IS_MUST_INSTALL"));
				versionCode = StringUtil.Object2String(map.get("VERSION_ESN"));
				url = StringUtil.Object2String(map.get("FILENAME")).trim();
				Log.d("", "FLAG  Version url=" + url);
				// Blocks dismissal by an outside tap only when the update is forced.
				setCanceledOnTouchOutside("Y".equals(updateFlag) ? false : true);
				if ("Y".equals(updateFlag)) {
					cancel.setVisibility(View.GONE);
				}

				break;
			case 1:

				updateContent.setText("当前版本为最新版本！");
				break;
			case 3:

				ToastManager.getInstance(context).showToast("获取数据失败！");
				break;
			case 4:

				ToastManager.getInstance(context).showToast("网络失败！");
				break;
			}

		}

	};

	public void setMustInstall(boolean _mustInstall){
		mustInstall = _mustInstall;
		// Makes the dialog non-cancelable for a forced install; a later server reply whose
		// IS_MUST_INSTALL is not "Y" does not show the cancel button again.
		setCancelable(!_mustInstall);
		if(mustInstall)
			cancel.setVisibility(View.GONE);
		else
			cancel.setVisibility(View.VISIBLE);
	}
}
