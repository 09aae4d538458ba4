/*
 * Searches the address book as the user types and, when nothing matches, offers server searches
 * for people or groups. Each text change goes to getSeacherResult, then getBookList
 * ("getPrivateAdbookUser"), then handler, then getData, which sorts the rows into user and group
 * sections for the shared adapter. An empty result shows the find-people and find-group rows
 * instead. Tapping one of those rows calls queryFriend or seacherGroup, whose callbacks post codes
 * to seacherHandler, and that handler swaps in a FriendAdapter or an OrgTreeAdapter. The isSeacher
 * field records which of these lists is showing, so item clicks can cast rows to the right type.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.FriendAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.OrgTreeAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.SeacherResultAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 通讯录搜索页面
 * 
 */
public class ContactSearchActivity extends BaseMSCActivity {
	private View returnButton;
	private TextView topTitleTextView;
	private EditText seacherEdit;
	private ListView resultList;
	private LinearLayout findUser,findGroup;
	private SeacherResultAdapter adapter;
	private FriendAdapter friendAdapter;
	private OrgTreeAdapter groupAdapter;
	/**
	 * Paging values sent with each group search; nothing shown changes them, so every group search
	 * asks for page 1 with 10 items.
	 */
	private int page=1;
	private int pageSize=10;
	/**
	 * Result mode: "local" is set by getData when the address book returns rows, "stranger" or
	 * "group" by the find-row click listener; itemClickListener reads it to choose the adapter and
	 * the cast.
	 */
	private String isSeacher="";
	private List<Contact> dataList = null;
	/**
	 * Users from the latest findUser reply; the callback writes it and seacherHandler reads it on
	 * QUERY_OK.
	 */
	private List<Map<String,Object>> list;
	/**
	 * Group rows from the latest group search, replaced in place by each successful reply and
	 * handed to OrgTreeAdapter.
	 */
	private List<Map<String,String>> seacherGroup=new ArrayList<>();
	private TextView findPersonShow,findGroupShow;
	/**
	 * Taken from the launching intent and sent with every address-book query; null when the extra
	 * is absent.
	 */
	private String bookId,groupId;
	/**
	 * Message codes handled by seacherHandler; the values only need to be distinct.
	 */
	private final int QUERY_FALSE=1000;
	private final int QUERY_OK=1001;
	private final int GET_CONTACT_INFO_OK = 1002;
	private final int GET_CONTACT_INFO_ERR = 1003;
	private final int SEACHER_GROUP_OK = 1004;
	private final int SEACHER_GROUP_ERR = 1005;
	private final int SEACHER_GROUP_NULL = 1006;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contact_seacher);
		initView();
		initData();
		StatusBarUtil.setStatuBar(this);
	}

	private void initData() {
		bookId=getIntent().getStringExtra("bookId");
		groupId=getIntent().getStringExtra("groupId");
	}

	private void initView() {
		seacherEdit=(EditText) findViewById(R.id.contact_search_edit);
		seacherEdit.addTextChangedListener(watcher);
		returnButton = WindowTitleUtil.getLeftBackLayout(this);
		returnButton.setVisibility(View.VISIBLE);
		topTitleTextView = (TextView) findViewById(R.id.common_title_view);
		topTitleTextView.setText("通讯录搜索");
		returnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		findUser=(LinearLayout) findViewById(R.id.find_people);
		findGroup=(LinearLayout) findViewById(R.id.find_group);
		resultList=(ListView) findViewById(R.id.contact_result_seacher);
		findPersonShow=(TextView) findViewById(R.id.findPersonShow);
		findGroupShow=(TextView) findViewById(R.id.findGroupShow);
		dataList=new ArrayList<Contact>();
		dataList.clear();
		// Created once and reused for every address-book result; handler re-attaches it after a
		// stranger or group list has replaced it.
		adapter=new SeacherResultAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
		resultList.setOnItemClickListener(itemClickListener);
		findUser.setOnClickListener(onClickListener);
		findGroup.setOnClickListener(onClickListener);
		//延迟弹出键盘
		final Timer timer = new Timer();
        // Runs once on the Timer's own thread after 500 ms; cancelling inside run stops that
        // thread after the single use.
        timer.schedule(new TimerTask() 
        {  
            public void run() 
            {  
            		softkeyboard();
            		timer.cancel();
            }  
        }, 500); 
        
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void softkeyboard() 
	{
		InputMethodManager keyboard=(InputMethodManager)getSystemService (INPUT_METHOD_SERVICE); 
        // toggleSoftInput opens the keyboard if it is closed and closes it if it is open, so the
        // result depends on the keyboard state at the 500 ms mark.
        keyboard.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	//搜索群组
	private void seacherGroup(){
		showProgress();
		Map<String, Object> map=new HashMap<String, Object>();
		map.put("groupType","1,2");
		// Uses the text in the box at the moment the group row is tapped.
		map.put("groupName", seacherEdit.getText().toString());
		map.put("pageNo", String.valueOf(page));
		map.put("pageSize", String.valueOf(pageSize));
		ServerEngine.serverCall("searchGrp", map, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String method, Map<String, Object> obj, boolean rst, int errCode,
					String errMsg, Map<String, Object> params) {
				// The progress dialog is closed for every outcome; list and toast changes are left
				// to seacherHandler.
				closeProgress();
				if (rst) {
					List<Map<String,String>> grps=(List<Map<String, String>>) obj.get("grps");
					if (!StringUtil.isObjEmpty(grps)) {
						// Clearing before addAll makes each search replace the previous groups
						// rather than append to them.
						if (seacherGroup.size()!=0) {
							seacherGroup.clear();
						}
						seacherGroup.addAll(grps);
						seacherHandler.sendEmptyMessage(SEACHER_GROUP_OK);
					}else{
						seacherHandler.sendEmptyMessage(SEACHER_GROUP_NULL);
					}
				}else {
					seacherHandler.sendEmptyMessage(SEACHER_GROUP_ERR);
				}
				return true;
			}
		});
	}
	
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both branches hide the two find rows and set isSeacher before sending the request,
			// so clicks on the list that follows are read in the new mode.
			switch (view.getId()) {
			case R.id.find_group:
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
				isSeacher="group";
				seacherGroup();
				break;
			case R.id.find_people:
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
				isSeacher="stranger";
				queryFriend(seacherEdit.getText().toString());
				break;
			default:
				break;
			}
		}
	};
	
	private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if ("local".equals(isSeacher)) {
				Contact contact = (Contact) adapter.getItem(position);
				// A type "O" row is opened as a group conversation ("p2g"); the other branches
				// handle people.
				if("O".equals(contact.TYPE)){
					Intent intent = new Intent();
					// Falls back to the contact ID when the row has no stored session key.
					intent.putExtra("record_DB_ID", contact.PK_ID == null ? contact.ID : contact.PK_ID);// 会话表主键
					intent.putExtra("recordID", contact.ID);// 会话或者自己用户id
	 				intent.putExtra("messtype", "5");
					intent.putExtra("sessionType", "p2g");// 会话类型
					intent.setClass(ContactSearchActivity.this, MessageDetailViewActivity.class);
					startActivity(intent);
					return;
				}
				if(contact.ID.equals(DE.getUserId())){
					//点击我自己，进入个人信息
					Intent intent =new Intent();
					intent.putExtra("personal", "info");
					intent.setClass(ContactSearchActivity.this, MainActivity.class);
					startActivity(intent);
				}else if(contact.ID.startsWith("CY")){
					Intent intent = new Intent();
					try {
						intent.putExtra("id", ContactDao.getContactById(contact.ID).PK_ID);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					intent.putExtra("relid", contact.ID);
					intent.putExtra("headimg", contact.HEAD_IMG);
					intent.setClass(ContactSearchActivity.this, LevelLinkInfoActivity.class);
					startActivity(intent);
				}
				else{
					Intent intent1 = new Intent();
					intent1.putExtra("sessionType","p2p");
					intent1.putExtra("messtype", "2");
					intent1.putExtra("record_DB_ID", contact.PK_ID == null ? contact.ID : contact.PK_ID);// 就是会话表的主键
					intent1.putExtra("recordID", contact.ID);// 就是会话表重的record_id
					intent1.setClass(ContactSearchActivity.this, MessageDetailViewActivity.class);
					startActivity(intent1);
				}
			}else {
				if ("stranger".equals(isSeacher)) {
					// Stranger rows are maps; only userId is used, to fetch full details before
					// anything opens.
					Map<String, Object> map=(Map<String, Object>) friendAdapter.getItem(position);
					findContactById(map.get("userId").toString());
				}else {
					Map<String, String> map=(Map<String, String>) groupAdapter.getItem(position);
					Intent intent=new Intent();
					intent.putExtra("groupId", map.get("groupId"));
					intent.putExtra("groupName", map.get("groupName"));
					intent.setClass(ContactSearchActivity.this, StrangeGroupInfoActiviy.class);
					startActivity(intent);
				}
			}
		}
	};
	
	private TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			// Runs on every keystroke, so each non-blank change sends its own address-book
			// request.
			getSeacherResult(arg0.toString());
			// Clearing the box hides the find rows; getSeacherResult sends no request for blank
			// text.
			if (StringUtil.isEmpty(arg0.toString())) {
				findUser.setVisibility(View.GONE);
				findGroup.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};
	
	/**
	 * 根据id查询陌生人详细信息
	 * 
	 * @param id
	 */
	private void findContactById(String id) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("query_user_id", id);
		showProgress();
		// The progress dialog opened here is closed by seacherHandler on both GET_CONTACT_INFO
		// codes.
		ServerEngine.serverCall("queryUserInfo",
				map, new ServerCallback() {

					@Override
					public boolean serverCallback(String arg0,
							Map<String, Object> map, boolean flag,
							int arg3, String arg4,
							Map<String, Object> arg5) {
						Message msg = Message.obtain();
						if (flag) {
							// A missing or mistyped "user" entry throws inside this block (putAll
							// on null, or a bad cast) and becomes GET_CONTACT_INFO_ERR. Copying
							// into a HashMap yields a Serializable map for the Bundle.
							try{
								Map<String, Object> info = (Map<String, Object>) map.get("user");
								Map<String, Object> infoDetail = new HashMap<String, Object>();
								infoDetail.putAll(info);
								msg.what = GET_CONTACT_INFO_OK;
								msg.obj = infoDetail;					
							}catch(Exception e){
								msg.what = GET_CONTACT_INFO_ERR;
								msg.obj = "查询联系人失败";
							}
						} else {
							msg.what = GET_CONTACT_INFO_ERR;
							msg.obj = "查询联系人失败";
						}
						seacherHandler.sendMessage(msg);
						return true;
					}
				},false);
	}

	/**
	 * 查询陌生人
	 * @param seacher
	 */
	private void queryFriend(String seacher) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("keyword", seacher);
		showProgress();
		ServerEngine.serverCall("findUser", paramMap, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String method,Map<String, Object> rstMap, boolean flag, int errorCode, String errorMessage,Map<String, Object> extraObjects) {
				closeProgress();
				Message msg = Message.obtain();
				if (flag) {
					try{
						// The list is kept in a field because seacherHandler reads it when it
						// builds the FriendAdapter.
						list = (List<Map<String, Object>>) rstMap.get("users");
						// A null or empty user list becomes QUERY_FALSE, and its message is shown
						// as a toast.
						if (list == null || list.size() == 0) {
							msg.what = QUERY_FALSE;
							msg.obj = "未找到相关联系人!";
						} else {
							msg.obj = list;
							msg.what = QUERY_OK;
						}
					}catch(Exception e){
						e.printStackTrace();
						msg.obj = "查询联系人数据失败!";
						msg.what = QUERY_FALSE;
					}
				} else {
					msg.obj = "查询联系人数据失败!";
					msg.what = QUERY_FALSE;
				}
				seacherHandler.sendMessage(msg);
				return true;
			}
		},false);
	}
	
	private void getSeacherResult(String seacher){
		// The labels follow the text even when it is blank, so the find rows always name the
		// current text.
		findPersonShow.setText("找人："+seacher);
		findGroupShow.setText("找群："+seacher);
		// isBlank also skips whitespace-only text, so typing only spaces sends no request.
		if (!StringUtil.isBlank(seacher)) {
			getBookList(seacher);
		}
	}
	
	/**
	 * Built as a field while the activity is created, so it runs on the main thread and may touch
	 * views.
	 */
	private Handler seacherHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY_FALSE://陌生人查询失败
				ToastManager.getInstance(getApplicationContext()).showToast(msg.obj+"");
				break;
			case QUERY_OK://陌生人查询成功
				// A new adapter is built for each successful reply and fed the list field set by
				// queryFriend.
				friendAdapter=new FriendAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
				friendAdapter.setDatalist(list);
				resultList.setAdapter(friendAdapter);
				break;
			case GET_CONTACT_INFO_OK://联系人信息，类似好友

				closeProgress();
				// This is the HashMap built in findContactById, which is why the Serializable cast
				// below holds.
				Map<String,Object> map=(Map<String, Object>) msg.obj;
				Bundle args = new Bundle();
				args.putSerializable("map",(Serializable)map);
				Intent intent = new Intent(ContactSearchActivity.this, ContactDetailActivity.class);
				intent.putExtra("flag", "2");
				intent.putExtra("bundle", args);
				ContactSearchActivity.this.startActivity(intent);
				break;
			case GET_CONTACT_INFO_ERR:
				closeProgress();
				break;
			case SEACHER_GROUP_OK://搜索群成功
				// Bound directly to seacherGroup, the list the search callback refilled just
				// before posting this code.
				groupAdapter=new OrgTreeAdapter(getApplicationContext(), getImageFetcherInstance(ContactSearchActivity.this), seacherGroup);
				resultList.setAdapter(groupAdapter);
				break;
			case SEACHER_GROUP_ERR://搜索群失败
				ToastManager.getInstance(getApplicationContext()).showToast("获取数据失败");
				break;
			case SEACHER_GROUP_NULL://搜索为null
				ToastManager.getInstance(getApplicationContext()).showToast("暂无数据");
				break;
			default:
				break;
			}
			return true;
		}
	});
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// msg.obj is the non-empty reply map that getBookList posts; its "content" entries
			// become Contact rows.
			Map<String,Object> rstMap=(Map<String, Object>) msg.obj;
			List<Contact> contacts=new ArrayList<Contact>();
			List<Map> content = (List<Map>) rstMap.get("content");
			if(null !=content && content.size() > 0){
				for(Map map : content){
					Contact contact = new Contact();
					contact.headImages= StringUtil.Object2String(map.get("headImg"));
					contact.type= StringUtil.Object2String(map.get("type"));
					// Both type fields get the same value because getData and the click listener
					// read TYPE.
					contact.TYPE= contact.type;
					contact.ID= StringUtil.Object2String(map.get("userId"));
					contact.NAME= StringUtil.Object2String(map.get("userName"));
					contact.QP= StringUtil.Object2String(map.get("qp"));
					contact.PROF_NAME= StringUtil.Object2String(map.get("profName"));
					contact.CLASS_NAME= StringUtil.Object2String(map.get("className"));
					contact.DEPT= StringUtil.Object2String(map.get("dept"));
					contacts.add(contact);
				}
			}
			// getData may also switch isSeacher to "local" and change the find rows' visibility.
			dataList=getData(contacts);
			adapter.setDataList(dataList);
			adapter.notifyDataSetChanged();
			// Re-attaching is needed because a stranger or group search may have replaced this
			// list's adapter.
			resultList.setAdapter(adapter);
		}
	};
	
	private void getBookList(String param) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("queryParam", param);
		params.put("adbookId", bookId);
		// Always asks for the first page of 20 matches.
		params.put("pageSize", "20");
		params.put("pageNum", "1");
		params.put("groupId", groupId);
		ServerEngine.serverCall("getPrivateAdbookUser", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String arg0, Map<String, Object> rstMap, boolean status, 
					int error, String msg, Map<String, Object> arg5) {
				// Only a successful, non-empty reply reaches handler; on failure the list keeps
				// what it showed before.
				if(status && rstMap !=null && rstMap.size() > 0){
					Message msg_ = handler.obtainMessage();
					msg_.obj = rstMap;
					handler.sendMessage(msg_);
				}
				return true;
			}
		});
	}
	
	/**
	 * Splits contacts into a person section and a group section, each under an isSplit title row,
	 * and leaves out any section that has no entries. For example, [user A, org B, user C] becomes
	 * [title "用户", A, C, title "群组", B]. Empty input gives an empty list and shows the find rows.
	 */
	private List<Contact> getData(List<Contact> list){
		List<Contact> result = new ArrayList<Contact>();
		List<Contact> tempUsers = new ArrayList<Contact>();
		List<Contact> tempOrgs = new ArrayList<Contact>();
		
		Contact personTitle = new Contact();
		personTitle.isSplit = true;
		personTitle.NAME = "用户";
		
		Contact groupTitle = new Contact();
		groupTitle.isSplit = true;
		groupTitle.NAME = "群组";
		if(!StringUtil.isObjEmpty(list)){
			isSeacher="local";
			findUser.setVisibility(View.GONE);
			findGroup.setVisibility(View.GONE);
			for(Contact vo : list){
				if("O".equals(vo.TYPE)){
					// Chat organizations get their icons from ContactDao; if that lookup throws,
					// the headImg value from the reply is kept.
					if("Chat".equals(vo.ORG_TYPE)){
						try {
							vo.headImages=ContactDao.getChatIcons(vo.ID);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					tempOrgs.add(vo);
				}else{
					tempUsers.add(vo);
				}
			}
		}else{
			// The find rows appear only while the box holds text, so a reply that comes back empty
			// after the box is cleared shows nothing.
			if (!StringUtil.isEmpty(seacherEdit.getText().toString())) {
				findUser.setVisibility(View.VISIBLE);
				findGroup.setVisibility(View.VISIBLE);
			}
		}
		if(!StringUtil.isObjEmpty(tempUsers)){
			result.add(personTitle);
			result.addAll(tempUsers);
		}
		if(!StringUtil.isObjEmpty(tempOrgs)){
			result.add(groupTitle);
			result.addAll(tempOrgs);
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// Back simply closes the search page.
		finish();
	}
	
}
