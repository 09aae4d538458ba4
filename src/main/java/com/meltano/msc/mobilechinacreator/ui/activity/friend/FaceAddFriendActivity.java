/*
 * Runs the face-to-face friend flow. The user either asks the server for a numeric code to show
 * the other person, or types in a code received from them. Each server call answers through a
 * callback that posts a message to mHandler, and mHandler updates the views and shows toasts. A
 * successful code check triggers a refresh of the local address book, and the screen finishes only
 * after that refresh reports success. Generating a code also starts a TimeCount countdown that
 * locks the generate button until it ends; onDestroy cancels the countdown.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.friend;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 面对面加好友
 */
public class FaceAddFriendActivity extends BaseMSCActivity {
	private final static int CREATECODE_OK = 1001;// 生成验证码成功
	private final static int CREATECODE_ERROR = 1002;// 生成验证码失败
	private final static int ADD_OK = 1003;// 添加好友成功
	private final static int ADD_ERROR = 1004;// 添加好友失败
	private final static int UPDATE_CONTACT_OK = 1005;// 更新联系人
	private final static int UPDATE_CONTACT_ERR = 1006;
	
	private RelativeLayout ball_relative;//倒计时布局
	private RelativeLayout show_txt;//让对方面对面扫一扫
	private RelativeLayout your_code_tv;//您的验证码tv
	private RelativeLayout write_code_relaytive;//输入验证码布局
	private TextView show_txt_tv;//验证码
	private RelativeLayout relaytive;//输入验证码
	private TimeCount time;// 验证码获取倒计时
	/**
	 * Countdown length in seconds. creatorCode multiplies it by 1000, so 300 keeps the generate
	 * button locked for five minutes.
	 */
	private int timeCount = 300;// 验证码时间
	private TextView creatorCodeBtn;//生成验证码
	private TextView writecode;//手动输入验证码
	private TextView add_btn;//输入验证码布局的点击事件
	private EditText codeEdit;//输入验证码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_face_add_friend);
		StatusBarUtil.setStatuBar(this);
		//找到控件
		creatorCodeBtn=(TextView) findViewById(R.id.creatorcode);
		writecode=(TextView) findViewById(R.id.writecode);
		add_btn=(TextView) findViewById(R.id.add_btn);
		((TextView)findViewById(R.id.common_title_view)).setText("面对面加好友");
		
		ball_relative=(RelativeLayout) findViewById(R.id.ball_relative);
		your_code_tv=(RelativeLayout) findViewById(R.id.your_code_tv);
		show_txt_tv=(TextView) findViewById(R.id.show_txt_tv);
		
		codeEdit=(EditText) findViewById(R.id.write_edittext);
		relaytive=(RelativeLayout) findViewById(R.id.relaytive);
		write_code_relaytive=(RelativeLayout) findViewById(R.id.write_code_relaytive);
		show_txt=(RelativeLayout) findViewById(R.id.show_txt);
		creatorCodeBtn.setOnClickListener(listener);
		writecode.setOnClickListener(listener);
		add_btn.setOnClickListener(listener);
		
