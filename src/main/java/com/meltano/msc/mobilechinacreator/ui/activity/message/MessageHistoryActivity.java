/*
 * Shows the mass-message history of one public account as a read-only list. The account is looked
 * up from the publicId extra, a MessageViewAdapter is set up, and a queryAppHisMass server call
 * fills the shared list. The server callback parses the response into Message objects and posts a
 * what code to mHandler, which either refreshes the adapter or shows an error toast. Tapping a row
 * plays it when it is a p2p or p2g audio message.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.MessageViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.voice.VoicePlay;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息历史记录
 */
public class MessageHistoryActivity extends BaseMSCActivity {
	
	/**
	 * what codes sent from the server callback to mHandler; for the failure code, msg.obj carries
	 * the error text.
	 */
	private static final int WHAT_GET_HISTORY_OK = 1000;
	private static final int WHAT_GET_HISTORY_ERR = 1001;

	private View backBtn;


	private PullToRefreshView mPullToRefresLayout;
	private ListView pullLoadListView;

	private VoicePlay voicePlay;
	private PublicAccount publicAccount = null;
	/**
	 * Filled by the server callback and handed to the adapter. Row clicks index it by list
	 * position, so it must stay in adapter order.
	 */
	private List<Message> list;
	private MessageViewAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_chating_list);
		StatusBarUtil.setStatuBar(this);

		// mHandler is a field initializer, so it already exists when it is passed to VoicePlay
		// here.
		voicePlay = new VoicePlay(null, mHandler, 0);
		backBtn = WindowTitleUtil.getLeftBackLayout(this);
		TextView titleTV = (TextView) findViewById(R.id.common_title_view);
		pullLoadListView = (ListView) findViewById(R.id.load_listView);
		// The bottom input area is hidden and both pull directions are disabled, so the chat
		// layout acts as a plain history list.
		View message_bottom_operate_view = findViewById(R.id.message_bottom_operate_layout);
		message_bottom_operate_view.setVisibility(View.GONE);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.message_center_pull_push_layout);
		mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
		mPullToRefresLayout.setEnablePullTorefresh(false);

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 获取公众号信息
		if (getIntent().getStringExtra("publicId") != null) {
			try {
				publicAccount = PublicAccountDao.getPublicAccountById(getIntent()
						.getStringExtra("publicId"));
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// A lookup that throws also leaves publicAccount null. A missing row and an SQL error
			// both end in the toast and finish, and the return skips the rest of onCreate.
			if (publicAccount == null) {
				ToastManager.getInstance(MessageHistoryActivity.this).showToast("公众号信息获取失败！");
				finish();
				return;
			}
		}
		titleTV.setText(publicAccount.appName);

		// 聊天记录列表
		adapter = new MessageViewAdapter(this,getImageFetcherInstance(this), this);
		MessageSession messageSession = new MessageSession(
				"sessionId", 
				"sessionType", 
				DE.getUserId(),
				"receiveId", 
				"receiveId",
				publicAccount.headImg, 
				"1", 
				new Date(), 
				null
				);
		// 加上此句后，条目按下效果在当前条目之前会出现一个半透明的黑色矩形
		pullLoadListView.setDrawSelectorOnTop(true);
		// The adapter gets the session and the account's appId. The list has not been fetched yet
		// at this point; mHandler hands it over again after the server replies.
		adapter.setMessageSession(messageSession);
		adapter.setDataList(list);
		adapter.setPublicId(publicAccount.appId);
		pullLoadListView.setAdapter(adapter);
		pullLoadListView.setOnItemClickListener(onItemClickAvoidForceListener);

		getHistoryMessageData();
	}

	/**
	 * Requests the history for publicAccount.appId; the results reach the UI only through
	 * mHandler.
	 */
	private void getHistoryMessageData(){
		Map<String, Object> reqPram = new HashMap<String, Object>();
		reqPram.put("publicId", publicAccount.appId);
		ServerEngine.serverCall("queryAppHisMass", reqPram, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String serviceName, Map<String, Object> response, boolean success, int resultCode, String msg, Map<String, Object> exceptionInfo) {
				android.os.Message message = android.os.Message.obtain();
				if(success){
					try {
						// Clears an existing list instead of replacing it, so earlier results are
						// dropped before the new ones are added.
						if(null != list){
							list.clear();
						}else{
							list = new ArrayList<Message>();
						}
						// Each entry of msgs must be a map holding a content map plus id and
						// update_time. A wrong type, a null msgs or any other exception marks the
						// whole response as a parse error.
						List<Map<String, Object>> msgs = (List<Map<String, Object>>) response.get("msgs");
						for(int i = 0;i<msgs.size();i++){
							Map<String, Object> iten = msgs.get(i);
							Map<String,Object> content = (Map<String, Object>) iten.get("content");
							Message mess = new Message(content, iten.get("id"), iten.get("update_time"));
							list.add(mess);
						}
						message.what = WHAT_GET_HISTORY_OK;
					} catch (Exception e) {
						e.printStackTrace();
						message.what = WHAT_GET_HISTORY_ERR;
						message.obj = "数据解析错误";
					}
				}else{
					message.what = WHAT_GET_HISTORY_ERR;
					message.obj = msg;
				}
				// Posts to mHandler instead of touching the adapter here, so notifyDataSetChanged
				// runs in handleMessage on the handler's thread.
				mHandler.sendMessage(message);
				return true;
			}
		}, true);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case WHAT_GET_HISTORY_OK://获取消息历史记录成功
				adapter.setDataList(list);
				adapter.notifyDataSetChanged();
				break;
			case WHAT_GET_HISTORY_ERR://获取消息历史记录失败
				// Shows either the server's msg or the parse-error text set in the callback.
				ToastManager.getInstance(MessageHistoryActivity.this).showToast(msg.obj);
				break;
			}
		};
	};

	private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Only p2p and p2g rows are passed on, and playVoice also requires an audio media
			// type.
			String messageType = list.get(position).getMessageType();
			if("p2p".equals(messageType) || "p2g".equals(messageType)){
				playVoice(view, list.get(position)); //播放语音
			}
		}

	};

	protected void playVoice(View view, Message msg) {
		if (msg.getMediaType() != null && "audio".equals(msg.getMediaType().trim())) {
			// Tries three sources in turn: the cached media file for msg.text, then the path
			// stored under the message's file value, then VoicePlay's playback of the message
			// itself.
			File voiceMessageFile = Message.getMediaFile(msg.text);
			if (voiceMessageFile != null && voiceMessageFile.exists()) {
				voicePlay.startPlay(voiceMessageFile.getAbsolutePath());// 播放已缓存的语音消息
			} else {
				// 播放本地语音文件路径
				String filePath = msg.getValue("file").toString() ;
				File file = null;
				// A blank path leaves file null, so playback falls through to the message itself.
				if(!StringUtil.isBlank(filePath)){
					file = new File(filePath) ;
				}
				if (file != null && file.exists()){
					voicePlay.startPlay(filePath);
				}else{
					voicePlay.startPlay(msg);// 播放下载的语音消息
				}
			}
		}
	}
}
