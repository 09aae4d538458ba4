/*
 * Shows one user's profile from the "map" bundle extra and, depending on the "flag" extra, either
 * sends a friend request or answers a pending friend or group-join request. With flag "2", as
 * SearcherFriendActivity sends, an add button sends sendFriendReq with the typed message after
 * several checks. Otherwise accept and reject buttons appear, and accept calls addFriend or
 * acceptJoinGrp depending on whether sessionId is "cmd_friendValidate". Every server callback
 * reports through mHandler. After a successful accept, mHandler first refreshes the local address
 * book and then closes the screen with result -1.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VertifyFriendActivity extends BaseMSCActivity {

	private static final int ACCEPT_INFO_OK = 1000;
	private static final int ACCEPT_INFO_ERR = 1001;
	private static final int ADD_FRIEND_ERR = 1004;
	private static final int ADD_FRIEND_OK = 1003;
	private static final int UPDATE_CONTACT_OK = 1002;
	private static final int UPDATE_CONTACT_ERR = 1005;
	/**
	 * Profile fields of the shown user, taken from the intent. When the extra is missing, onCreate
	 * returns before any button listener is attached, so the click handlers never read a null map.
	 */
	private Map<String, Object> dataMap = null;
	private Contact cUser;
	private String groupId;
	/**
	 * Stays null on the flag "2" path, so isFriendValidate is false there.
	 */
	private String sessionId = null;
	private String successTip;
	private String flag = "";
	private TextView acceptBtn = null;
	private TextView rejectBtn = null;
	private TextView addFriendBtn = null;
	private EditText toFriendMessage;

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
				case R.id.btn_accept_btn:
					accept();
					break;
				case R.id.btn_reject_btn:
					reject();
					break;
				case R.id.add_friend_btn:
					if (DE.getUserId() != null && DE.getUserId().equals(dataMap.get("userId"))) {
						ToastManager.getInstance(VertifyFriendActivity.this).showToast("不能添加自己为好友！");
						break;
					}
					String relation = DE.getUserId() + "_" + dataMap.get("userId") + "_friend_" + DE.getUserId();
					if (dataMap.get("friendRange") == null) {
						ToastManager.getInstance(VertifyFriendActivity.this).showToast("对方暂未打开好友添加功能！");
						break;
					} else if (dataMap.get("friendRange").toString().contains("T".equals(DE.getGlobalVar("type")) ? "T" : "S")) {
						if(ContactDao.isMyFriend(dataMap.get("userId").toString())){
							ToastManager.getInstance(VertifyFriendActivity.this).showToast(dataMap.get("userName")+"已经在'我的好友'之中！");
							break;
						}
						// Only an exactly empty message is rejected; a message of spaces is sent
						// as typed.
						if (toFriendMessage.getText().toString().equals("")) {
							ToastManager.getInstance(VertifyFriendActivity.this).showToast("好友验证消息不能为空！");
							break;
						}
						addFriend(dataMap.get("userId").toString(), toFriendMessage.getText().toString());//添加好友操作
					} else {
						ToastManager.getInstance(VertifyFriendActivity.this).showToast("对方暂未打开好友添加功能！");
						break;
					}
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vertify_contact_detail);
		StatusBarUtil.setStatuBar(this);
		TextView titleTV = (TextView) findViewById(R.id.common_title_view);
		titleTV.setText("用户详情");
		View backLayout = (View) WindowTitleUtil.getLeftBackLayout(this);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		addFriendBtn = (TextView) findViewById(R.id.add_friend_btn);
		MyScrollView svLayout = (MyScrollView) findViewById(R.id.vertial_contact_layout);
		svLayout.setGestureDetector(mGestureDetector);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without the profile map, only the title and back button are set up, and the profile
		// views keep their layout defaults.
		if (getIntent().getBundleExtra("bundle") == null || getIntent().getBundleExtra("bundle").get("map") == null) {
			return;
		}
		dataMap = (HashMap<String, Object>) getIntent().getBundleExtra("bundle").get("map");
		flag = getIntent().getStringExtra("flag");
		// flag "2" is the outgoing-request mode: a message box and add button are shown, and the
		// incoming verification message row is hidden.
		if (flag.equals("2")) {
			toFriendMessage = (EditText) findViewById(R.id.to_friend_message);
			//延迟弹出软键盘
			final Timer timer = new Timer();
			// Shows the soft keyboard 500 ms after creation on the Timer's thread. The task then
			// cancels its own Timer so that thread does not stay alive.
			timer.schedule(new TimerTask() {
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					timer.cancel();
				}
			}, 500);
			addFriendBtn.setVisibility(View.VISIBLE);
			addFriendBtn.setOnClickListener(listener);
			findViewById(R.id.vertify_message_layout).setVisibility(View.GONE);
		} else {
			groupId = getIntent().getStringExtra("groupId");
			sessionId = getIntent().getStringExtra("sessionId");
			// Chosen once here and shown only when the address-book refresh after an accept
			// succeeds.
			successTip = isFriendValidate() ? "添加好友成功!" : "添加群成员成功!";
			String label = isFriendValidate() ? "通过好友" : "批准入群";
			findViewById(R.id.input_message_layout).setVisibility(View.GONE);
			acceptBtn = (TextView) findViewById(R.id.btn_accept_btn);
			rejectBtn = (TextView) findViewById(R.id.btn_reject_btn);
			acceptBtn.setText(label);
			acceptBtn.setVisibility(View.VISIBLE);
			rejectBtn.setVisibility(View.VISIBLE);
			acceptBtn.setOnClickListener(listener);
			rejectBtn.setOnClickListener(listener);
			// Builds "<me>_<them>_friend_<me>"; for me "u1" and them "u2" this gives
			// "u1_u2_friend_u1". If ContactDao already knows that relation, both buttons become
			// INVISIBLE, which keeps their layout space.
			String relation = DE.getUserId() + "_" + dataMap.get("userId") + "_friend_" + DE.getUserId();
			if (isFriendValidate() && ContactDao.isMyFriend(relation)) {
				acceptBtn.setVisibility(View.INVISIBLE);
				rejectBtn.setVisibility(View.INVISIBLE);
			}
		}
		getImageFetcherInstance(this).loadImage(this, StringUtil.Object2String(dataMap.get("headImg")), (ImageView) findViewById(R.id.friendImg));
		((TextView) findViewById(R.id.sex)).setText("性别："+StringUtil.Object2String(dataMap.get("sex")));
		// Type "T" is rendered as staff: the major and class rows are hidden, dept is labelled as
		// a department, and the name gets a staff suffix.
		if (!dataMap.get("type").equals("T")) {
			((TextView) findViewById(R.id.friendName)).setText(StringUtil.Object2String(dataMap.get("userName")));
			((TextView) findViewById(R.id.pro)).setText("专业："+StringUtil.Object2String(dataMap.get("profName")));
			((TextView) findViewById(R.id.classname)).setText("班级："+StringUtil.Object2String(dataMap.get("className")));
			((TextView) findViewById(R.id.dept)).setText("学院："+StringUtil.Object2String(dataMap.get("dept")));
		} else {
			findViewById(R.id.student_layout_pro).setVisibility(View.GONE);
			findViewById(R.id.class_layout).setVisibility(View.GONE);
			((TextView) findViewById(R.id.dept)).setText("部门："+StringUtil.Object2String(dataMap.get("dept")));
			((TextView) findViewById(R.id.friendName)).setText(StringUtil.Object2String(dataMap.get("userName")) + "(教职工)");
			((TextView) findViewById(R.id.pro)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.classname)).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.vertify_message)).setText("验证消息："+StringUtil.Object2String(dataMap.get("text")));
	}
	
	/**
	 * The same accept button serves friend requests and group-join requests, and sessionId selects
	 * which server call is made.
	 */
	private void accept() {
		if(isFriendValidate()){
			addFriendAsync();
		}else{
			acceptJoinGrpAsync();
		}
	}

	/**
	 * On failure the server's desc string travels in msg.obj and is shown as a toast by mHandler.
	 */
	private void addFriendAsync() {
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("friend_id",dataMap.get("userId"));
		showProgress();
		ServerEngine.serverCall("addFriend",m,new ServerCallback(){
			@Override
			public boolean serverCallback(String serverCode,Map<String, Object> data, boolean success,int errorId, 
					String desc, Map<String, Object> params) {
				Message msg = Message.obtain();
				if(success){
					msg.what = ACCEPT_INFO_OK;
				}else{
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = desc;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}
	
	/**
	 * groupId comes from the intent extra, so this path needs a non-null "groupId" for the join to
	 * name a group.
	 */
	private void acceptJoinGrpAsync() {
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("memberId",dataMap.get("userId"));
		m.put("groupId",groupId);
		showProgress();
		ServerEngine.serverCall("acceptJoinGrp",m,new ServerCallback(){
			@Override
			public boolean serverCallback(String serverCode,Map<String, Object> data, boolean success,int errorId, 
					String desc, Map<String, Object> params) {
				Message msg = Message.obtain();
				if(success){
					msg.what = ACCEPT_INFO_OK;
				}else{
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = desc;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	/**
	 * Rejecting makes no server call. It closes with -1 (Activity.RESULT_OK), the same result code
	 * a successful accept sets.
	 */
	private void reject() {
		Intent intent = new Intent();
		setResult(-1, intent);
		finish();
	}
	
/**
 * After ACCEPT_INFO_OK this handler starts an address-book refresh. The outcome of that refresh
 * comes back here as UPDATE_CONTACT_OK or UPDATE_CONTACT_ERR. Only UPDATE_CONTACT_OK shows
 * successTip; both close the screen with result -1.
 */
private Handler mHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case ACCEPT_INFO_OK:
					closeProgress();
					Map<String, Object> m = new HashMap<String, Object>();
					// The stored version is kept per real user id. When nothing is stored, "0" is
					// sent.
					String adversion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
					if (adversion == null) {
						adversion = "0";
					}
					m.put("AddressBookVersion", adversion);
					// The progress dialog was closed just above, so this refresh runs without one;
					// UPDATE_CONTACT_OK or UPDATE_CONTACT_ERR later ends the screen.
					ServerEngine.serverCall("refreshAdBook", m, new ServerCallback() {
						@Override
						public boolean serverCallback(String serverCode, Map<String, Object> data, boolean success, int errorId, String desc, Map<String, Object> params) {
							Message msg = Message.obtain();
							try {
								Map<String, Object> txl = (Map<String, Object>) data.get("txl");
								// The local contacts are updated whenever "txl" can be read, even
								// if success is false. success only chooses which message code
								// follows.
								DE.getDataEngine().updateLocalDBContacts(txl, true, null, null);
								msg.what = success ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
								msg.obj = desc;
							} catch (Exception e) {
								msg.what = UPDATE_CONTACT_ERR;
								msg.obj = "更新本地联系人失败！";
							}
							mHandler.sendMessage(msg);
							return true;
						}
					}, false);
					break;
				case ACCEPT_INFO_ERR:
					closeProgress();
					ToastManager.getInstance(VertifyFriendActivity.this).showToast(msg.obj.toString());
					break;
				case UPDATE_CONTACT_OK:
					closeProgress();
					ToastManager.getInstance(VertifyFriendActivity.this).showToast(successTip);
					Intent intent = new Intent();
					setResult(-1, intent);
					finish();
					break;
				case UPDATE_CONTACT_ERR:
					closeProgress();
					ToastManager.getInstance(VertifyFriendActivity.this).showToast(StringUtil.Object2String(msg.obj));
					setResult(-1, new Intent());
					finish();
					break;
				case ADD_FRIEND_ERR:
					closeProgress();
					ToastManager.getInstance(VertifyFriendActivity.this).showToast("发送好友验证消息失败");
					break;
				case ADD_FRIEND_OK:
					closeProgress();
					ToastManager.getInstance(VertifyFriendActivity.this).showToast("发送好友验证消息成功");
					// Unlike the accept path, a sent request finishes without calling setResult.
					finish();
					break;
				default:
					break;
			}
			// Returning false lets the Handler's own handleMessage run too; this anonymous Handler
			// does not override it, so that call does nothing.
			return false;
		}
	});

	/**
	 * A request counts as sent only when the call succeeds and data's "result" reads as "true".
	 * String.valueOf turns a missing result into "null", which is treated as a failure.
	 */
	protected void addFriend(String receiverId, String validateMsg) {
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("receiverId",receiverId);
		m.put("validateMsg",validateMsg);
		showProgress();
		ServerEngine.serverCall("sendFriendReq",m,new ServerCallback(){
			@Override
			public boolean serverCallback(String serverCode,Map<String, Object> data, boolean success,int errorId, 
					String desc, Map<String, Object> params) {
				Message msg = Message.obtain();
				if(success){
					if(String.valueOf(data.get("result")).equals("true")){
						msg.what = ADD_FRIEND_OK;
						mHandler.sendMessage(msg);
					}else{
						msg.what = ADD_FRIEND_ERR;
						mHandler.sendMessage(msg);
					}
				}else{
					msg.what = ADD_FRIEND_ERR;
					mHandler.sendMessage(msg);
				}
				return true;
			}
		}, false);
	}
	/**
	 * True only in the answer mode, when the caller passed "cmd_friendValidate" as sessionId. In
	 * flag "2" mode sessionId stays null, so this returns false.
	 */
	private boolean isFriendValidate(){
		return "cmd_friendValidate".equals(sessionId);
	}
}