		//设置左侧点击事件
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Dispatches by view id. The writecode case hides the code-generation views and shows the
	 * manual-entry layout and add button, switching the screen into input mode.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View viewClicked) {

			switch (viewClicked.getId()) {
			case R.id.common_top_left_layout:// 返回按钮
				finish();
				break;
			case R.id.creatorcode:// 生成验证码
				creatorCode();
				break;
			case R.id.writecode:// 手动输入验证码
				creatorCodeBtn.setVisibility(View.GONE);
				ball_relative.setVisibility(View.GONE);
				show_txt.setVisibility(View.GONE);
				relaytive.setVisibility(View.GONE);
				show_txt.setVisibility(View.GONE);
				writecode.setVisibility(View.GONE);
				write_code_relaytive.setVisibility(View.VISIBLE);
				add_btn.setVisibility(View.VISIBLE);
				break;

			case R.id.add_btn:// 面对面加好友
				// The input is trimmed before both the emptiness check and the request, so a code
				// made only of spaces is rejected and " 123 " is sent as "123".
				if(!codeEdit.getText().toString().trim().equals("")){
					addFriend(codeEdit.getText().toString().trim());
				}else{
					ToastManager.getInstance(FaceAddFriendActivity.this).showToast("验证码不能为空");
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Receives the results posted by the three server callbacks. UPDATE_CONTACT_OK skips
	 * closeProgress because it only follows ADD_OK, which has already closed the dialog, and
	 * refresnContactAfterAddOK opens no new one.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case CREATECODE_OK:
				closeProgress();
				writecode.setVisibility(View.GONE);//手动输入
				ball_relative.setVisibility(View.GONE);//生成验证码按钮布局
				your_code_tv.setVisibility(View.VISIBLE);//您的验证码布局
				// msg.obj holds the code formatted in creatorCode; a null obj is shown as an empty
				// string.
				show_txt_tv.setText(msg.obj == null ? "" : msg.obj.toString());
				break;
			case ADD_OK:
				closeProgress();
				// The friend is now added on the server, but the screen stays open until the
				// address book refresh answers.
				refresnContactAfterAddOK();
				break;
			case ADD_ERROR:
			case UPDATE_CONTACT_ERR:
				closeProgress();
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast(
						String.valueOf(msg.obj));
				break;
			case CREATECODE_ERROR:
				closeProgress();
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast("获取随机验证码失败");
				break;
			case UPDATE_CONTACT_OK:
				ToastManager.getInstance(FaceAddFriendActivity.this).showToast("添加好友成功");
				FaceAddFriendActivity.this.finish();
				break;

			default:
				break;
			}
			return false;
		}
	});
	
	
	
	/**
	 * 生成验证码
	 */
	private void creatorCode() {
		// The code request sends an empty parameter map.
		Map<String, Object> parameter = new HashMap<String, Object>();
		showProgress();
		ServerEngine.serverCall("createFriendNumber", parameter, new ServerCallback() {
			@Override
			public boolean serverCallback(String servicecode,
					Map<String, Object> data, boolean isSuccee, int tag,
					String msg, Map<String, Object> extendedParameters) {
				Message message = Message.obtain();
				if (isSuccee) {
					// The pattern has no fraction digits, so a number such as 123456.0 is shown as
					// "123456". format(Object) requires data.get("number") to be a Number.
					DecimalFormat df = new DecimalFormat("######");

					message.obj = df.format(data.get("number"));// 验证码
					message.what = CREATECODE_OK;
					mHandler.sendMessage(message);

					// The button and timer changes go through runOnUiThread, so they run on the
					// main thread whichever thread calls back. The button stays unclickable and
					// gray while the countdown runs.
					runOnUiThread(new Thread() {
						public void run() {
							creatorCodeBtn.setClickable(false);// 设置按钮不可点击
							creatorCodeBtn.setBackgroundResource(R.color.gray_qian);
							// 开始倒计时
							time = new TimeCount(timeCount * 1000, 1000);
							time.start();
						}
					});
				} else {

					// On failure the generate button is made clickable again so the user can
					// retry.
					runOnUiThread(new Thread() {
						@Override
						public void run() {
							creatorCodeBtn.setClickable(true);
						}
					});

					message.what = CREATECODE_ERROR;
					mHandler.sendMessage(message);
				}
				return true;
			}
		}, false);
	}
	
	/**
	 * 验证验证码并添加好友
	 */
	private void addFriend(String num){
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("number", num); //验证码
		showProgress();
		ServerEngine.serverCall("validateFriendNumber", parameter, new ServerCallback() {
			@Override
			public boolean serverCallback(String servicecode,
										  Map<String, Object> data, boolean isSuccee, int tag,
										  String msg, Map<String, Object> extendedParameters) {
				Message message = Message.obtain();
				if (isSuccee) {
					DecimalFormat df = new DecimalFormat("######");
					// The result is formatted with the same digit-only pattern, so a numeric 0 or
					// 0.0 becomes "0", the only value treated as a pass.
					String result=df.format(data.get("result"));
					// 0 验证通过
					if ("0".equals(result)) {
						message.what = ADD_OK;
					} else {
						message.what = ADD_ERROR;
						// The server's resultInfo text becomes the toast shown by the ADD_ERROR
						// branch.
						message.obj =data.get("resultInfo").toString();
					}
				} else {
					// A failed call is reported with a fixed network-failure message rather than
					// the server msg.
					message.what = ADD_ERROR;
					message.obj = "网络连接失败";
				}
				mHandler.sendMessage(message);
				return true;
			}
		}, false);
	}
	
	
	/**
	 * 更新联系人
	 */
	private void refresnContactAfterAddOK() {
		Map<String, Object> parameter = new HashMap<String, Object>();
		// The address book version is stored per user, under the user id followed by
		// "AddressBookVersion". A missing value is sent as "0".
		String vsersion_txl = DE.getGlobalVar(DE
				.getUserRealId() + "AddressBookVersion");
		if (vsersion_txl == null) {
			vsersion_txl = "0";
		}
		parameter.put("AddressBookVersion", vsersion_txl);

		ServerEngine.serverCall("refreshAdBook", parameter,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String servicecode,
							Map<String, Object> data, boolean isSuccee,
							int tag, String msg,
							Map<String, Object> extendedParameters) {
						Message message = Message.obtain();
						// The local contact update runs before isSuccee is checked. A null data
						// map or a txl that is not a Map throws inside this try, and the catch
						// turns that into UPDATE_CONTACT_ERR with a fixed message.
						try {
							DE
									.getDataEngine()
									.updateLocalDBContacts(
											(Map<String, Object>) data
													.get("txl"), true, null,
											null);
							message.what = isSuccee ? UPDATE_CONTACT_OK
									: UPDATE_CONTACT_ERR;
							// The server msg is attached in both cases, but mHandler only shows it
							// on the error branch.
							message.obj = msg;
						} catch (Exception e) {
							message.what = UPDATE_CONTACT_ERR;
							message.obj = "添加好友失败：更新本地联系人失败！";
						}
						mHandler.sendMessage(message);
						return true;
					}
				}, false);
	}
	
	@Override
	protected void onDestroy() {
		// time is still null if no code was ever generated. Cancelling stops onTick and onFinish
		// from touching the button after the activity is gone.
		if (time != null) {
			time.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Shows the remaining seconds on the generate button. When time runs out it restores the
	 * button's text, background and clickability.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			creatorCodeBtn.setClickable(true);// 重新初始化按钮
			creatorCodeBtn.setText("生成验证码");
			creatorCodeBtn.setBackgroundResource(R.drawable.exit_btn_selector);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division truncates, so 299500 ms remaining shows "299秒".
			creatorCodeBtn.setText((millisUntilFinished / 1000) + "秒");
		}
	}
	
	
}
