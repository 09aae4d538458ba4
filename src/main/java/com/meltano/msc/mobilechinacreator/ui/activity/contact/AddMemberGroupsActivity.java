/*
 * Lists the user's groups or discussion chats so members can be picked, and acts on the picked
 * contacts according to the mode that DE.getAddMemberType() returns. The picked contacts live in
 * the shared list from DE.getAddedMembers(), which the bottom strip shows and which sub-screens
 * opened from here also change. The action button either opens another screen, calls the server to
 * create a chat or add group members, or forwards a stored message to every picked contact. Server
 * replies are posted to the handler. On success the handler refreshes the local address book and
 * then returns to MainActivity. A "FINISH_ACTIVITY" broadcast closes the screen.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberGroupAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.callBack.SendCallBack;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddMemberGroupsActivity extends BaseMSCActivity {

	/**
	 * Message codes exchanged between the server callbacks and the handler; the 200x codes are
	 * posted only after the local contacts refresh succeeds.
	 */
	private static final int ADD_MEBMER_OK = 1001;
	private static final int ADD_MEBMER_OK_ERR = 1002;
	private static final int CREATE_GROUP_OK = 1011;
	private static final int CREATE_GROUP_ERR = 1012;
	private static final int UPDATA_CONTACTS_ERR = 1010;
	private static final int OK_AFTER_CREATE_CHAT = 2006;
	private static final int OK_AFTER_ADD_MEMBER = 2007;

	private EditText etCommSearch;
	private HorizontalListView lvBottomMembers;
	private ListView lvGroups;

	private AddMemberBottomAdapter bottomAdapter;
	private AddMemberGroupAdapter groupAdapter;

	private TextView tvAddMember;
	/**
	 * Set when a create-chat or add-member call starts, so repeated taps send nothing; only the
	 * error cases clear it, because success ends by leaving the screen.
	 */
	private boolean locked = false;

	private List<Contact> groups;

	/**
	 * The message being forwarded, read from the intent only in "messageTransfer" mode; otherwise
	 * it stays null but is still passed on to the sub-screens.
	 */
	private com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg;
	private String text;
	private Map<String, Object> data;
	private List<Contact> messagelist;
	/**
	 * Session type used to build session keys in getSession; it is set only in transfer mode.
	 */
	private String type;
	private String dbrecordDBPKID = null;
	private String dbrecordID = null;
	private String messageSsion_id = null;
	private MessageSession session = null;
	private String broadcastAction = "FINISH_ACTIVITY";

	/**
	 * Built while the activity is constructed, so the handler uses that thread's looper and server
	 * callbacks reach the UI through it.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_MEBMER_OK:
				showToast("添加群成员成功！");
				// The server change has succeeded, but the screen closes only after the local
				// address book has been refreshed with OK_AFTER_ADD_MEMBER.
				updataLoackContacts(OK_AFTER_ADD_MEMBER);
				break;

			case ADD_MEBMER_OK_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"添加群成员失败。");
				// Clearing the lock lets the user tap the button again after a failure.
				locked = false;
				break;

			case CREATE_GROUP_OK:
				showToast("创建讨论组成功！");
				updataLoackContacts(OK_AFTER_CREATE_CHAT);
				break;

			case OK_AFTER_CREATE_CHAT:
				Intent intent = new Intent(AddMemberGroupsActivity.this,
						MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity and drops
				// the screens above it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;

			case OK_AFTER_ADD_MEMBER:
				Intent intent1 = new Intent(AddMemberGroupsActivity.this,
						MainActivity.class);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent1.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent1);
				finish();
				break;

			case CREATE_GROUP_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast(
						"创建讨论组失败。");
				locked = false;
				break;

			// Reached when the refresh after a successful create or add fails, so the server
			// change stands but the user stays on this screen.
			case UPDATA_CONTACTS_ERR:
				showToast("通讯录更新失败！");
				locked = false;
				break;

			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addmember_groups);

		initData();

		initView();
		
		StatusBarUtil.setStatuBar(this);
	}

	/**
	 * Loads the list rows: split groups when the intent's "groupType" is "Group", otherwise
	 * discussion chats. A database error is only printed.
	 */
	private void initData() {
		String groupType = getIntent().getStringExtra("groupType");
		messagelist = new ArrayList<Contact>();
		try {
			if ("Group".equals(groupType)) {
				groups = splitGroups(ContactDao.queryGroups());
			} else {
				// 获取讨论组统计
				groups = ContactDao.queryChats();
				
				//head_img替换为多个图像拼接
				for (Contact group : groups) {
					List<Contact> nodeContact = ContactDao.getLeftNodeContact(group.ID);
					// Up to four member head images are joined, each followed by a comma; a chat
					// with 6 members gives "a,b,c,d," and one with 2 gives "a,b,".
					int size = nodeContact.size()>4?4:nodeContact.size();
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<size;i++){
						sb.append(nodeContact.get(i).HEAD_IMG);
						sb.append(",");
					}
					String headimgs = sb.toString();
					group.headImages = headimgs;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void initView() {
		((TextView) findViewById(R.id.common_title_view)).setText("群组列表");
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		etCommSearch = (EditText) findViewById(R.id.et_comm_search);

		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);

		// 初始化底部成员列表数据
		bottomAdapter = new AddMemberBottomAdapter(this,
				getImageFetcherInstance(this), DE.getAddedMembers());
		lvBottomMembers.setAdapter(bottomAdapter);
		lvBottomMembers
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping a bottom chip removes that contact from the shared selection,
						// then the strip and the count on the button are refreshed.
						DE.getAddedMembers().remove(
								parent.getItemAtPosition(position)); // 从Bottom移除
						bottomAdapter.notifyDataSetChanged();
						setBottomBtnText();
					}
				});

		tvAddMember = (TextView) findViewById(R.id.tv_add_member);
		lvGroups = (ListView) findViewById(R.id.lv_groups);

		// 获取组数据，并初始化
		groupAdapter = new AddMemberGroupAdapter(this,
				getImageFetcherInstance(this), groups);
		lvGroups.setAdapter(groupAdapter);
		// The button shows the selection count from the start, including members picked on earlier
		// screens.
		setBottomBtnText();

		Intent intent = getIntent();
		// Transfer mode retitles the screen and the button, and copies the file fields of the
		// message into data for non-text sends.
		if ("messageTransfer".equals(DE.getAddMemberType())) {
			((TextView) findViewById(R.id.common_title_view)).setText("消息转发");
			msg = (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) intent
					.getSerializableExtra("message");
			tvAddMember.setText("发送");
			text = msg.text;
			type = "p2p"; // the picks are the groups' members, whatever chat the message came from
			data = new HashMap<String, Object>();
			data.put("file", msg.getValue("file"));
			data.put("filename", msg.getValue("filename"));
			data.put("length", msg.length);

		}

		// 点击条目进入次级列表
		lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Header rows from splitGroups have isSplit set and open nothing.
				Contact group = (Contact) parent.getItemAtPosition(position);
				if (group.isSplit)// 如果是分割项
					return;

				Intent intent = new Intent();
				// The group id is passed as "contactType" so the member screen can list that
				// group's people; the message goes along so transfer mode continues there.
				intent.putExtra("contactType", group.ID);
				intent.putExtra("contactTypeName", group.NAME);
				// 传递对象
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("message", msg);
				intent.putExtras(mBundle);
				intent.setClass(AddMemberGroupsActivity.this,
						AddMemberContactMemberActivity.class);
				startActivity(intent);
			}
		});

		tvAddMember.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first two modes only navigate back to the screen that collects the picks;
				// the others act on the picks here and need at least one.
				if ("createGroup".equals(DE.getAddMemberType())) {
					startActivity(new Intent(AddMemberGroupsActivity.this,
							CreateGroupActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP));
				} else if ("scheduleInvite".equals(DE
						.getAddMemberType())) {
					startActivity(new Intent(AddMemberGroupsActivity.this,
							CreateScheduleActivity.class).addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
							"ISFROMADDMEMBERS", true).addFlags(
							Intent.FLAG_ACTIVITY_SINGLE_TOP));
				} else if ("createChat".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
						return;
					}
					createGrpAsync();
				} else if ("addMember".equals(DE.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
						return;
					}
					addGrpMemberAsync();
				} else if ("messageTransfer".equals(DE
						.getAddMemberType())) {
					if (DE.getAddedMembers().size() == 0) {
						showToast("请至少选择1个成员！");
						return;
					}
					// Copies the selection into messagelist and joins the ids with commas; the
					// trailing comma is then dropped, which is safe because the list was checked
					// to be non-empty.
					messagelist = getListUserIds();
					StringBuilder sb = new StringBuilder();
					for (Contact contact : messagelist) {
						sb.append(contact.ID);
						sb.append(",");
					}
					sb.deleteCharAt(sb.length() - 1);
					String userIds2Send = sb.toString();
					Log.e("userIds", userIds2Send);
					// Text messages are sent without the file map; every other media type sends
					// the file, filename and length gathered in initView.
					if ("text".equals(msg.mediaType.trim())) {
						sendMesaage2Service("text", text, null, userIds2Send);
					} else {
						sendMesaage2Service(msg.mediaType, text, data,
								userIds2Send);
					}
				}
			}
		});

		etCommSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("message", msg);
				intent.putExtras(mBundle);
				intent.setClass(AddMemberGroupsActivity.this,
						AddMemberSearchActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 分割我加入的和我管理的讨论组
	 */
	private List<Contact> splitGroups(List<Contact> allGroups) {
		// Builds a list of managed groups (HAS_CHILD "1") under one header and joined groups ("0")
		// under another. A header is dropped when its section is empty, and groups with any other
		// value are left out. For A("1"), B("0") and C("0") the result is [managed header, A,
		// joined header, B, C].
		boolean hasManagedGroup = false;// 包含管理的讨论组
		boolean hasJoinedGroup = false; // 包含加入的讨论组

		Contact managedSplit = new Contact();
		managedSplit.NAME = "我管理的群"; // 分割项
		managedSplit.isSplit = true;
		List<Contact> results = new ArrayList<Contact>();
		results.add(managedSplit);
		for (Contact rec : allGroups) {
			if ("1".equals(rec.HAS_CHILD)) { // 我管理的讨论组
				results.add(rec);
				hasManagedGroup = true;
			}
		}

		if (!hasManagedGroup) // 如无管理的组
			results.remove(managedSplit); // 分割项移除

		Contact joinedSplit = new Contact();
		joinedSplit.NAME = "我加入的群"; // 分割项
		joinedSplit.isSplit = true;
		results.add(joinedSplit);
		for (Contact rec : allGroups) {
			if ("0".equals(rec.HAS_CHILD)) { // 我加入的讨论组
				results.add(rec);
				hasJoinedGroup = true;
			}
		}

		if (!hasJoinedGroup) // 如无加入的组
			results.remove(joinedSplit); // 分割项移除

		return results;
	}

	@Override
	protected void onResume() {
		// The selection may have changed on a sub-screen, so the strip and the count are redrawn
		// on each return.
		super.onResume();
		((BaseAdapter) lvBottomMembers.getAdapter()).notifyDataSetChanged();
		setBottomBtnText();
		IntentFilter filter = new IntentFilter();
		filter.addAction(broadcastAction);
		// Listens for the finish broadcast while the screen is in use; the receiver removes itself
		// when the broadcast arrives.
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		try {
			// The receiver may have unregistered itself already, and then this call throws
			// IllegalArgumentException, which is ignored here.
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered by the receiver itself
		}
		super.onDestroy();
	}

	private void createGrpAsync() {
		// Returns at once while a create or add call is pending.
		if (locked)
			return;
		locked = true;

		Map<String, Object> map = new HashMap<String, Object>();
		// Requests group type "3" with the current user and all picked members as the user list.
		map.put("groupType", "3");
		map.put("userIds", getUserIds());

		showProgress();
		ServerEngine.serverCall("createGrp", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String method,
					Map<String, Object> data, boolean success,
					int errCode, String errString, Map<String, Object> params) {
				Message msg = Message.obtain();
				// The reply data travels in msg.obj, but the handler only checks the success code.
				msg.what = success ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				return true;
			}
		});
	}

	private void addGrpMemberAsync() {
		if (locked)
			return;
		locked = true;

		Map<String, Object> map = new HashMap<String, Object>();
		// Adds the picked members to the group whose id DE holds; the current user's id is sent as
		// well.
		map.put("groupId", DE.getAddMemberGroupId());
		map.put("userIds", getUserIds());

		showProgress();
		ServerEngine.serverCall("addGrpMember", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String method,
					Map<String, Object> data, boolean success,
					int errCode, String errString, Map<String, Object> params) {
				Message msg = Message.obtain();
				msg.what = success ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
				msg.obj = data;
				handler.sendMessage(msg);
				return true;
			}
		});
	}

	private String getUserIds() {
		// Joins the current user's id and each picked member's id with commas and drops the final
		// comma; user "u1" with picks "u5" and "u9" gives "u1,u5,u9", and with no picks just "u1".
		StringBuffer sb = new StringBuffer();
		sb.append(DE.getUserId());
		sb.append(",");
		for (Contact temp : DE.getAddedMembers()) {
			sb.append(temp.ID);
			sb.append(",");
		}
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();

	}

	private List<Contact> getListUserIds() {
		// Clears and refills the messagelist field, so the returned list is the same object each
		// time.
		messagelist.clear();
		for (Contact temp : DE.getAddedMembers()) {
			messagelist.add(temp);
		}
		return messagelist;
	}

	private void updataLoackContacts(final int what) {
		// 更新本地数据库
		Map<String, Object> map = new HashMap<String, Object>();
		// The address book version is stored per real user id; when none is stored, "0" is sent.
		String version = DE.getGlobalVar(DE.getUserRealId()
				+ "AddressBookVersion");
		if (version == null)
			version = "0";
		map.put("AddressBookVersion", version);

		ServerEngine.serverCall("refreshAdBook", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String method,
					Map<String, Object> data, boolean success,
					int errCode, String errString, Map<String, Object> params) {
				Message msg = Message.obtain();
				if (success) {
					try {
						// Applies the "txl" part of the reply to the local contacts; any exception
						// during the update turns the result into UPDATA_CONTACTS_ERR.
						DE.getDataEngine().updateLocalDBContacts(
								(Map<String, Object>) data.get("txl"), true,
								null, null);
						msg.what = what;
					} catch (Exception e) {
						msg.what = UPDATA_CONTACTS_ERR;
					}
				} else {
					msg.what = UPDATA_CONTACTS_ERR;
				}
				handler.sendMessage(msg);
				return true;
			}
		}, false);
	}

	public void setBottomBtnText() {
		// The label is "开始(n)". The color runs from index 3, the first digit after the
		// three-character prefix, up to the closing bracket, so "开始(12)" colors indexes 3 to 5,
		// the digits "12".
		String bottomBtn = "开始(" + DE.getAddedMembers().size() + ")";
		TextViewUtil.setColorfulText(tvAddMember, bottomBtn, 0xffffff00, 3,
				bottomBtn.lastIndexOf(")"));
	}

	private void sendMesaage2Service(String mediatyp, String text,
			Map<String, Object> data, String userIds2Send) {
		// Looks up or creates a session for each recipient. The session field ends up holding the
		// last recipient's session, while receiverId is the first id.
		String[] split = userIds2Send.split(",");
		String receiverId = split[0];
		for (String string : split) {
			session = getSession(string);
		}
		java.util.Date date = new Date();
		Map<String, Object> conent = null;
		// When a file map is given, that same map becomes the content, so the fields added below
		// are written into it.
		if (data == null) {
			conent = new HashMap<String, Object>();
		} else {
			conent = data;
		}
		conent.put("isSucceed", "wait");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("content", conent);
		// The id is the sender, the first recipient and the session type, followed by a random
		// double up to Integer.MAX_VALUE, so repeated sends differ; for user "u1", first recipient
		// "u7" and type "p2p" it reads "u1_u7_p2p" plus that number. It also goes in as
		// waitSendId.
		String string = DE.getUserId() + "_" + receiverId + "_" + session.sessionType + Math.random()
				* Integer.MAX_VALUE;
		// The content map is sent to the server, and the whole map, with its id, goes to
		// SendCallBack.
		map.put("id", string);
		Log.e("id-before", string);
		conent.put("senderId", DE.getUserId());
		conent.put("waitSendId", string);
		conent.put("receiverId", userIds2Send);
		conent.put("messageType", session.sessionType);
		conent.put("mediaType", mediatyp);
		conent.put("text", text);
		conent.put("url", text);
		// A group id is added only for a "p2g" session, using the first recipient.
		if (session.sessionType.equals("p2g")) {
			conent.put("groupId", receiverId);
		}
		conent.put("update_time", date);
		callSendMesage(map);
	}

	private void callSendMesage(HashMap<String, Object> map) {
		// Nothing is sent while no user id is set; errors raised while starting the call are only
		// printed.
		if (DE.getUserId() != null) {
			try {
				SendCallBack sendCallBack = new SendCallBack(map,
						AddMemberGroupsActivity.this);
				ServerEngine.serverCall("sendMessage",
						(Map<String, Object>) map.get("content"),
						sendCallBack);

			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	}

	public MessageSession getSession(String string) {
		// Both record fields take the same recipient id, and the key is built from type, so type
		// must be set before this is called.
		this.dbrecordDBPKID = string;
		dbrecordID = string;
		// The session key is the person-to-person type, an underscore and the recipient id.
		messageSsion_id = type + "_" + dbrecordID;

		MessageSession session_tmp = null;
		try {
			session_tmp = MessageSessionDao
					.queryMsgSessionById(messageSsion_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A missing session is created from the contact's name and head image, but only when the
		// id is not blank.
		if (session_tmp == null) {
			if (!StringUtil.isBlank(dbrecordDBPKID)
					&& !StringUtil.isBlank(dbrecordID)) {
				Contact contactHead = ContactDao
						.getContactByPKId(dbrecordDBPKID);
				String headImage = StringUtil.Object2String(contactHead.HEAD_IMG);
				String sess_title = StringUtil.Object2String(contactHead.NAME);
				String user_nickName = "";
				String isActivated = "1";
				// Contacts whose id contains "usergrp" copy their activation flag, and only "0"
				// counts as inactive; every other contact is stored as activated "1".
				if (contactHead.ID.contains("usergrp")) {
					isActivated = "0".equals(contactHead.IS_ACTIVATED)?"0":"1";
				}
				try {
					session_tmp = MessageSessionDao
							.insertMessageSeesion2DB(messageSsion_id, type,
									dbrecordID, sess_title, user_nickName,
									headImage, isActivated,new Date(), null);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// The session is marked as read and made current, pending notifications are cancelled, and
		// the record is saved and then reloaded.
		if (session_tmp != null) {
			// 当前页设"未读计数"为0
			session_tmp.badgeNumber = 0;

			MSCApplication.getInstance().currentSessionId = session_tmp.sess_id;
			NotificationUtils.cancelAllNotification(AddMemberGroupsActivity.this);
			try {
				MessageSessionDao.updateMessageSession(session_tmp);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				session_tmp.refresh();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		return session_tmp;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters before finishing, which is why onDestroy tolerates a receiver that is
			// already gone.
			unregisterReceiver(this);
			((Activity) context).finish();
		}
	};
}
