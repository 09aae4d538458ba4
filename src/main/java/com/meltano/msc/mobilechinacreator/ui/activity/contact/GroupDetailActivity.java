/*
 * Shows and edits the settings of one chat group: it loads the group's Contact row from the
 * "groupid" extra, fills in name, creator, avatar and a join QR code, and lets the user rename,
 * leave, disband, add members or toggle message reminders. Each action makes a ServerEngine call
 * whose callback posts a code to mHandler. The handler updates or deletes the local "p2g_" message
 * session and refreshes the address book through updataLoackContacts, which posts a follow-up code
 * that closes the screen or returns to MainActivity. A receiver registered in onCreate and
 * unregistered in onDestroy reacts to broadcasts that concern this group's session.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 群设置
 * */

public class GroupDetailActivity extends BaseMSCActivity {

	/**
	 * Codes handled by mHandler. UPDATA_CONTACTS_ERR and the OK_AFTER_* codes are posted by
	 * updataLoackContacts after an address book refresh; the rest come straight from server
	 * callbacks.
	 */
	private static final int MODIFY_GROUPNAME_OK = 1001;
	private static final int MODIFY_GROUPNAME_ERR = 1002;
	private static final int EXIT_GROUPNAME_OK = 1006;
	private static final int DROP_GROUPNAME_OK = 1007;
	private static final int DROP_GROUPNAME_ERR = 1008;
	private static final int EXIT_GROUPNAME_ERR = 1009;
	private static final int UPDATA_CONTACTS_ERR = 1010;
	private static final int OK_AFTER_EXIT = 2006;
	private static final int OK_AFTER_DROP = 2007;
	private static final int OK_AFTER_MODEFY = 2001;
	private static final int GET_EWCOID_OK = 2008;
	private static final int GET_EWCOID_ERR = 2009;
	private static final int CHANGER_MSG_REMIND_OK = 2010;
	private static final int CHANGER_MSG_REMIND_ERR = 2011;
	private LinearLayout find_group_people_name_layout;
	private LinearLayout add_group_people;
	private Button drop;
	private Button exit;
	private Button modifyBtn;
	private EditText modify_edittext;
	private TextView groupName = null;
	/**
	 * Also forms the local message session id "p2g_" + groupid, used when updating, deleting and
	 * matching broadcasts.
	 */
	private String groupid;
	private ImageView zxingImg = null; 
	private CheckBox chkboMsgRemind = null;
	/**
	 * Stays null only if the lookup fails, in which case onCreate finishes early; the listener and
	 * handler dereference it without checks.
	 */
	private Contact curOrg = null;
	/**
	 * One listener serves every clickable view; it dispatches on the view id.
	 */
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View view) {
			switch (view.getId()) {
			case R.id.find_group_people_name_layout:
				Intent find_group_people_nameIntent = new Intent(
						GroupDetailActivity.this, GroupPeopleInfoActivity.class);
				find_group_people_nameIntent.putExtra("groupid", groupid);
				startActivity(find_group_people_nameIntent);
				break;

			case R.id.add_group_people_layout:
				addGrpMember();
				break;
			case R.id.exit:
				// 退出群组
				exitGrp();
				break;
			case R.id.drop:
				// 解散群组
				dropGrp();
				break;
			case R.id.modify_btn:
				// 修改群名
				if (!modify_edittext.getText().toString().equals("")) {
					modify(modify_edittext.getText().toString());
				} else {
					ToastManager.getInstance(GroupDetailActivity.this)
							.showToast("群名不能为空");
				}
				break;
			case R.id.common_top_left_layout:
				//返回
				GroupDetailActivity.this.finish();
				break;
			case R.id.chkbox_msg_remind:{
				Map<String, Object> map = new HashMap<String, Object>();
				// The click has already toggled the box, so isChecked is the new state; checked
				// maps to "0". The same mapping is stored in IS_ACTIVATED and isremind, and
				// onCreate reads "0" back as checked.
				map.put("isNotify", (chkboMsgRemind.isChecked()?"0":"1"));
				map.put("groupId", curOrg.ID);
				ServerEngine.serverCall("updateUsrGrpNotifyStatus", map, new ServerCallback() {
					@Override
					public boolean serverCallback(String method, Map<String, Object> result, boolean success, int errorType, String description,Map<String, Object> extra) {
						// Defaults to "false", so a missing or null "result" counts as failure
						// even when success is true.
						String temp = "false";
						if (result != null && result.get("result") != null) {
							temp = result.get("result").toString();
						}
						boolean updateLocalDb = false;
						// The local rows change only when the server answered "true"; an
						// SQLException leaves updateLocalDb false, so the handler reports failure
						// and reverts the box.
						if (success && result != null && "true".equals(temp)) {
							try {
								curOrg.IS_ACTIVATED = (chkboMsgRemind.isChecked()?"0":"1");
								ContactDao.updateContact(curOrg);
								
								MessageSession msgSession = MessageSessionDao.queryMsgSessionById("p2g_" + groupid);
								msgSession.isremind = (chkboMsgRemind.isChecked()?"0":"1");
								MessageSessionDao.updateMessageSession(msgSession);
								msgSession.refresh();
								updateLocalDb = true;
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						// Posted to mHandler, which was created on the activity's thread, so the
						// toast and any checkbox revert run there.
						mHandler.sendEmptyMessage(updateLocalDb?CHANGER_MSG_REMIND_OK:CHANGER_MSG_REMIND_ERR);
						return true;
					}
				}, false);
			}	
				break;
			default:
				break;
			}
		}
	};
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODIFY_GROUPNAME_ERR:
				closeProgress();
				ToastManager.getInstance(GroupDetailActivity.this).showToast(
						msg.obj);

				break;
			case MODIFY_GROUPNAME_OK:
				// 通讯录修改群名
				try {
					// The title is read from the edit box when the message is handled, not taken
					// from the value that was sent.
					String titledd = modify_edittext.getText().toString();
					MessageSession msgSession = MessageSessionDao.queryMsgSessionById("p2g_" + groupid);
					msgSession.title = titledd;
					msgSession.update_time = new Date();
					MessageSessionDao.updateMessageSession(msgSession);

					// The rename only completes (OK_AFTER_MODEFY) after the address book refresh
					// succeeds; an SQLException here stops the flow with nothing shown.
					updataLoackContacts(OK_AFTER_MODEFY, msg);
				} catch (SQLException e) {
					e.printStackTrace();
				}

				break;
			case OK_AFTER_MODEFY:
				// Hands the new name back to the caller under "name" with RESULT_OK.
				Intent intent = new Intent();
				intent.putExtra("name", modify_edittext.getText().toString());
				setResult(RESULT_OK, intent);
				finish();

				break;

			case EXIT_GROUPNAME_OK:
				// The session is deleted before the refresh, so it stays deleted even if the
				// refresh then fails with UPDATA_CONTACTS_ERR.
				removeThisSeesion();
				updataLoackContacts(OK_AFTER_EXIT, msg);
				break;
			case EXIT_GROUPNAME_ERR:
				closeProgress();
				ToastManager.getInstance(GroupDetailActivity.this).showToast(
						msg.obj);
				break;
			case DROP_GROUPNAME_OK:
				removeThisSeesion();
				updataLoackContacts(OK_AFTER_DROP, msg);
				break;
			case DROP_GROUPNAME_ERR:
				closeProgress();
				ToastManager.getInstance(GroupDetailActivity.this).showToast(
						msg.obj);
				break;
			case OK_AFTER_EXIT:
				Intent myintent = new Intent(GroupDetailActivity.this,
						MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity in the task, so
				// Back does not return to this group.
				myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myintent);
				GroupDetailActivity.this.finish();
				break;
			case OK_AFTER_DROP:
				intent = new Intent(GroupDetailActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				GroupDetailActivity.this.finish();
				break;
			case UPDATA_CONTACTS_ERR:
				// 通讯录更新失败
				closeProgress();
				ToastManager.getInstance(GroupDetailActivity.this).showToast(
						"通讯录更新失败！");
				break;
			case GET_EWCOID_OK:
				//2008
				findViewById(R.id.ewm_code_img_layout).setVisibility(View.VISIBLE);
				getImageFetcherInstance(GroupDetailActivity.this).loadImage(GroupDetailActivity.this, msg.obj
						.toString(), zxingImg);
				break;
			case GET_EWCOID_ERR:
				//2009
				closeProgress();
				ToastManager.getInstance(GroupDetailActivity.this).showToast(
						msg.obj);
				break;
			case CHANGER_MSG_REMIND_OK:
				
				ToastManager.getInstance(GroupDetailActivity.this).showToast("设置成功！");
				break;
			case CHANGER_MSG_REMIND_ERR:
				ToastManager.getInstance(GroupDetailActivity.this).showToast("设置失败！");
				// Undoes the toggle the user made, because the new state was not saved; setChecked
				// does not fire the click listener, so no second server call follows.
				chkboMsgRemind.setChecked(!chkboMsgRemind.isChecked());
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groupdetail);
		StatusBarUtil.setStatuBar(this);
		groupid = getIntent().getStringExtra("groupid");
		
		try {
			curOrg = ContactDao.getContactById(groupid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// finish() does not end onCreate, so the return is needed to skip the setup that
		// dereferences curOrg.
		if (curOrg == null) {
			ToastManager.getInstance(this)
					.showToast("获取该群组的信息失败,群组可能已经解散，请注销并重新登录！");
			finish();
			return;
		}
		
		chkboMsgRemind = (CheckBox) findViewById(R.id.chkbox_msg_remind);
		
		//获取左上角返回布局
		View backLayout = WindowTitleUtil.getLeftBackLayout(this);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		
		//二维码
		zxingImg = (ImageView)findViewById(R.id.ewm_code_img);
		
		exit = (Button) findViewById(R.id.exit);
		modifyBtn = (Button) findViewById(R.id.modify_btn);
		modify_edittext = (EditText) findViewById(R.id.modify_groupname);
		TextView common_title_view = (TextView) findViewById(R.id.common_title_view);
		find_group_people_name_layout = (LinearLayout) findViewById(R.id.find_group_people_name_layout);
		add_group_people = (LinearLayout) findViewById(R.id.add_group_people_layout);
		drop = (Button) findViewById(R.id.drop);
		
		//自定义群显示消息提示button
		if (curOrg.ID.contains("usergrp")) {
			findViewById(R.id.chkbox_msg_remind_layout).setVisibility(View.VISIBLE);
			chkboMsgRemind.setChecked("0".equals(curOrg.IS_ACTIVATED));
			chkboMsgRemind.setOnClickListener(onClickAvoidForceListener);
		}
		
		
		if (curOrg != null) {
			// The creator sees only "drop" and everyone else only "exit"; INVISIBLE keeps the
			// hidden button's space in the layout.
			if (DE.getUserId().equals(curOrg.getValue("CREATE_USER"))) {
				exit.setVisibility(View.INVISIBLE);
			} else
				drop.setVisibility(View.INVISIBLE);
		}

		try {
			// A missing CREATE_USER value, or a creator absent from the local contacts, throws;
			// the catch leaves the creator text unset and setup continues.
			String createrman = curOrg.getValue("CREATE_USER").toString();
			if (DE.getUserId().equals(createrman)) {
				((TextView) (findViewById(R.id.createrman))).setText(DE
						.getGlobalVar("userName"));
			} else {
				Contact c = ContactDao.getContactById(createrman);
				((TextView) (findViewById(R.id.createrman))).setText(c.NAME);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		groupName = (TextView) findViewById(R.id.groupName);
		groupName.setText(curOrg.NAME);
		common_title_view.setText("群设置");

		getImageFetcherInstance(this).loadImage(this,curOrg.HEAD_IMG,(ImageView)	findViewById(R.id.groupImg));
		
		find_group_people_name_layout.setOnClickListener(onClickAvoidForceListener);
		exit.setOnClickListener(onClickAvoidForceListener);
		add_group_people.setOnClickListener(onClickAvoidForceListener);
		drop.setOnClickListener(onClickAvoidForceListener);
		modifyBtn.setOnClickListener(onClickAvoidForceListener);
		backLayout.setOnClickListener(onClickAvoidForceListener);
		
		MyScrollView noteScroll = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
		// Gives the scroll view the gesture detector held by this activity so its gestures reach
		// it.
		noteScroll.setGestureDetector(mGestureDetector);
		
		//注册联系人改变的消息
		IntentFilter mItemViewListClickFilter = new IntentFilter();
		mItemViewListClickFilter.addAction("ContactChangeMessage");
		// Registered last, after every early return; onDestroy's try/catch covers the case where
		// it was never registered.
		registerReceiver(ContactChangeBroadcastReceiver, mItemViewListClickFilter);
		// The QR code is requested each time the screen opens; the result arrives through
		// GET_EWCOID_OK or GET_EWCOID_ERR.
		getJoinGrpQrCode();
	}
	
	/**
	 * 添加群成员
	 * */
	protected void addGrpMember() {
		
		// The group id travels inside a Bundle stored under the key "bunlde", so the opened screen
		// must read that exact key.
		Intent intent = new Intent();
		Bundle bundleEx = new Bundle();
		bundleEx.putString("groupid",groupid);
		intent.putExtra("bunlde",bundleEx);
		intent.setClass(this, CreateGroupActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 获取群二维码
	 * */
	private void getJoinGrpQrCode() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupid);
		ServerEngine.serverCall("getJoinGrpQrCode", map,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String MethodName,Map<String, Object> data, boolean success, int error, String err,Map<String, Object> map_) {
						Message msg = Message.obtain();
						// Starts as the error code so that an exception while building the
						// message, such as a null data map, falls back to a fixed error text.
						int what = GET_EWCOID_ERR;
						try {
							what = success ? GET_EWCOID_OK: GET_EWCOID_ERR;
							msg.what = what;
							msg.obj = success ? data.get("qrCodeSrc") : err;
						} catch (Exception e) {
							msg.what = GET_EWCOID_ERR;
							msg.obj = "获取群组二维码失败！";
						}
						mHandler.sendMessage(msg);
						return true;
					}
				}, false);
	}
	
	/**
	 * 退出群组
	 * */
	protected void exitGrp() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupid);
		showProgress();
		ServerEngine.serverCall("exitGrp", map,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String MethodName,
							Map<String, Object> data, boolean success,
							int error, String err, Map<String, Object> map_) {

						// The progress dialog is closed here, before the handler runs, so the
						// refresh that follows a success runs without it.
						closeProgress();
						Message msg = Message.obtain();
						msg.what = success ? EXIT_GROUPNAME_OK
								: EXIT_GROUPNAME_ERR;
						msg.obj = success ? "成功退出群组" : err;
						mHandler.sendMessage(msg);
						return true;
					}

				}, false);
	}

	/**
	 * 解散群组
	 * */
	protected void dropGrp() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupid);
		showProgress();
		ServerEngine.serverCall("dropGrp", map,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String MethodName,
							Map<String, Object> data, boolean success,
							int error, String err, Map<String, Object> map_) {

						closeProgress();
						Message msg = Message.obtain();
						msg.what = success ? DROP_GROUPNAME_OK
								: DROP_GROUPNAME_ERR;
						msg.obj = success ? "成功解散群组" : err;
						mHandler.sendMessage(msg);
						return true;
					}

				}, false);
	}

	/**
	 * 修改群名
	 * */
	protected void modify(String content) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("groupId", groupid);
		map.put("groupName", content);
		showProgress();
		ServerEngine.serverCall("updateGrpName", map,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String MethodName,
							Map<String, Object> data, boolean success,
							int error, String err, Map<String, Object> map_) {
						closeProgress();
						Message msg = Message.obtain();
						msg.what = success ? MODIFY_GROUPNAME_OK
								: MODIFY_GROUPNAME_ERR;
						// Carries err even on success; the success path does not show it.
						msg.obj = err;
						mHandler.sendMessage(msg);
						return true;
					}

				}, false);
	}

	private void removeThisSeesion() {

		// Deletes this group's local message session; a failure is only logged and the calling
		// flow goes on.
		String sessionid = "p2g_" + groupid;
		try {
			MessageSessionDao.deleteMessageSession(sessionid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通讯录更新
	 * 
	 * @param what
	 * @param msg
	 */
	private void updataLoackContacts(final int what, final Message msg) {

		Map<String, Object> map = new HashMap<String, Object>();
		// The stored version is keyed by the real user id plus "AddressBookVersion" and is sent as
		// "0" when none is stored.
		String adbook_version = DE.getGlobalVar(DE
				.getUserRealId() + "AddressBookVersion");
		if (adbook_version == null)
			adbook_version = "0";
		map.put("AddressBookVersion", adbook_version);
		ServerEngine.serverCall("refreshAdBook", map,
				new ServerCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public boolean serverCallback(String MethodName,
							Map<String, Object> data, boolean success,
							int error, String err, Map<String, Object> map_) {
						try {
							Message cmsg = Message.obtain();
							if (success) {
								// The "txl" entry is cast unchecked; any exception here, including
								// a bad cast or null data, is caught below and reported as
								// UPDATA_CONTACTS_ERR.
								DE.getDataEngine()
										.updateLocalDBContacts((Map<String, Object>) data.get("txl"),
												true, null, null);
								
								cmsg.what = what;
								// Passes the original message's obj on, so the follow-up code
								// still has the first call's text.
								cmsg.obj = msg.obj;
							} else {
								cmsg.what = UPDATA_CONTACTS_ERR;
								cmsg.obj = msg.obj;
							}
							mHandler.sendMessage(cmsg);
							return true;
						} catch (Exception e) {
							Message cmsg = Message.obtain();
							cmsg.what = UPDATA_CONTACTS_ERR;
							cmsg.obj = msg.obj;
							mHandler.sendMessage(cmsg);
						}
						return true;
					}

				}, false);

	}

	private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For an "updateGrpName" broadcast on this group's session, the new title is reread
			// from the local session and shown; any other businessId for this session closes the
			// screen.
			String id = intent.getStringExtra("sessionID");
			String myid = "p2g_" + groupid;
			String businessId = intent.getStringExtra("businessId");
			if("updateGrpName".equals(businessId)){
				if (id != null && myid.equals(id)) {
					try {
						MessageSession msgSession = MessageSessionDao
								.queryMsgSessionById(id);
						ToastManager.getInstance(GroupDetailActivity.this)
								.showToast("该群组名称被修改为："+msgSession.title);
						groupName.setText(msgSession.title);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}

			}else{
				if (id != null && id.equals(myid)) {
					GroupDetailActivity.this.finish();
				}
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		try {
			// Wrapped because onCreate may have returned before registering, and unregistering a
			// receiver that was never registered throws.
			unregisterReceiver(ContactChangeBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
