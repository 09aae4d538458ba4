/*
 * Login screen that sends the typed account and password to the server's "loginCheck" call and, on
 * success, copies the returned profile into global values before opening MainActivity. The login
 * button posts WHAT_CLICK_LOGIN to mHandler, which hides the keyboard and calls checkingLogin().
 * The server callback posts either WHAT_LOGIN_OK with the result map or WHAT_LOGIN_ERR with an
 * error text back to the same handler, so the result is handled there. Two text watchers share the
 * field-length counters to enable the button only when both fields have text. Back, by key or by
 * the top-left view, goes to TouristActivity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.dataengine.SpUtils;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DensityUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.cookie.OpenIdUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.pwdjni.StoreJNI;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseMSCActivity {
	/** 点击登录按钮的消息 **/
	public static final int WHAT_CLICK_LOGIN = 1002;
	/** 登录成功 **/
	private static final int WHAT_LOGIN_OK = 1100;
	/** 登录失败 **/
	private static final int WHAT_LOGIN_ERR = 1101;
	/** 用户名、密码输入框及登录按钮 **/
	private EditText userNameEdit, userPwdEdit;
	private Button loginButton;
	/** 输入的用户名密码 **/
	private String userNameText, passwordText;
	/**
	 * Current lengths of the account and password fields, written by the onTextChanged callbacks
	 * and read by both afterTextChanged callbacks.
	 */
	private int account_count = 0, password_count = 0;
	private ImageView accountline, passwordline;
	private DictDataAccount dda;
	private View lin_return, account_layout;
	private ImageView remove_button_account, remove_button_pwd;
	private List<DictDataAccount> list;
	/**
	 * Filled from StoreJNI on each successful login and used as the key to encrypt the returned
	 * pwd.
	 */
	private String keyFromCpp = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login_main);
		initView();
		isNeedUserID = false;

		// 禁用登录界面滑动返回
		setSwipeBackEnable(false);
		// 设置沉浸式状态栏
		StatusBarUtil.setStatuBar(this);
		// Reset to "" after a successful login, just after this activity finishes.
		MSCApplication.getInstance().currentAcivity = "LoginActivity";
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initView() {
		TextView title_view = (TextView) findViewById(R.id.common_title_view);
		title_view.setVisibility(View.GONE);
		// 登入账号
		loginButton = (Button) findViewById(R.id.app_login);
		// 用户名-密码
		userNameEdit = (EditText) findViewById(R.id.edit_login_account);
		userPwdEdit = (EditText) findViewById(R.id.edit_login_password);
		accountline = (ImageView) findViewById(R.id.img_account);
		passwordline = (ImageView) findViewById(R.id.img_password);
		remove_button_account = (ImageView) findViewById(R.id.remove_button_account);
		remove_button_pwd = (ImageView) findViewById(R.id.remove_button_pwd);
		loginButton.setOnClickListener(onClickAvoidForceListener);

		lin_return = findViewById(R.id.common_top_left_textview);
		lin_return.setVisibility(View.VISIBLE);

		// The button starts disabled with the grey shape until both watchers see text in both
		// fields.
		loginButton.setBackgroundResource(R.drawable.shape_loigin_lv_item);
		loginButton.setEnabled(false);

		account_layout = findViewById(R.id.account_layout);
		LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) account_layout
				.getLayoutParams();
		// Top margin is 128 dp in pixels minus the status bar height, e.g. 384 px from dip2px and
		// a 72 px status bar give 312 px.
		layout.topMargin = DensityUtil.dip2px(this, 128)
				- StatusBarUtil.getStatusBarHeight(this);
		account_layout.setLayoutParams(layout);
		userPwdEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// onTextChanged runs before afterTextChanged, so the count is current when the
				// rule below reads it.
				password_count = s.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (password_count != 0) {
					remove_button_pwd.setVisibility(View.VISIBLE);

				} else {
					remove_button_pwd.setVisibility(View.GONE);
				}
				// The same enable rule is repeated in the account watcher; both copies must stay
				// in step.
				if (password_count != 0 && account_count != 0) {
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.shape_blue_btn);
				} else {
					loginButton
							.setBackgroundResource(R.drawable.shape_loigin_lv_item);
					loginButton.setEnabled(false);
				}
			}
		});
		userNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				account_count = s.length();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				if (account_count != 0) {
					remove_button_account.setVisibility(View.VISIBLE);

				} else {
					remove_button_account.setVisibility(View.GONE);
				}
				if (password_count != 0 && account_count != 0) {
					loginButton.setEnabled(true);
					loginButton.setBackgroundResource(R.drawable.shape_blue_btn);
				} else {
					loginButton
							.setBackgroundResource(R.drawable.shape_loigin_lv_item);
					loginButton.setEnabled(false);
				}
			}
		});
		remove_button_account.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires the account watcher, which hides this clear button and
				// disables login.
				userNameEdit.setText("");
			}
		});
		remove_button_pwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				userPwdEdit.setText("");
			}
		});

		// Same result as the back key: the tourist screen opens and the login screen closes.
		lin_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(LoginActivity.this,
						TouristActivity.class);
				startActivity(intent);
				finish();
			}
		});
		userNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		userPwdEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		/** 登录按钮监听 **/
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			/* 登录按钮被点击后的监听事件 */
			case R.id.app_login:

				// The message uses the same what value and map keys as LoginDialog, so this
				// handler's WHAT_CLICK_LOGIN case reads either form.
				Message msgButton = Message.obtain();
				HashMap<String, Object> userMap = new HashMap<String, Object>();
				userMap.put("username", userNameEdit.getText().toString());
				userMap.put("password", userPwdEdit.getText().toString());
				msgButton.obj = userMap;
				msgButton.what = WHAT_CLICK_LOGIN;
				mHandler.sendMessage(msgButton);
				break;
			default:
				break;
			}
		}
	};

	/** 异步消息处理器 **/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/* 处理登录按钮被点击的事件消息 */
			case WHAT_CLICK_LOGIN: {
				HashMap<String, String> hashMap = (HashMap<String, String>) msg.obj;
				userNameText = hashMap.get("username");
				passwordText = hashMap.get("password");
				// getCurrentFocus() supplies the window token; the focused field is what raised
				// the keyboard.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				checkingLogin();
			}
				break;

			/* 成功时的的事件消息 */
			case WHAT_LOGIN_OK: {
				// Closes the progress dialog that checkingLogin() opened before the request.
				closeProgress();
				// 移除本地保存Cookie
				OpenIdUtil.removeCookie(LoginActivity.this);
				// 清空已加关注的人
				DE.getAddedMembers().clear();
				// resultMap is the non-empty map from the loginCheck callback, with the profile
				// under "userinfo".
				Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
				Map<String, String> user = (Map<String, String>) resultMap
						.get("userinfo");

				// 设置是否全员账号
				DE.setGlobalVar("isall",
						(String) resultMap.get("isAll"));
				// userId is read with no null default, unlike the profile fields below.
				String userId = (String) user.get("userId");
				String orgId = "";
				if (user.get("refId") != null) {
					orgId = user.get("refId").toString();
				}
				String pswrd = "";
				if (user.get("pwd") != null) {
					pswrd = user.get("pwd").toString();
				}

				// 通过so文件获取加密明文密码的密钥
				keyFromCpp = StoreJNI.stringFromJNI();
				// 使用取出的加密密钥来加密明文密码
				String password = DES
						.encryptDES(pswrd, keyFromCpp);
				// AdvertisementActivity.jump() tests DE.getUserId() for blank to choose between
				// MainActivity and TouristActivity.
				SpUtils.getInstance(LoginActivity.this).setUserId(userId);

				// 设置全局用户
				DE.setUserId(userId);
				DE.setOrgId(orgId);
				DE.setUserPassword(password);
				// Each optional field below falls back to "" when its key is missing, so
				// setGlobalVar gets no null from these fields.
				String open_notice = "";
				if (resultMap.get("open_notice") != null) {
					open_notice = resultMap.get("open_notice").toString();
				}
				DE.setGlobalVar("open_notice", open_notice);
				String realUserId = "";
				if (user.get("realUserId") != null) {
					realUserId = user.get("realUserId").toString();
				}
				DE.setGlobalVar("realUserId", realUserId);
				// 保存用户输入的账号
				DE.setGlobalVar("USER_REALID", userNameText);
				String userName = "";
				if (user.get("userName") != null) {
					userName = user.get("userName").toString();
				}
				DE.setGlobalVar("userName", userName);
				String type = "";
				if (user.get("type") != null) {
					type = user.get("type").toString();
				}
				DE.setGlobalVar("type", type);
				String sex = "";
				if (user.get("sex") != null) {
					sex = user.get("sex").toString();
				}
				DE.setGlobalVar("sex", sex);
				String dept = "";
				if (user.get("dept") != null) {
					dept = user.get("dept").toString();
				}
				DE.setGlobalVar("dept", dept);
				String profName = "";
				if (user.get("profName") != null) {
					profName = user.get("profName").toString();
				}
				DE.setGlobalVar("profName", profName);
				String className = "";
				if (user.get("className") != null) {
					className = user.get("className").toString();
				}
				DE.setGlobalVar("className", className);
				String headImg = "";
				if (user.get("headImg") != null) {
					headImg = user.get("headImg").toString();
				}
				DE.setGlobalVar("headImg", headImg);
				String friendRange = "";
				if (user.get("friendRange") != null) {
					friendRange = user.get("friendRange").toString();
				}
				DE.setGlobalVar("friendRange", friendRange);
				String fixedTel = "";
				if (user.get("fixedTel") != null) {
					fixedTel = user.get("fixedTel").toString();
				}
				DE.setGlobalVar("fixedTel", fixedTel);
				String phone = "";
				if (user.get("phone") != null) {
					phone = user.get("phone").toString();
				}
				DE.setGlobalVar("phone", phone);
				String qq = "";
				if (user.get("qq") != null) {
					qq = user.get("qq").toString();
				}
				DE.setGlobalVar("qq", qq);
				String email = "";
				if (user.get("email") != null) {
					email = user.get("email").toString();
				}
				DE.setGlobalVar("email", email);
				String address = "";
				if (user.get("address") != null) {
					address = user.get("address").toString();
				}
				DE.setGlobalVar("address", address);
				String nickName = "";
				if (user.get("nickName") != null) {
					nickName = user.get("nickName").toString();
				}
				DE.setGlobalVar("nickName", nickName);
				String prov = "";
				if (user.get("prov") != null) {
					prov = user.get("prov").toString();
				}
				DE.setGlobalVar("prov", prov);
				String city = "";
				if (user.get("city") != null) {
					city = user.get("city").toString();
				}
				DE.setGlobalVar("city", city);
				String userTags = "";
				if (user.get("userTags") != null) {
					userTags = user.get("userTags").toString();
				}
				DE.setGlobalVar("userTags", userTags);

				// With no workStatus the state becomes "空闲" and workinfo "0"; with one, only
				// workstate is set and workinfo keeps its earlier value.
				if (user.get("workStatus") == null) {
					DE.setGlobalVar("workstate", "空闲");
					DE.setGlobalVar("workinfo", "0");
				} else {
					DE.setGlobalVar("workstate", user.get("workStatus")
							.toString());
				}
				// 亲情号码状态
				String linkInfoState = "";
				if (user.get("linkInfoState") != null) {
					linkInfoState = user.get("linkInfoState").toString();
				}
				// The key is prefixed with the user id, e.g. userId "42" stores under
				// "42linkInfoState", so each account keeps its own value.
				DE.setGlobalVar(userId + "linkInfoState",
						linkInfoState);

				// 跳转到主界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
				// 设置当前activity的tag
				MSCApplication.getInstance().currentAcivity = "";

				break;
			}
			/* 失败时的的事件消息 */
			case WHAT_LOGIN_ERR:
				// For this case msg.obj is the error text chosen in the server callback.
				closeProgress();
				ToastManager.getInstance(LoginActivity.this).showToast(
						msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/** 检查登录 **/
	private void checkingLogin() {
		// An empty field shows login_show_message and returns before the progress dialog or any
		// request.
		if ("".equals(passwordText) || "".equals(userNameText)) {
			ToastManager.getInstance(LoginActivity.this).showToast(
					getResources().getString(R.string.login_show_message));
			return;
		}
		String version = MSCApplication.getInstance().getVersionCode(
				MSCApplication.getInstance());
		showProgress();
		//调用登录接口然后跳转界面
		Map<String, Object> userMap = new HashMap<String, Object>();
		// The address book version is stored per account name, e.g. "user1AddressBookVersion"; "0"
		// is sent when none is stored.
		String addressBookVersion=DE.getGlobalVar(userNameText+"AddressBookVersion");
		userMap.put("USER_NAME", userNameText);
		userMap.put("appVersion", version);
		userMap.put("USER_PASSWORD", passwordText);
		userMap.put("AddressBookVersion", addressBookVersion==null?"0":addressBookVersion);
		ServerEngine.serverCall("loginCheck", userMap, new ServerCallback() {

			@Override
			public boolean serverCallback(String uid, Map<String, Object> map,
										  boolean success, int resultCode, String errMsg,
										  Map<String, Object> params) {
				Message msg = Message.obtain();
				// Success also needs a non-empty map; otherwise resultCode -1 gives a fixed
				// network-failure text and other codes pass errMsg through.
				if (success && map != null && map.size() > 0) {
					msg.obj = map;
				} else {
					if (resultCode == -1) {
						msg.obj = "登陆失败，请检查网络！";
					} else {
						msg.obj = errMsg;
					}
				}
				// The case is chosen from the payload's type: a map means success, anything else
				// is treated as an error.
				msg.what = (msg.obj instanceof Map) ? WHAT_LOGIN_OK : WHAT_LOGIN_ERR;
				// The callback returns whether the message was queued on mHandler.
				return mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * 按键事件的监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The tourist screen opens and this activity finishes, after which super.onKeyDown still
		// runs.
		case KeyEvent.KEYCODE_BACK:
			Intent intent = new Intent(LoginActivity.this,
					TouristActivity.class);
			startActivity(intent);
			this.finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
