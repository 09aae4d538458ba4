/*
 * Lets the user search local contacts and groups, collect picks in the shared list returned by
 * DE.getAddedMembers(), and then act on them according to DE.getAddMemberType(). "createGroup" and
 * "scheduleInvite" only return to the calling screen, "createChat" and "addMember" call the
 * server, and "messageTransfer" forwards the message passed in the intent to the picks. Server
 * callbacks do no UI work; they post a what code to handler. On success, handler first refreshes
 * the local address book through updataLoackContacts and only then opens MainActivity and
 * finishes. The locked flag spans a server call and is cleared on each failure code, and a
 * FINISH_ACTIVITY broadcast also closes the screen.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberContactsAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.callBack.SendCallBack;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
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

public class AddMemberSearchActivity extends BaseMSCActivity{
	private EditText etCommSearch;
	private ListView lvSearch;
	
	/**
	 * Set before createGrp or addGrpMember is called and reset only by handler's failure cases, so
	 * repeat taps on the button are ignored while a request or the address book refresh that
	 * follows it is pending.
	 */
	private boolean locked = false;
	private AddMemberBottomAdapter bottomAdapter;
	private AddMemberContactsAdapter contactsAdapter;
	private HorizontalListView lvBottomMembers;
	/**
	 * What codes posted to handler; the two OK_AFTER_ values are passed into updataLoackContacts
	 * and come back to handler only once the address book refresh succeeds.
	 */
	private static final int ADD_MEBMER_OK = 1001;
	private static final int ADD_MEBMER_OK_ERR = 1002;
	private static final int CREATE_GROUP_OK = 1011;
	private static final int CREATE_GROUP_ERR = 1012;
	private static final int UPDATA_CONTACTS_ERR = 1010;
	private TextView tvAddMember;
	/**
	 * Reused buffer of picked contacts for forwarding; getListUserIds clears and refills it on
	 * each send.
	 */
	private List<Contact> messagelist;
	private static final int OK_AFTER_CREATE_CHAT=2006;
	private static final int OK_AFTER_ADD_MEMBER=2007;
	/**
	 * Message being forwarded, read from the "message" intent extra only in messageTransfer mode;
	 * text, type and data are derived from it.
	 */
	private com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg;
	private String text;
	private String type;
	private Map<String,Object> data;
	/**
	 * Scratch state written by getSession for each recipient id; session ends up holding the
	 * session of the last id processed.
	 */
	private String dbrecordDBPKID = null;
	private String dbrecordID = null;
	private String messageSsion_id=null;
	private MessageSession session=null;
	/**
	 * Action that makes broadcastReceiver unregister itself and finish this screen.
	 */
	private String broadcastAction="FINISH_ACTIVITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_member_search);
		initData();
		initView();

		StatusBarUtil.setStatuBar(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(broadcastAction);
		// Registered here rather than in onCreate; it stays registered until the broadcast arrives
		// or onDestroy runs.
		registerReceiver(broadcastReceiver,intentFilter);
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (IllegalArgumentException e) {
			// already unregistered by the receiver itself
		}
		super.onDestroy();
	}

	private void initData() {
		messagelist=new ArrayList<Contact>();
	}

	private void initView() {
		etCommSearch = (EditText) findViewById(R.id.et_comm_search);
		lvSearch = (ListView) findViewById(R.id.lv_search);
		
		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		// The bottom strip is backed by the shared DE member list itself, so picks made through
		// the search adapter show up there after notifyDataSetChanged.
		this.bottomAdapter = new AddMemberBottomAdapter(this, this.getImageFetcherInstance(this), 
				DE.getAddedMembers());
		lvBottomMembers.setAdapter(bottomAdapter);
		
		tvAddMember = (TextView) this.findViewById(R.id.tv_add_member);
		setBottomBtnText();
		
		Intent intent=getIntent();
		// In forwarding mode the button reads 发送, and the text and the file, filename and length
		// fields are copied out of the message once, to be reused by the send.
		if("messageTransfer".equals(DE.getAddMemberType())){
			msg=(com.meltano.msc.mobilechinacreator.uitls.ormLite.Message)intent.getSerializableExtra("message");
			tvAddMember.setText("发送");
			text = msg.text;
			type= "p2p"; // every pick here is a person, whatever chat the message came from
			data = new HashMap<String, Object>();
			data.put("file", msg.getValue("file"));
			data.put("filename", msg.getValue("filename"));
			data.put("length",msg.length);
		}

		tvAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is chosen at click time from the shared mode string; the first two
				// modes start the creator screen with CLEAR_TOP and SINGLE_TOP, which reuses an
				// existing instance in the task and closes the screens above it, leaving the picks
				// in DE.
				if("createGroup".equals(DE.getAddMemberType())){
					Intent intent = new Intent(AddMemberSearchActivity.this, CreateGroupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else if("scheduleInvite".equals(DE.getAddMemberType())){
					Intent intent = new Intent(AddMemberSearchActivity.this, CreateScheduleActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}else if("createChat".equals(DE.getAddMemberType())){
					// The empty check matters for the three remaining modes; forwarding would
					// otherwise call deleteCharAt(-1) on an empty builder.
					if(DE.getAddedMembers().size() == 0){
						showToast("请至少选择1个成员！");
						return;
					}
					createGrpAsync();
				}else if("addMember".equals(DE.getAddMemberType())){
					if(DE.getAddedMembers().size() == 0){
						showToast("请至少选择1个成员！");
						return;
					}
					addGrpMemberAsync();
				} else if ("messageTransfer".equals(DE.getAddMemberType())) {
					if(DE.getAddedMembers().size() == 0){
						showToast("请至少选择1个成员！");
						return;
					}
					messagelist=getListUserIds();
					// Joins picked ids with commas and drops the trailing one, e.g. picks a and b
					// build "a,b," and then "a,b".
					StringBuilder str = new StringBuilder();
					for (Contact contact : messagelist) {
						str.append(contact.ID).append(",");
					}
					str.deleteCharAt(str.length()-1);
					String userIds =str.toString();
					Log.e("userIds", userIds);
					// Plain text is sent without the extra map; every other media type sends the
					// file, filename and length copied from the original message.
					if("text".equals(msg.mediaType.trim())) {
						sendMesaage2Service("text", text, null, userIds );
					}else{
						sendMesaage2Service(msg.mediaType, text, data, userIds );
					}

				}
			}
		});
		
		etCommSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Each edit rebuilds the result list: an empty query shows nothing; otherwise
				// matching users and groups are fetched and split under section headers.
				String comm = s.toString();
				
				try {
					List<Contact> contacts;
					if(comm.length() == 0){
						contacts = new ArrayList<Contact>();
					}else{
						contacts = ContactDao.searchUserAndGrp(comm);
						contacts = splitGroups(contacts);
					}
					
					// A new adapter is made on each edit; its change callback redraws the bottom
					// strip and the count on the button when a row is picked or unpicked.
					contactsAdapter = new AddMemberContactsAdapter(
							AddMemberSearchActivity.this,
							AddMemberSearchActivity.this
									.getImageFetcherInstance(AddMemberSearchActivity.this),
							contacts, new AddMemberContactsAdapter.OnMemberChangedListener() {
								@Override
								public void onChanged() {
									bottomAdapter.notifyDataSetChanged();
									setBottomBtnText();
								}
							}, false);
									lvSearch.setAdapter(contactsAdapter);
							 contactsAdapter.notifyDataSetChanged();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		
		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Only group rows (TYPE "O") react here, opening the member list of that group
				// with its id and name as extras.
				Contact  contact = (Contact) arg0.getItemAtPosition(arg2);
				if("O".equals(contact.TYPE)){
					Intent intent = new Intent();
					intent.putExtra("contactType", contact.ID);
					intent.putExtra("contactTypeName", contact.NAME);
					intent.setClass(getApplicationContext(), AddMemberContactMemberActivity.class);
					startActivity(intent);
				}
			}
		});
		
		lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Tapping a chip in the bottom strip removes it from the shared list, then both
				// lists are redrawn so the search rows and the count reflect the removal.
				DE.getAddedMembers().remove(arg0.getItemAtPosition(arg2));
				bottomAdapter.notifyDataSetChanged();
				// the search adapter exists only after the first search input
				if (contactsAdapter != null) {
					contactsAdapter.notifyDataSetChanged();
				}
				setBottomBtnText();
			}
		});
	}
	
	/**
	 * Builds a sectioned list: a 用户 header, then every non-group contact, then a 群组 header, then
	 * every group, with each header dropped when its section is empty. E.g. [user X, group G]
	 * gives [用户, X, 群组, G], and [group G] alone gives [群组, G]. Chat-type groups also get their
	 * icon set loaded; a lookup failure is only logged and the row is kept.
	 */
	private List<Contact> splitGroups(List<Contact> contacts) {
		Contact user = new Contact();
		user.NAME = "用户";
		user.isSplit = true;
		
		List<Contact> allContacts = new ArrayList<Contact>();
		allContacts.add(user);
		boolean isExist = false;
		for (Contact ec : contacts) {
			if(!"O".equals(ec.TYPE)){
				allContacts.add(ec);
				isExist = true;
			}
		}
		if(!isExist){
			allContacts.remove(user);
		}
		
		isExist = false;
		Contact group = new Contact();
		group.NAME = "群组";
		group.isSplit = true;
		allContacts.add(group);
		for (Contact ec : contacts) {
			if("O".equals(ec.TYPE)){
				if("Chat".equals(ec.ORG_TYPE)){
					try {
						ec.headImages = ContactDao.getChatIcons(ec.ID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				allContacts.add(ec);
				isExist = true;
			}
		}
		if(!isExist){
			allContacts.remove(group);
		}
		
		return allContacts;
	};
	
	/**
	 * locked stops a second tap from starting another server call while one is in progress.
	 */
	private void createGrpAsync(){
		if(locked){
			return;
		}
		locked = true;
		
		Map<String ,Object> map = new HashMap<String, Object>();
		map.put("groupType", "3");
		// userIds puts the current user ahead of the picks; see getUserIds.
		map.put("userIds", getUserIds());
		showProgress();
		// The callback only packs the outcome and response map into a Message; handler was created
		// on the main thread during construction, so its callback runs there.
		ServerEngine.serverCall("createGrp", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String callServerId, Map<String, Object> map,
						boolean bool, int status, String msg,
						Map<String, Object> values) {
				Message mesage = Message.obtain();
				mesage.what = bool ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
				mesage.obj = map;
				handler.sendMessage(mesage);
				return true;
			}
	 }); 
	}
	
	private void addGrpMemberAsync(){
		if(locked){
			return;
		}
		locked = true;
		
		Map<String ,Object> map = new HashMap<String, Object>();
		// The target group id is read from DE state, not from the intent.
		map.put("groupId", DE.getAddMemberGroupId());
		map.put("userIds", getUserIds());
		showProgress();
		ServerEngine.serverCall("addGrpMember", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String callServerId, Map<String, Object> map,
						boolean bool, int status, String msg,
						Map<String, Object> values) {
				Message mesage = Message.obtain();
				mesage.what = bool ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
				mesage.obj = map;
				handler.sendMessage(mesage);
				return true;
			}
	 }); 
	}
	
	/**
	 * Handles all server outcomes on the main thread. Success of createGrp or addGrpMember chains
	 * into an address book refresh that returns OK_AFTER_CREATE_CHAT or OK_AFTER_ADD_MEMBER. Those
	 * codes open MainActivity with CLEAR_TOP, so the screens above it close, and then finish this
	 * one. Each failure shows a toast and clears locked so the user can retry.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case ADD_MEBMER_OK:
				showToast("添加群成员成功！");
				updataLoackContacts(OK_AFTER_ADD_MEMBER);
				break;
			case ADD_MEBMER_OK_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast("添加群成员失败。");
				locked = false;
				break;
			case CREATE_GROUP_OK:
				showToast("创建讨论组成功！");
				updataLoackContacts(OK_AFTER_CREATE_CHAT);
				break;
			case OK_AFTER_CREATE_CHAT:
				Intent intent=new Intent(AddMemberSearchActivity.this,MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				break;
			case OK_AFTER_ADD_MEMBER:
				Intent intent2=new Intent(AddMemberSearchActivity.this,MainActivity.class);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent2);
				finish();
				break;
			case CREATE_GROUP_ERR:
				ToastManager.getInstance(getApplicationContext()).showToast("创建讨论组失败。");
				locked = false;
				break;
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

	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			// Fires once: it removes itself, then finishes the activity passed as context.
			unregisterReceiver(this);
			((Activity)context).finish();
		};
	};
	
	/**
	 * Builds the member list for group calls: the current user id, then each pick, comma
	 * separated. E.g. user u1 with picks a and b gives "u1,a,b"; with no picks the result is just
	 * "u1".
	 */
	private String getUserIds(){
		StringBuffer buffer = new StringBuffer();
		buffer.append(DE.getUserId());
		buffer.append(",");
		for(Contact contact : DE.getAddedMembers()){
			buffer.append(contact.ID);
			buffer.append(",");
		}
		buffer.deleteCharAt(buffer.length() - 1);
		return buffer.toString();
	}
	/**
	 * Refills messagelist with the current picks, in order; the returned list is the field itself.
	 */
	private List<Contact> getListUserIds(){
		messagelist.clear();
		for(Contact contact : DE.getAddedMembers()){
			messagelist.add(contact);
		}
		return messagelist;
	}
		
	/**
	 * Sends the locally stored address book version, keyed by real user id plus
	 * "AddressBookVersion" and defaulting to "0" when none is stored, with refreshAdBook. On
	 * success it writes the returned "txl" map into the local contacts DB and then posts what, so
	 * the follow-up step runs only after the local contacts are current. A failed call or any
	 * exception while applying the data posts UPDATA_CONTACTS_ERR instead.
	 */
	private void updataLoackContacts(final int what) {
		Map<String, Object> map = new HashMap<String, Object>();
		String abv = DE.getGlobalVar(DE
				.getUserRealId() + "AddressBookVersion");
		abv = (abv == null ? (0 + "") : abv);
		map.put("AddressBookVersion", abv);
		ServerEngine.serverCall("refreshAdBook", map, new ServerCallback() {
			@Override
			public boolean serverCallback(String s, Map<String, Object> map,
										  boolean bool, int i, String desc, Map<String, Object> map2) {
				android.os.Message msg;
				msg = android.os.Message.obtain();
				if (bool) {
					try {

						 @SuppressWarnings("unchecked")
						 Map<String,Object> ad= (Map<String, Object>) map.get("txl");
						DE.getDataEngine()
								.updateLocalDBContacts(ad,
										true, null, null);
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

	/**
	 * Shows the pick count, e.g. 3 picks give "开始(3)". The coloring starts at index 3, the first
	 * digit after the three-character "开始(", and ends at the index of ")", so multi-digit counts
	 * are covered.
	 */
	public void setBottomBtnText(){
		String txt = "开始(" +
				DE.getAddedMembers().size()+ ")";
		TextViewUtil.setColorfulText(tvAddMember, txt, Color.YELLOW, 3, txt.lastIndexOf(")"));
	}

	/**
	 * 发送消息
	 * @param mediaType 消息类型
	 * @param msg
	 * @param ext
	 * @param userIds 以逗号分隔的接收者id
	 */
	private void sendMesaage2Service(final String mediaType, final String msg,
			 Map<String, Object> ext,final String userIds) {
		// Every recipient id gets its session looked up or created. The session field keeps the
		// last one, whose sessionType feeds the local id and messageType, while id, the first
		// recipient, goes into the local id and groupId.
		String[] ids = userIds.split(",");
		String id = ids[0];
		for(String contactId : ids){
			session = getSession(contactId);
		}
		Date dao = new Date();

		// Text sends pass null, so a fresh map is made; otherwise the map built from the original
		// message is filled in place.
		if (null == ext) {
			ext = new HashMap<String, Object>();
		}
		ext.put("isSucceed", "wait");
		HashMap<String, Object> cb = new HashMap<String, Object>();
		cb.put("content", ext);

		// 消息在本地的id
		 String msg_id = DE.getUserId() + "_" + id + "_"
				 + this.session.sessionType + (Math.random() * Integer.MAX_VALUE);


		// The local id joins user id, first recipient and session type with underscores and
		// appends a random double, e.g. "u1_a_p2p" followed by the random number. It is sent as
		// waitSendId and also kept in cb for SendCallBack.
		cb.put("id", msg_id);
		Log.e("id-before", msg_id);
		ext.put("senderId", DE.getUserId());
		ext.put("waitSendId", msg_id);
		// receiverId carries the full comma-separated list, so one sendMessage call covers every
		// recipient; text and url both get the message text.
		ext.put("receiverId", userIds);
		ext.put("messageType", session.sessionType);
		ext.put("mediaType", mediaType);
		ext.put("text", msg);
		ext.put("url", msg);
		// groupId is set only when the last looked-up session is a group session.
		if (session.sessionType.equals("p2g")) {
			ext.put("groupId", id);
		}
		ext.put("update_time", dao);

		// 消息发送至服务器
		callSendMesage(cb);
	}

	private void callSendMesage(HashMap<String, Object> cb) {
		// Without a user id nothing is sent and no error is shown; SendCallBack receives the whole
		// cb, while the server gets only its content map.
		if (DE.getUserId() == null) {
			return;
		}
		try {
			SendCallBack sc = new SendCallBack(cb,this);
			ServerEngine.serverCall("sendMessage",
					(Map<String, Object>) cb.get("content"), sc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The session key is the person-to-person type plus "_" plus the contact id. A missing
	 * session is created from the local contact, and groups whose id contains "usergrp" and are
	 * not activated get status "0".
	 */
	public MessageSession getSession(String id){
		// The key, PK id and record id all come from the contact id here; they are kept in fields
		// as well as used locally.
		dbrecordDBPKID=id;
		dbrecordID=id;
		messageSsion_id=type + "_" + dbrecordID;
		MessageSession messageSession_ida=null;
		try {
			messageSession_ida =MessageSessionDao.queryMsgSessionById(messageSsion_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(messageSession_ida==null) {


			if (!StringUtil.isBlank(dbrecordDBPKID)
					&& !StringUtil.isBlank(dbrecordID)) {

				// A new session copies name and head image from the local contact and has an empty
				// signature and no remark.
				Contact cb = ContactDao.getContactByPKId(dbrecordDBPKID);
				String headImage = StringUtil.Object2String(cb.HEAD_IMG);
				String messageSession_name = StringUtil.Object2String(cb.NAME);
				String messageSession_signature = "";
				String messageSssion_status;
				if (cb.ID.contains("usergrp")
						&& "0".equals(cb.IS_ACTIVATED)) {// 未激活的群，状态为0
					messageSssion_status = "0";
				} else {
					messageSssion_status = "1";
				}
				Date messageSession_update_time = new Date();
				Map<String, Object> messageSession_remark = null;
				try {
					messageSession_ida =MessageSessionDao.insertMessageSeesion2DB(messageSsion_id,
							type, dbrecordID, messageSession_name,
							messageSession_signature, headImage,
							messageSssion_status, messageSession_update_time,
							messageSession_remark);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

		// Any session found or created is marked read: its badge is cleared, it becomes the
		// application's current session, notifications are cancelled, and it is saved and reloaded
		// from the DB. Each DB failure is only logged.
		if (messageSession_ida != null) {
			messageSession_ida.badgeNumber = 0;
			MSCApplication.getInstance().currentSessionId = messageSession_ida.sess_id;

			NotificationUtils.cancelAllNotification(this);
			try {
				MessageSessionDao.updateMessageSession(messageSession_ida);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				messageSession_ida.refresh();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}
		// Null when the lookup found nothing and no session could be inserted.
		return messageSession_ida;
	}
}
