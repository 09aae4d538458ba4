/*
 * Shows the user's groups and discussion groups in one list, lets the user pick rows, and forwards
 * a message passed in the intent extra "message" to the picked ids. Picked rows live in one list
 * shared by this activity, GroupListAdapter and the bottom strip adapter, and a broadcast keeps
 * the button count current. initView must run before getdata, because getdata fills orgAdapter and
 * sets it on the list view. On send, getSession finds or creates the local session for each
 * target, then callSendMesage posts the payload to the server.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.BottomGroupListAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.GroupListAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.callBack.SendCallBack;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListActivity extends BaseMSCActivity{


	private TextView title;
	private ListView list;

	private BottomGroupListAdapter bottomAdapter;
	private GroupListAdapter orgAdapter;
	/**
	 * Display order is a group header row, the groups, a discussion header row, then the
	 * discussions; header rows are told apart by isSplit.
	 */
	private List<Contact> dataList = null;//全部的群组和讨论组
	private List<Contact> grouplist = null;//群组列表
	private List<Contact> chatlist = null;//讨论组列表
	private HorizontalListView lvBottomMembers;
	private TextView tvAddMember;
	/**
	 * After initView this is the adapter's own selection list, so adapter checks and bottom-strip
	 * removals edit the same list.
	 */
	private List<Contact> selectList = null;
	private Message msg = null;
	/**
	 * Extra fields for a non-text forward; the same map object becomes the send content, so
	 * sendMesaage2Service's puts land in it too.
	 */
	private Map<String, Object> data ;
	private String text;
	private String type;

	/**
	 * These three hold the values from the latest getSession call only.
	 */
	private String dbrecordDBPKID = null ;
	private String dbrecordID = null ;
	private String messageSsion_id = null ;
	private MessageSession session = null ;
	
	private String broadcastAction = "FINISH_ACTIVITY";

	/**
	 * Registered in initView and unregistered in onDestroy; one action refreshes the count label,
	 * the other closes the screen.
	 */
	private BroadcastReceiver broadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("BOTTOM_MEMBERS_CHANGED_BROADCAST")){
				setBottomBtnText();
			} else 	if(intent.getAction().equals(broadcastAction)){
				GroupListActivity.this.finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		StatusBarUtil.setStatuBar(this);
		initView();
		getdata();
	}

	private void getdata() {
		dataList = new ArrayList<Contact>();
		
		try {
			grouplist = ContactDao.queryGroups();
			chatlist = ContactDao.queryChats();
			// Discussion rows also need icons, which are loaded one query per discussion id.
			for(int i = 0; i < chatlist.size(); i++){
				String id = chatlist.get(i).ID;
				chatlist.get(i).headImages = ContactDao.getChatIcons(id);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Placeholder contacts with only a name and isSplit, used as section headers.
		Contact group = new Contact();
		group.NAME = "群组列表";
		group.isSplit = true;
		Contact chat = new Contact();
		chat.NAME = "讨论组列表";
		chat.isSplit = true;
		dataList.add(group);
		dataList.addAll(grouplist);
		dataList.add(chat);
		dataList.addAll(chatlist);
		
		orgAdapter.setDataList(dataList);
		list.setAdapter(orgAdapter);
		msg = (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) getIntent().getSerializableExtra("message");
		// Without a message extra, msg, type and data stay null and the send button returns early.
		if(msg!=null){
			tvAddMember.setText("发送");
			text = msg.text;
			type = "p2g"; // every row here is a group, whatever chat the message came from
			data = new HashMap<>();
			data.put("file", msg.getValue("file"));
			data.put("filename", msg.getValue("filename"));
			data.put("length", msg.length);
		}
	}

	private void initView() {
		list = (ListView) findViewById(R.id.group_list);
		tvAddMember = (TextView) findViewById(R.id.tv_add_member);
		View layout = WindowTitleUtil.getLeftBackLayout(this);
		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		selectList = new ArrayList<Contact>();
		BitmapUtils bitmapUtils = getImageFetcherInstance(this);
		bottomAdapter = new BottomGroupListAdapter(this,bitmapUtils);
		lvBottomMembers.setAdapter(bottomAdapter);
		lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {//底部栏的点击事件，删除

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removing from the strip also unchecks the matching row in the main list through
				// setContact, and both adapters are redrawn.
				Contact rootcontace = (Contact)parent.getItemAtPosition(position);
				rootcontace.type="uncheck";
				selectList.remove(rootcontace);
				bottomAdapter.setDatalist(selectList);
				bottomAdapter.notifyDataSetChanged();
				orgAdapter.setContact(rootcontace);
				orgAdapter.notifyDataSetChanged();
				setBottomBtnText();
			}
		});
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.common_title_view);
		title.setText("群列表");
		// bottomAdapter is built first because the list adapter is handed it to update the strip
		// when rows are checked.
		orgAdapter = new GroupListAdapter(GroupListActivity.this,BitmapUtils.getInstance(GroupListActivity.this),bottomAdapter,selectList);
		// The field is replaced by the adapter's list, so the empty list made above is not the one
		// used afterwards.
		selectList = orgAdapter.getSelectList();
		IntentFilter filter = new IntentFilter(
				"BOTTOM_MEMBERS_CHANGED_BROADCAST");
		filter.addAction(broadcastAction);
		registerReceiver(broadcast, filter);
		tvAddMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Joins the selected IDs with commas, e.g. picks g1 and g2 give "g1,g2" once the
				// trailing comma is dropped.
				StringBuilder builder = new StringBuilder();
				for(Contact contact:selectList){
					builder.append(contact.ID);
					builder.append(",");
				}
				// 未选择任何联系人
				if(builder.length()==0){
					return;
				}
				builder.deleteCharAt(builder.length()-1);
				String ids = builder.toString();
				// The forward is refused when the current user's ID is one of the picked IDs.
				if(Arrays.asList(ids.split(",")).contains(DE.getUserId())){
					showToast("无法自己给自己转发");
					return;
				}
				if(msg==null){
					return;
				}
				// Text forwards send no content map; other media types send data with the file
				// fields copied in getdata.
				if("text".equals(msg.mediaType.trim())){
					sendMesaage2Service("text", text, null, ids);
				}else{
					sendMesaage2Service(msg.mediaType, text, data, ids);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcast);
	}

	/**
	 * 更新选择联系人的个数
	 */
	public void setBottomBtnText(){
		// Example: 12 picks give "开始(12)"; coloring runs from index 3 to the ")" at index 5. This
		// label replaces the "发送" text set in getdata.
		String str = "开始" + "("+selectList.size()+")";
		TextViewUtil.setColorfulText(tvAddMember, str,-256,3,str.lastIndexOf(")"));
	}
	
	/**
	 * Calls getSession once per target id, so each target gets a session, but the field session
	 * ends up holding the last one. The message id uses the first id and that session's type.
	 */
	private void sendMesaage2Service(String mediaType,String text,Map<String, Object> content,String ids){
		String[] uids = ids.split(",");
		String id = uids[0];
		
		
		for (String uid : uids) {
			session = getSession(uid);
		}
		Date nowDate = new Date();
		
		
		
		// Text sends pass null, so a fresh map is made here to carry the fields.
		if(content==null){
			content = new HashMap<>();
		}
		content.put("isSucceed", "wait");
		HashMap<String, Object> message = new HashMap<>();// 发送内容的封装
		
		message.put("content", content);
		// Example: user u1, ids "g1,g2", type p2g gives "u1_g1_p2g" followed by a random double.
		String uuid = DE.getUserId() + "_" + id + "_" + session.sessionType + (double)Math.random()*Integer.MAX_VALUE;
		message.put("id", uuid);
		Log.e("id-before", uuid);
		content.put("senderId", DE.getUserId());
		content.put("waitSendId", uuid);
		// The receiver is the full comma-joined id string, not a single id.
		content.put("receiverId", ids);
		content.put("messageType", session.sessionType);
		content.put("mediaType", mediaType);
		content.put("text", text);
		content.put("url", text);
		// groupId is set only for p2g sessions, always to the first picked id.
		if (session.sessionType.equals("p2g")) {
			content.put("groupId", id);
		}
		content.put("update_time", nowDate);
		callSendMesage(message);
	}

	/**
	 * Returns silently when there is no current user. Only the content map goes to the server; the
	 * callback gets the whole wrapper, including its id.
	 */
	private void callSendMesage(HashMap<String, Object> fileJSON) {
		try {
			if (DE.getUserId() == null)
				return;
			SendCallBack callback = new SendCallBack(fileJSON, GroupListActivity.this);
			ServerEngine.serverCall("sendMessage", (Map) fileJSON.get("content"), callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Session id is type plus "_" plus the target, e.g. "p2g_g1". A missing session is built from
	 * the contact row and stored. Found or new, the session's badge is zeroed and it becomes the
	 * current one.
	 */
	public MessageSession getSession(String shareId) {
		
		dbrecordDBPKID = shareId ;
		dbrecordID = dbrecordDBPKID;
		messageSsion_id = type + "_" + dbrecordID ;
		
		MessageSession sessionDB = null ;    			
		try {
			sessionDB = MessageSessionDao.queryMsgSessionById(messageSsion_id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(sessionDB == null){// 不存在消息图标
    		if(!StringUtil.isBlank(dbrecordDBPKID) && !StringUtil.isBlank(dbrecordID)){
    			Contact baseInfo = ContactDao.getContactByPKId(dbrecordDBPKID);
				String contactID = StringUtil.Object2String(baseInfo.HEAD_IMG);
				String contactName = StringUtil.Object2String(baseInfo.NAME);
				String isGroup = "1";
				// isGroup is "0" only for an ID containing "usergrp" with IS_ACTIVATED "0"; every
				// other contact gets "1".
				if(baseInfo.ID.contains("usergrp") && "0".equals(baseInfo.IS_ACTIVATED)){
					isGroup = "0";
				}
				try {
					sessionDB = MessageSessionDao.insertMessageSeesion2DB(messageSsion_id, type, dbrecordID, contactName, "", contactID, isGroup, new Date(), null);
					
				} catch (SQLException e) {
					e.printStackTrace();
				}
    		}
		}
		if(sessionDB != null){
			//将未读消息变为0
			sessionDB.badgeNumber = 0;
			// Marks this session as current app-wide and clears every notification, not just this
			// session's.
			MSCApplication.getInstance().currentSessionId = sessionDB.sess_id;
			NotificationUtils.cancelAllNotification(this);
			try {
				MessageSessionDao.updateMessageSession(sessionDB);//更新session
			} catch (SQLException e) {
				e.printStackTrace();
			}
			try {
				sessionDB.refresh();//使内存中的值和数据库中的一致
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
		}
		return sessionDB ;
	}
}
