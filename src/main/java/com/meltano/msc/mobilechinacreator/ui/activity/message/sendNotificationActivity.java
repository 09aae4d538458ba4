/*
 * Lets the user write a notice and send it to a group chat session. initData loads the message
 * session, the group contact and its members from the local database. It must run before initView,
 * which shows the member count and list, a countdown of remaining characters and the send button.
 * Pressing send passes the text to sendMesaage2Service, which builds a message map tagged with a
 * generated wait-send id and hands it to the data engine, then closes the screen and broadcasts a
 * refresh. sendCallBack later finds the local message row by that id and marks it sent or failed.
 * On success it also updates the session's time and preview text.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.KeyBookDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.pwdjni.StoreJNI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class sendNotificationActivity extends BaseMSCActivity{
	
	private RelativeLayout windowtitle;
	private EditText send_notification;
	private TextView font_count_num;
	private TextView members_num;
	private HorizontalListView lvBottomMembers;
	private View commonLeftReturnView ;
	private AddMemberBottomAdapter bottomAdapter;//通知人员底部列表Adapter
	
	/**
	 * initData fills this from the group's members. initView reads its size, so it must be loaded
	 * first.
	 */
	private List<Contact> groupMembers;
	private Contact currGroup;
	private String groupId;
	private String type;
	/**
	 * Supplies the receiver id and session type for outgoing messages. After a successful send it
	 * is updated with the last message time and preview.
	 */
	private MessageSession session=null;
	
	/** 敏感词列表 */
	private List<String> keyWords=null;
	
	private String dbrecordDBPKID = null;
	private String dbrecordID = null;
	/** 会话id */
	private String messageSsion_id = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendnotification);
		
		initData();
		initView();
		
		StatusBarUtil.setStatuBar(this);// 设置状态栏颜色
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Toggles the soft keyboard once more, so the keyboard shown by initView's timer is hidden
		// as the screen closes.
		softkeyboard();
	}
	
	/**
	 * 初始化控件
	 */
	private void initView() {
		windowtitle = (RelativeLayout) findViewById(R.id.windowtitle);
		
		TextView tvTitle = (TextView) findViewById(R.id.common_title_view);
		tvTitle.setText("群通知");
		 
		View rightLayout =   WindowTitleUtil.getRightLayout(this, R.drawable.send);
		
		members_num = (TextView) findViewById(R.id.members_num);
		font_count_num = (TextView) findViewById(R.id.font_count_num);
		send_notification = (EditText) findViewById(R.id.send_notification);	
		
		commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
		commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		rightLayout.setOnClickListener(onClickAvoidForceListener);
		
		send_notification.addTextChangedListener(watcher);
		
		lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
		
		// The adapter gets a copy of the member list from getShowMembers, not groupMembers itself.
		bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
		lvBottomMembers.setAdapter(bottomAdapter);
		
		members_num.setText(groupMembers.size() + "人");
		
		// Waits 500 ms so the layout is up before the keyboard is toggled. The timer cancels
		// itself after its single run.
		final Timer keyboardTimer = new Timer();
		keyboardTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				softkeyboard();
				keyboardTimer.cancel();
			}
		}, 500);
	}
	
	private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener()
	{
		@Override
		public void onClickAvoidForce(View view)
		{
			switch (view.getId()) {
			
			case R.id.lin_common_right_function:
				
				// With media type "notice", sendMesaage2Service skips the sensitive-word check.
				// The outcome of the send arrives later in sendCallBack.
				sendMesaage2Service("notice", send_notification.getText().toString(), null);
				
				finish();
				// Sent right after finish(), without waiting for the send result, so other screens
				// that show notice messages can reload.
				Intent i = new Intent("NOTICE_MESSAGE_REFRESH");
				sendBroadcast(i);
		 
				break;
				
			}
		}
	};
	
	private List<Contact> getShowMembers()
	{
		List<Contact> cs = new ArrayList<Contact>();
		for (int i = 0; i < groupMembers.size(); i++)
		{
			cs.add(groupMembers.get(i));
		}
		return cs;
	}

	
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable edt) {
			// Counts down from an 85-character budget. For example, 10 typed characters show
			// "75字". This method does not cap the value, so it goes negative past 85 characters.
			int intCount = 85 - edt.toString().length();
			font_count_num.setText(intCount + "字");
		}
	};
	
	
	private void initData() {
		
		// groupId 群Id
		Intent intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		type = intent.getStringExtra("type");
		messageSsion_id = intent.getStringExtra("sessionId");
		
		try {
			session = MessageSessionDao.queryMsgSessionById(messageSsion_id);
		} catch (SQLException e1) {
			e1.printStackTrace();
		}
		try {
			currGroup = ContactDao.getContactById(groupId);
			// Loads the members with a query keyed by the group's own ID as stored in the
			// database.
			groupMembers = ContactDao.queryContactsByType(currGroup.ID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 软键盘相关
	 */
	private void softkeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown. The
		// timer's call and the call in onDestroy therefore pair up.
		imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/***
	 * 发送任何消息都走这里
	 * 
	 * @param mediaType
	 *            格式类型
	 * @param text
	 *            当发送文本类型时的文本
	 * @param content
	 *            多媒体类型需要将多的信息存放在这个Map中
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void sendMesaage2Service(String mediaType, String text, Map<String, Object> content) {
		// Only text messages are screened for sensitive words. Other media types go straight to
		// building the message.
		if(mediaType.equals("text"))
		{
			// On the first text send, the list is loaded from the keyword book stored under the
			// user's keyword-book version, decrypted and parsed from JSON. The send that triggers
			// the load goes to the else branch only on later calls, so that send itself is not
			// screened.
			if(keyWords==null)
			{
				String dataKey;
				String data = DE.getGlobalVar(DE.getUserId() + "keyBookVersion");
				
				dataKey = KeyBookDao.queryKeyBooksById(data);
				dataKey = DES.decryptDES(dataKey, StoreJNI.stringFromJNI());
				keyWords = (List) DE.fromJson(dataKey, List.class);
				
				if(keyWords==null)
					ServerEngine.serverCall("queryKewordsList",new HashMap<String, Object>(),null);
			}
			else
			{
				for(String _keyWord : keyWords)
				{
					if(_keyWord==null)
						continue;
					
					// This is a plain substring match that stops at the first listed word found.
					// The toast names that word, and nothing is sent.
					if(text.contains(_keyWord))
					{
						ToastManager.getInstance(this).showToast("'"+_keyWord+"'为敏感词，请更改后再发送！ ");
						return ;
					}
				}
			}
		}
		Date nowTime = new Date();
		if (content == null)
		{
			content = new HashMap<String, Object>();
		}

		// Marks the message as pending until sendCallBack records the outcome.
		content.put("isSucceed", "wait");

		HashMap<String, Object> waitSendData = new HashMap<String, Object>();
		waitSendData.put("content", content);
		// The id has the form userId_oppositeId_sessionType followed by a random number that tells
		// sends apart. sendCallBack finds the local row by it.
		String waitSendId = DE.getUserId() + "_" + session.oppositeId + "_" + session.sessionType + Math.random() * Integer.MAX_VALUE;
		waitSendData.put("id", waitSendId);

		content.put("senderId", DE.getUserId());
		content.put("waitSendId", waitSendId);
		content.put("receiverId", session.oppositeId);
		content.put("messageType", session.sessionType);
		content.put("mediaType", mediaType);
		content.put("text", text);
		// The notice's code, which its row reads on the sender's side too; the server keeps it.
		content.put("insCode", waitSendId);
		// Group sessions also carry the group id.
		if (session.sessionType.equals("p2g"))
		{
			content.put("groupId", session.oppositeId);
		}
		content.put("update_time", nowTime);

		DE.sendMediaMessage(waitSendData, sendCallBack);

		if (send_notification.getText() != null)
		{
			// Clears the input once the message has been handed off. A send blocked for a
			// sensitive word returns earlier and keeps its text.
			send_notification.getText().clear();
		}
	}

/**
 * 短信息发送回执
 */
private ServerCallback sendCallBack = new ServerCallback() {
	@Override
	public boolean serverCallback(String fun, Map<String, Object> infostatus, boolean succeed,
			int executeState, String jsonStr, Map<String, Object> params) {
		try {
			Message dbmssage = null;
			// A missing status map or missing result counts as "false". Only succeed together with
			// an explicit "true" result marks success.
			String result = infostatus != null && infostatus.get("result") != null ? infostatus.get("result").toString() : "false";
			dbmssage = MessageDao.queryMsgByID(params.get("waitSendId").toString(), messageSsion_id);
			
			Date updateTime = null;
			// Nothing is updated when no local row in this session matches the wait-send id.
			if (dbmssage == null) return false;
			// state is set to "true" in both outcomes. Success or failure is recorded separately
			// under isSucceed.
			dbmssage.state = "true";
			if (succeed && "true".equals(result)) {
				Map<String, Object> otherInfo = new HashMap<String, Object>();
				otherInfo.put("isSucceed", "true");
				otherInfo.put("sendTime", infostatus.get("sendTime"));
				// The server's send time becomes both the row's time and the session's last update
				// time.
				updateTime = DateUtil.getServceiTime(infostatus.get("sendTime"));
				MessageDao.updataMessageAddOtherInfo(dbmssage, otherInfo, updateTime);
				session.update_time = updateTime;
				
				// For the session preview, text messages use the text itself, notices use a fixed
				// notice label, and any other media type uses a multimedia label.
				if ("text".equals(dbmssage.mediaType)) 
				{
					session.text = StringUtil.Object2String(dbmssage.text);
				} 
				else
				{
					if(dbmssage.mediaType.equals("notice"))
					{
						session.text = "{通知消息}";
					}
					else
					{
						session.text = "{多媒体消息}";
					}
					
				}
				MessageSessionDao.updateMessageSession(session);
				
				ToastManager.getInstance(getApplicationContext()).showToast("通知发送成功！",0);
			} 
			else 
			{
				ToastManager.getInstance(getApplicationContext()).showToast("通知发送失败，请检查网络！",0);
				// On failure the row is stamped with the local current time, since there is no
				// server time.
				MessageDao.updataMessageAddOtherInfo(dbmssage, "isSucceed", "false", new Date());
			}
			dbmssage.refresh();
			
			
		}
		catch (Exception e)
		{
			// Any error in the lookup or the updates is printed and not rethrown.
			e.printStackTrace();
		}
		return false;
	}
};
		
}
