/*
 * Lists the locally stored verification messages for one session (friend requests, group join
 * applications or group invitations) and lets the user accept or reject each one, or open its
 * details. Server calls report back by posting a code to mHandler, which then does the follow-up:
 * opening a detail screen, refreshing the address book after an accept, and then clearing the
 * local message. selectIndex and currentMessage record the row being acted on. They are set before
 * any request starts, because the handler and dealAfterOperateRequest read them when the reply
 * arrives.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.constant.BusinessId;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.msc.mobilechinacreator.ui.adapter.VerifyFriendAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.AlertDialog;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>类描述：主要用作好友验证列表显示</p>
 * <p>
 * 使用时根据sessionId进行区分即可<br/>
 * </p>
 */
public class FriendVerifyListActivity extends BaseMSCActivity implements
		VerifyFriendAdapter.OnAddButtonClickListner {
	/**
	 * Codes carried in Message.what from server callbacks to mHandler; the three error codes share
	 * one branch there.
	 */
	private static final int GET_CONTACT_INFO_OK = 1000; // 获取联系人信息成功
	private static final int GET_CONTACT_INFO_ERR = 1001;// 获取联系人信息失败
	private static final int ACCEPT_INFO_OK = 1002;		 // 同意后成功
	private static final int ACCEPT_INFO_ERR = 1003;     // 同意后失败
	private static final int UPDATE_CONTACT_OK = 1004;		 // 更新本地联系人信息成功
	private static final int UPDATE_CONTACT_ERR = 1005;     // 更新本地联系人信息失败
	private View backBtn;
	private ListView listView = null;
	/**
	 * This list is passed to the adapter when it is created, so dealAfterOperateRequest refills
	 * this same object in place instead of assigning a new one.
	 */
	private List<com.meltano.msc.mobilechinacreator.uitls.ormLite.Message> list = null;
	private VerifyFriendAdapter adapter = null;

	/** 根据消息ID来判断点击后操作 且根据该值来判断调接口 */
	private String sessionId = null;

	/**
	 * Position of the row last tapped or whose button was pressed; dealAfterOperateRequest deletes
	 * the message at this index.
	 */
	private int selectIndex = 0;
	/**
	 * Read later by mHandler to get the groupId and by getSuccessTip, so it must still refer to
	 * the row whose request is in flight.
	 */
	private com.meltano.msc.mobilechinacreator.uitls.ormLite.Message currentMessage; // 记录当前所点击的消息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_friend_request_list);
		StatusBarUtil.setStatuBar(this);
		// 获取验证信息的sessionId 根据具体不同点标题和操作显示“好友验证请求”和入群申请
		this.sessionId = getIntent().getStringExtra("sessionId");
		// The title stays empty when sessionId matches none of the three known "cmd_" ids.
		String title = getBusinessName();

		TextView commonTitleView = (TextView) findViewById(R.id.common_title_view);
		commonTitleView.setText(title);

		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		// The static refresh flag is raised as soon as this screen opens, whether or not anything
		// is later changed here.
		MessageFragment.refreshNow = true;
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.listView = (ListView) findViewById(R.id.listview_friend_request);
		// A failed query leaves list null; the check below then shows a toast and finishes,
		// returning before any adapter or listener is set up.
		try {
			this.list = MessageDao.queryMessageBySessionId(sessionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.list == null) {
			ToastManager.getInstance(this).showToast("未获取到相关验证消息！");
			this.finish();
			return;
		}

		// The activity is passed as the button listener, so each row's accept or reject button
		// calls back into onAddButtonClick.
		adapter = new VerifyFriendAdapter(list, sessionId, this,
				getImageFetcherInstance(this), this);

		this.listView.setAdapter(adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectIndex = position;
				com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message = list.get(selectIndex);
				currentMessage = message;
				// Invitation rows open the group info screen straight from the message's detail
				// JSON, without a server call. Other rows fetch the requester's profile first.
				// Both screens use request code 2000, so onActivityResult finishes either path in
				// the same way.
				if (("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)) {//收到邀请入群的请求点击查看详细信息
					Map map = (Map) DE.fromJson(currentMessage.getValue("detail").toString(), Map.class);
					Intent  intent = new Intent();
					intent.putExtra("groupId", (String)map.get("groupId"));
					intent.putExtra("groupName", (String)map.get("groupName"));
					intent.putExtra("inviteUser", (String)map.get("userId"));
					intent.setClass(FriendVerifyListActivity.this, StrangeGroupInfoActiviy.class);
					startActivityForResult(intent, 2000);
				} else { //点击查看详细个人信息
					findContactById(message);
				}
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the detail's userId as query_user_id. On success the returned "user" map gets the
	 * message text added under "text". If the reply has no "user" map, the put throws and is
	 * reported as a lookup error. The callback changes no views itself; it only posts a code to
	 * mHandler.
	 */
	private void findContactById(final com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message) {
		Map map = (Map) DE.fromJson(message.getValue("detail").toString(), Map.class);
		Map<String, Object> data = new HashMap<>();
		data.put("query_user_id", map.get("userId"));
		showProgress();
		ServerEngine.serverCall("queryUserInfo", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int rspCode, String rspMsg, Map<String, Object> exParams) {
				Message msg = Message.obtain();
				if (isSuccess) {
					try {
						Map user = (Map) data.get("user");
						user.put("text", message.text);
						msg.what = GET_CONTACT_INFO_OK;
						msg.obj = user;
					} catch (Exception e) {
						msg.what = GET_CONTACT_INFO_ERR;
						msg.obj = "查询联系人失败";
					}
				} else {
					msg.what = GET_CONTACT_INFO_ERR;
					msg.obj = "查询联系人失败";
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case GET_CONTACT_INFO_OK:
					closeProgress();
					Map contactInfo = (Map) msg.obj;
					// Copies the contact into a HashMap, which is Serializable, so it can be
					// stored in the Bundle.
					HashMap map = new HashMap<>();
					map.putAll(contactInfo);
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("map", map);
					intent.putExtra("bundle", bundle);
					intent.putExtra("flag", "1");
					intent.putExtra("sessionId", sessionId);
					// groupId comes from the tapped message's detail; if the detail has no
					// groupId, the extra is null.
					String groupId = (String) ((Map) DE.fromJson(
							currentMessage.getValue("detail").toString(), Map.class)).get("groupId");
					intent.putExtra("groupId", groupId);
					intent.setClass(FriendVerifyListActivity.this, VertifyFriendActivity.class);
					startActivityForResult(intent, 2000);
					break;
				case GET_CONTACT_INFO_ERR:
				case ACCEPT_INFO_ERR:
				case UPDATE_CONTACT_ERR:
					closeProgress();
					// arg1 is compared as text. Only the two group accept calls copy rspCode into
					// arg1; the others leave the default 0, so they always take the toast path.
					// Example: rspCode 1001 becomes "1001", which opens the dialog; OK removes the
					// stale message, and Cancel leaves it.
					if("1001".equals(String.valueOf(msg.arg1))){//表示群已解散
						AlertDialog dialog = new AlertDialog(FriendVerifyListActivity.this, "温馨提示",
								"该群组已被解散，点击“确定”按钮将清除本条消息。", new OnClickOKListener() {
							@Override
							public void doOK() {
								try {
									dealAfterOperateRequest();
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							@Override
							public void doCancel() {

							}
						});
						dialog.show();
					}else{
						ToastManager.getInstance(FriendVerifyListActivity.this).showToast(msg.obj.toString());
					}
					break;
				// The accept succeeded, so the address book is refreshed from the server. The
				// stored version is keyed by the user id plus "AddressBookVersion" and defaults to
				// "0". The progress indicator is closed before this second call starts.
				case ACCEPT_INFO_OK:
					closeProgress();
					Map<String, Object> contactsData = new HashMap<>();
					String version = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
					if (version == null)
						version = "0";
					contactsData.put("AddressBookVersion", version);
					ServerEngine.serverCall("refreshAdBook", contactsData, new ServerCallback() {
						@Override
						public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int rspCode, String rspMsg, Map<String, Object> exParams) {
							Message msg = Message.obtain();
							try {
								// The local contact update runs even when isSuccess is false. Only
								// an exception thrown here, for example a null reply, replaces the
								// server message with the fixed text.
								DE.getDataEngine().updateLocalDBContacts((Map) data.get("txl"), true, null, null);
								msg.what = isSuccess ? UPDATE_CONTACT_OK : UPDATE_CONTACT_ERR;
								msg.obj = rspMsg;
							} catch (Exception e) {
								msg.what = UPDATE_CONTACT_ERR;
								msg.obj = "更新本地联系人失败！";
							}
							mHandler.sendMessage(msg);
							return true;
						}
					}, false);
					break;
                // The success tip is shown and the message cleared only after the local contacts
                // have been refreshed.
                case UPDATE_CONTACT_OK:
                    closeProgress();
                    ToastManager.getInstance(FriendVerifyListActivity.this).showToast(getSuccessTip());
                    try {
                        dealAfterOperateRequest();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
				default:
					break;
			}
			return false;
		}
	});

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from either detail screen opened with code 2000 means the request was handled
		// there, so the row is cleared here too. Any other result leaves the list unchanged.
		if (requestCode == 2000 && resultCode == RESULT_OK) {
			try {
				dealAfterOperateRequest();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 操作完成后的处理
	 *
	 * @throws SQLException
	 */
	private void dealAfterOperateRequest() throws SQLException {
		// The session is looked up first because its badge and preview fields are written back to
		// the database below.
		MessageSession messageSession = MessageSessionDao.queryMsgSessionById(sessionId);
		if (!(this.list != null && this.list.get(selectIndex) != null)) {
			ToastManager.getInstance(this).showToast("该条消息已经失效！");
			return;
		}

		// The row is deleted by ID and the list is then queried again, rather than edited, so the
		// list always mirrors the database.
		MessageDao.deleteMessageById(this.list.get(selectIndex).ID);

		// 徽章减一
		messageSession.badgeNumber--;
		MessageSessionDao.updateMessageSession(messageSession);

		if (this.list != null) {
			this.list.clear();
		} else {
			this.list = new ArrayList<>();
		}
		this.list.addAll(MessageDao.queryMessageBySessionId(sessionId));

		// Once the last message is gone, the whole session is deleted and the caller receives
		// RESULT_OK with code 1000 before the screen closes.
		if (this.list.size() <= 0) {
			MessageSessionDao.deleteMessageSession(sessionId);
			Intent intent = new Intent();
			intent.putExtra("code", 1000);
			setResult(RESULT_OK, intent);
			this.finish();
		} else {
			// The message at index 0 of the re-queried list becomes the session preview. Its text,
			// its detail's userName (after a fixed prefix) and its headImg are copied onto the
			// session, together with the current time.
			com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message = this.list.get(0);
			Map map = (Map) DE.fromJson(message.getValue("detail").toString(), Map.class);

			messageSession.text = StringUtil.Object2String(message.text);
			messageSession.title = "好友验证："
					+ StringUtil.Object2String(map.get("userName"));
			messageSession.sessionPic = StringUtil.Object2String(map.get("headImg"));
			messageSession.update_time = new Date();
			MessageSessionDao.updateMessageSession(messageSession);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 列表点击回调
	 * @param userId
	 * @param message
	 * @param position
	 * @param isAccept
	 */
	@Override
	public void onAddButtonClick(String userId, com.meltano.msc.mobilechinacreator.uitls.ormLite.Message message, int position,
								 boolean isAccept) {
		// Position and message are recorded before any request, because mHandler and getSuccessTip
		// read them when the asynchronous reply arrives.
		this.selectIndex = position;
		this.currentMessage = message;
		Map map = (Map) DE.fromJson(currentMessage.getValue("detail").toString(), Map.class);
		if (isAccept) {
			// An accept in a friend-validation session adds a friend. An invitation session
			// accepts the invitation, with userId as the inviter. Any other session accepts the
			// applicant into the group. A reject makes no server call and only removes the message
			// locally.
			if ("cmd_friendValidate".equals(sessionId)) {
				addFriendAsync(userId);
			} else if (("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)) {
				acceptJoinGrpRequestAsync(userId, (String)map.get("groupId"));
			} else {
				acceptJoinGrpAsync(userId, (String)map.get("groupId"));
			}
		} else {
			try {
				dealAfterOperateRequest();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 添加好友
	 *
	 * @param friend_id
	 */
	private void addFriendAsync(String friend_id) {
		// A failure here leaves arg1 at 0, so the handler always shows the server message as a
		// toast.
		Map<String, Object> data = new HashMap<>();
		data.put("friend_id", friend_id);
		showProgress();
		ServerEngine.serverCall("addFriend", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int rspCode, String rspMsg, Map<String, Object> exParams) {
				Message msg = Message.obtain();
				if (isSuccess) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = rspMsg;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	/**
	 * 点击入群申请的同意按钮 将该人加入该群
	 *
	 * @param memberId
	 * @param groupId
	 */
	private void acceptJoinGrpAsync(String memberId, String groupId) {
		// On failure the server code goes in arg1 so the handler can recognise 1001 and offer to
		// clear the message.
		Map<String, Object> data = new HashMap<>();
		data.put("memberId", memberId);
		data.put("groupId", groupId);
		showProgress();
		ServerEngine.serverCall("acceptJoinGrp", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int rspCode, String rspMsg, Map<String, Object> exParams) {
				Message msg = Message.obtain();
				if (isSuccess) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = rspMsg;
					msg.arg1 = rspCode;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	/**
	 * 点击入群邀请的同意按钮 调用接受邀请接口
	 *
	 * @param inviteUserId
	 * @param groupId
	 */
	private void acceptJoinGrpRequestAsync(String inviteUserId, String groupId) {
		// Uses the same error reporting as acceptJoinGrpAsync, including rspCode in arg1.
		Map<String, Object> data = new HashMap<>();
		data.put("inviteUserId", inviteUserId);
		data.put("groupId", groupId);
		showProgress();
		ServerEngine.serverCall("acceptJoinGrpRequest", data, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int rspCode, String rspMsg, Map<String, Object> exParams) {
				Message msg = Message.obtain();
				if (isSuccess) {
					msg.what = ACCEPT_INFO_OK;
				} else {
					msg.what = ACCEPT_INFO_ERR;
					msg.obj = rspMsg;
					msg.arg1 = rspCode;
				}
				mHandler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	// 根据sessionId（会话ID，主要是用作区分消息类型）显示当前标题
	private String getBusinessName() {
		// Returns an empty string for unknown sessions rather than null.
		String title = "";
		if (("cmd_" + BusinessId.FRIEND_VALIDATE).equals(this.sessionId)) {
			title = "好友验证";
		} else if (("cmd_" + BusinessId.APPLY_TO_JOIN_GROUP).equals(sessionId)) {
			title = "入群申请";
		} else if (("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)) {
			title = "入群邀请";
		}
		return title;
	}


	/**
	 * 根据sessionId(会话ID)显示不同的同意后文案
	 */
	private String getSuccessTip() {
		// Unknown sessions give an empty tip, which is still passed to the toast.
		String successTip = "";
		if (("cmd_" + BusinessId.FRIEND_VALIDATE).equals(sessionId)) {
			successTip = "添加好友成功";
		} else if (("cmd_" + BusinessId.APPLY_TO_JOIN_GROUP).equals(sessionId)) {
			successTip = "添加群成员成功";
		} else if (("cmd_" + BusinessId.SEND_JOIN_GRP_REQUEST).equals(sessionId)) {
			// Depends on currentMessage having been set by onAddButtonClick. A memberType of "1"
			// means the join still waits for administrator approval; any other value reports the
			// named group as joined.
			Map map = (Map) DE.fromJson(currentMessage.getValue("detail").toString(), Map.class);
			if ("1".equals(map.get("memberType"))) {
				successTip = "已同意进群，正在等待管理员审核。";
			} else {
				successTip = "你成功加入群（" + map.get("groupName") + "）";
			}
		}
		return successTip;
	}
}
