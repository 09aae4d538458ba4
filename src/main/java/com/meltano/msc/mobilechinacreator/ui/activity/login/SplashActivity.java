/*
 * Decides where the app goes at launch. onCreate fills in default settings, builds intro pages for
 * users who have not seen them, asks for an ad picture path when a user id is stored, then calls
 * checkFirstIn. That either shows the agreement dialog or fetches the MQTT address and calls
 * toNext, which opens the next screen after a delay. On an app restart, checkingLogin instead
 * sends loginCheck with the stored password, and mHandler turns the reply into either a restored
 * session or a cleared one. JUMP_TO_WHERE and PicUrl are written by the ad callback and read by
 * both routing paths.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.dataengine.SpUtils;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.AgreementDialog;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.pwdjni.StoreJNI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends BaseMSCActivity {

	// 加载页面//
	private boolean JUMP_TO_WHERE = false;
	private String PicUrl = "";

	/**
	 * Filled with the three intro views in onCreate when the intro has not been seen.
	 */
	private ArrayList<View> pagerContents = new ArrayList<View>();

	/**
	 * Read once from SpUtils in onCreate; blank means there is no saved login.
	 */
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		isNeedUserID = false;
		isCanGuestReturn = false;
		MSCApplication.getInstance().currentAcivity = "SplashActivity";

		userId = SpUtils.getInstance(SplashActivity.this).getUserId();
		/**
		 * 关闭滑动关闭页面的功能
		 */
		setSwipeBackEnable(false);
		// 重启应用时尝试免密码登录
		if (getIntent().getBooleanExtra("restartapp", false)) {
			// With the restartapp extra, a forced-logout state shows a blocking dialog, and a
			// stored id in any other state goes to checkingLogin and returns. A blank id without
			// ABANDON falls through to the normal launch below.
			if (StringUtil.isBlank(userId)
					|| DE.getMqttSettingState().equals("ABANDON")) {
				if (DE.getMqttSettingState() != null
						&& DE.getMqttSettingState().equals("ABANDON")) {

					// The dialog cannot be cancelled, so the confirm button is the only way out,
					// and it leads to TouristActivity.
					new AlertDialog.Builder(this)
							.setTitle(R.string.hint)
							.setMessage("您的账号在其他地方登录，您已经被强制注销！")
							.setCancelable(false)
							.setPositiveButton(R.string.confirm_button,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent i = new Intent();
											i.setClass(SplashActivity.this,
													TouristActivity.class);
											startActivity(i);
											finish();
										}
									}).show();
					return;
				}
			} else {
				Log.d("Splashrestartapp", "FLAGLIFE-SplashActivity-restartapp--");
				checkingLogin();
				return;
			}
		}

		String currentVersion = MSCApplication.getInstance().getVersionCode(this);
		if (DE.getGlobalVar("LAST_REFRESH_CONTACT_TIME") == null) {
			DE.setGlobalVar("LAST_REFRESH_CONTACT_TIME", DateUtil.getCurrentDateTime());
		}
		// Each switch keeps its stored value and falls back to "ON" only when that value is blank.
		DE.setGlobalVar("ISVIBRATE", (StringUtil.isBlank(DE.getGlobalVar("ISVIBRATE"))) ? "ON"
				: DE.getGlobalVar("ISVIBRATE"));
		DE.setGlobalVar("ISSOUND", (StringUtil.isBlank(DE.getGlobalVar("ISSOUND"))) ? "ON"
				: DE.getGlobalVar("ISSOUND"));
		DE.setGlobalVar("ISAUTOSTART", (StringUtil.isBlank(DE.getGlobalVar("ISAUTOSTART"))) ? "ON"
				: DE.getGlobalVar("ISAUTOSTART"));
		DE.setGlobalVar(
				"SHOW_UNACTIVE_USER",
				(StringUtil.isBlank(DE.getGlobalVar("SHOW_UNACTIVE_USER"))) ? "ON"
						: DE.getGlobalVar("SHOW_UNACTIVE_USER"));
		// The intro is built when either key is missing. A missing new_version207 also clears the
		// stored user id and password and sets the marker, so this reset happens only once.
		if ((DE.getGlobalVar("new_version207") == null)
				|| (DE.getGlobalVar("look_introduce") == null)) {
			if (DE.getGlobalVar("new_version207") == null) {
				DE.setUserId("");
				DE.setUserPassword("");
				DE.setGlobalVar("new_version207", "true");
			}
			LayoutInflater inflater = LayoutInflater.from(this);
			View v1 = inflater.inflate(R.layout.layout_first_intrduce, null);
			v1.setBackgroundDrawable(loadBG(R.drawable.introduce_pic1));
			View v2 = inflater.inflate(R.layout.layout_second_intrduce, null);
			v2.setBackgroundDrawable(loadBG(R.drawable.introduce_pic2));
			View v3 = inflater.inflate(R.layout.layout_third_intrduce, null);
			v3.setBackgroundDrawable(loadBG(R.drawable.introduce_pic3));
			// Tapping the last page records the current version as seen and runs checkFirstIn
			// again, so the agreement dialog or the delayed jump follows.
			v3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DE.setGlobalVar("look_introduce", currentVersion);
					DE.setGlobalVar("new_version207", "true");
					checkFirstIn();
				}
			});

			pagerContents.add(v1);
			pagerContents.add(v2);
			pagerContents.add(v3);
		}

		// The ad request runs alongside checkFirstIn. Its result counts only if it arrives before
		// the routing code reads JUMP_TO_WHERE; otherwise MainActivity is chosen.
		if (!StringUtil.isBlank(userId)) { // 免登录
			Map<String, Object> map = new HashMap<String, Object>();
			ServerEngine.serverCall("getAppAdPath", map, new ServerCallback() {

				@Override
				public boolean serverCallback(String callname, Map<String, Object> data, boolean isSuccess, int status, String msg, Map<String, Object> requestData) {
					if (isSuccess && !StringUtil.isObjectBlank(data.get("adPicPath"))) {
						JUMP_TO_WHERE = true;
						PicUrl = (String) data.get("adPicPath");
					} else {
						JUMP_TO_WHERE = false;
						return false;
					}
					return true;
				}
			});
		}
		checkFirstIn();

	}

	private boolean showAgreementDialog;

	/**
	 * An empty or "true" firstIn means the agreement is not yet accepted, and only agree() sets it
	 * to "false". Otherwise getMqtt runs, mqttUrl is stored on success, and toNext runs either
	 * way, so a failed request still moves on.
	 */
	private void checkFirstIn() {
		String firstIn = DE.getGlobalVar("firstIn");
		if (TextUtils.isEmpty(firstIn) || "true".equals(firstIn)) {
			DE.setGlobalVar("firstIn", "true");// 记录是否第一次登陆
			initAgreementDialog();
		} else {
			ServerEngine.serverCall("getMqtt", new HashMap<String, Object>(), new ServerCallback() {
				public boolean serverCallback(String serverAction, Map<String, Object> map, boolean isSuccess, int status, String message, Map<String, Object> param) {
					if (isSuccess) {
						DE.setGlobalVar("mqttUrl", StringUtil.Object2String(map.get("mqttUrl")));
					}
					toNext();
					return false;
				}
			});
		}
	}

	private void toNext() {
		// Opens the next screen 1500 ms later. For example, logged in with PicUrl set gives
		// AdvertisementActivity with a PicUrl extra; not logged in gives TouristActivity.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				// The login test here is SpUtils.isLogin, while agree() tests whether userId is
				// blank.
				if (!SpUtils.getInstance(SplashActivity.this).isLogin()) {
					i.setClass(SplashActivity.this, TouristActivity.class);
				} else {
					DE.setUserId(userId);
					if (JUMP_TO_WHERE && PicUrl != null) {
						i.setClass(SplashActivity.this, AdvertisementActivity.class);
						i.putExtra("PicUrl", PicUrl);
					} else {
						i.setClass(SplashActivity.this, MainActivity.class);
					}
				}
				startActivity(i);
				finish();
			}
		}, 1500);
	}

	private void initAgreementDialog() {
		final AgreementDialog dialog = new AgreementDialog(this);
		// The flag limits showing to once per activity instance, even when checkFirstIn runs again
		// from the intro page.
		if (!showAgreementDialog) {
			dialog.show();
			showAgreementDialog = true;
		}
		dialog.setBtnClickListener(new AgreementDialog.AgreementDialogBtnClickListener() {
			@Override
			public void cancel() {
				// Declining closes the splash screen without opening any other screen.
				finish();
			}

			@Override
			public void agree() {
				dialog.dismiss();
				// Marks the agreement as accepted so later launches skip the dialog, then routes
				// the same way toNext does but with no delay.
				DE.setGlobalVar("firstIn", "false");
				Intent intent = new Intent();
				if (StringUtil.isBlank(userId)) { // 没有登录的话就跳转到游客界面
					intent.setClass(SplashActivity.this, TouristActivity.class);
				} else { // 已经登录就直接免登录到主页面
					DE.setUserId(userId);
					if (JUMP_TO_WHERE && PicUrl != null) {
						intent.setClass(SplashActivity.this, AdvertisementActivity.class);
						intent.putExtra("PicUrl", PicUrl);
					} else {
						intent.setClass(SplashActivity.this, MainActivity.class);
					}
				}
				startActivity(intent);
				finish();
			}

			@Override
			public void read() {
				// Opens the full agreement text on top; the dialog stays open behind it.
				startActivity(new Intent(SplashActivity.this, AgreementActivity.class));
			}
		});

	}

	/**
	 * Compares each running service's class name with MessageService. Returns false when nothing
	 * matches, including when the list is empty.
	 */
	public boolean isRunningMQTTService() {
		@SuppressWarnings("deprecation")
		ActivityManager myManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if (MessageService.class.getName()
					.equals(runningService.get(i).service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes as RGB_565, 2 bytes per pixel instead of 4 for ARGB_8888, to cut memory for
	 * full-screen backgrounds. If the resource is missing or reading fails, bitmap stays null and
	 * a drawable without a bitmap is returned instead of throwing.
	 */
	private BitmapDrawable loadBG(int drawableResId) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = this.getResources().openRawResource(drawableResId);
			try {
				bitmap = BitmapFactory.decodeStream(is, null, opt);
			} finally {
				// The finally block closes the stream even when decoding throws.
				is.close();
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * Receives the loginCheck result posted by checkingLogin. what 0 carries the reply map; what 1
	 * means the check failed.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // 返回成功
				Map<String, Object> map = (Map<String, Object>) msg.obj;
				// Expects the reply to hold a userinfo map. userId is cast to String, and any
				// other absent field is stored as "".
				Map<String, Object> map1 = (Map<String, Object>) map.get("userinfo");
				String id = (String) map1.get("userId");
				String orgId = map1.get("refId") != null ? map1.get("refId").toString() : "";
				String password = map1.get("pwd") != null ? map1.get("pwd").toString() : "";
				DE.setUserId(id);
				DE.setOrgId(orgId);
				String result = StoreJNI.stringFromJNI();
				// The password is encrypted with DES under the key from StoreJNI before it is
				// stored; checkingLogin decrypts it with the same key.
				DE.setUserPassword(DES.encryptDES(password, result));

				// 保存个人信息
				DE.setGlobalVar("readUserId",
						map1.get("realUserId") != null ? map1.get("realUserId").toString() : "");
				DE.setGlobalVar("userName", map1.get("userName") != null ? map1.get("userName").toString()
						: "");
				DE.setGlobalVar("type", map1.get("type") != null ? map1.get("type").toString() : "");
				DE.setGlobalVar("sex", map1.get("sex") != null ? map1.get("sex").toString() : "");
				DE.setGlobalVar("dept", map1.get("dept") != null ? map1.get("dept").toString() : "");
				DE.setGlobalVar("profName", map1.get("profName") != null ? map1.get("profName").toString()
						: "");
				DE.setGlobalVar("className", map1.get("className") != null ? map1.get("className").toString()
						: "");
				DE.setGlobalVar("headImg", map1.get("headImg") != null ? map1.get("headImg").toString() : "");
				DE.setGlobalVar("friendRange", map1.get("friendRange") != null ? map1.get("friendRange")
						.toString() : "");
				DE.setGlobalVar("fixedTel", map1.get("fixedTel") != null ? map1.get("fixedTel").toString()
						: "");
				DE.setGlobalVar("phone", map1.get("phone") != null ? map1.get("phone").toString() : "");
				DE.setGlobalVar("qq", map1.get("qq") != null ? map1.get("qq").toString() : "");
				DE.setGlobalVar("email", map1.get("email") != null ? map1.get("email").toString() : "");
				DE.setGlobalVar("address", map1.get("address") != null ? map1.get("address").toString() : "");
				DE.setGlobalVar("nickName", map1.get("nickName") != null ? map1.get("nickName").toString()
						: "");
				DE.setGlobalVar("prov", map1.get("prov") != null ? map1.get("prov").toString() : "");
				DE.setGlobalVar("city", map1.get("city") != null ? map1.get("city").toString() : "");
				DE.setGlobalVar("userTags", map1.get("userTags") != null ? map1.get("userTags").toString()
						: "");
				// The key is prefixed with the user id, so this state is kept per user.
				DE.setGlobalVar(id + "linkInfoState",
						map1.get("linkInfoState") != null ? map1.get("linkInfoState").toString() : "");

				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1: // 免登陆失败 清除公共组件
				// Clears the id, the password and the SpUtils id, and drops the DatabaseHelper, so
				// the next launch treats the user as logged out.
				DE.setUserId("");
				DatabaseHelper.destroyDatabaseHelper();
				DE.setUserPassword("");
				SpUtils.getInstance(SplashActivity.this).setUserId("");
				Intent i = new Intent();
				i.setClass(SplashActivity.this, TouristActivity.class);
				startActivity(i);
				finish();
				break;
			}

			return false;
		}
	});

	private void checkingLogin() {
		// A blank id, or a stored password that decrypts to blank, sets the MQTT state to ABANDON,
		// shows a toast and goes to TouristActivity.
		if (StringUtil.isBlank(userId)) {
			ToastManager.getInstance(this).showToast("登录状态已经失效，请您重新登录！");
			Intent i = new Intent();
			DE.setMqttSettingState("ABANDON");
			i.setClass(this, TouristActivity.class);
			startActivity(i);
			finish();
			return;
		}
		if (StringUtil.isBlank(DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()))) {
			ToastManager.getInstance(this).showToast("登录状态已经失效，请您重新登录！");
			Intent i = new Intent();
			DE.setMqttSettingState("ABANDON");
			i.setClass(this, TouristActivity.class);
			startActivity(i);
			finish();

			return;
		} else {

			Map<String, Object> params = new HashMap<String, Object>();

			// The address book version is stored under the user's real id; "0" is sent when none
			// is stored.
			String versionCode = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
			params.put("USER_NAME", DE.getUserId());
			params.put("SYSTEM", "loginCheck");
			params.put("USER_PASSWORD",
					DES.decryptDES(DE.getUserPassword(), StoreJNI.stringFromJNI()));
			params.put("AddressBookVersion", versionCode == null ? "0" : versionCode);
			ServerEngine.serverCall("loginCheck", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String serverAction, Map<String, Object> map, boolean isSuccess,
						int status, String message, Map<String, Object> param) {
					Log.d("", "FLAGLIFE--restaloginCheckrtapp--" + isSuccess);
					Message m = Message.obtain();
					// For example, a failed call with message "timeout" stores a String, giving
					// what 1, and a success with a non-empty map gives what 0. A null message also
					// gives what 1, because null is not a Map.
					if (!isSuccess || map == null || map.size() <= 0) {
						m.obj = message;
					} else {
						m.obj = map;
					}
					m.what = (m.obj instanceof Map) ? 0 : 1;
					return mHandler.sendMessage(m);
				}
			});
		}

	}
}
