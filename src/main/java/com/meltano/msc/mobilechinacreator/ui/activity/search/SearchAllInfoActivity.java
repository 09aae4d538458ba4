/*
 * Implements a search screen over contacts, groups, apps (public accounts) and chat messages. Each
 * change to the search box starts a new Asynctask, whose background getSeacherResult runs database
 * queries and flattens the results into one mixed list of header rows, up to three hits per
 * section, "查看更多" rows and two article rows at the end. onPostExecute then builds a fresh
 * SearchAdapter on the UI thread. The item-click handler picks a target by the row's class and
 * flags and starts the matching activity. getSeacherResult leaves the full userList, groupList,
 * publicaccount and msglist in fields, and the click handler reads them to pass whole lists to
 * SearchMoreDetailActivity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.SearchAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 搜索综合界面
 */
public class SearchAllInfoActivity extends BaseMSCActivity{
	
	private ListView listview;
	/**
	 * userList and groupList are rebuilt by getSeacherResult from one combined contact query,
	 * split by TYPE; the click handler sends the whole list when a "more" row is tapped.
	 */
	private List<Contact> userList;//联系人列表
	private List<Contact> groupList;//群组列表
	private List<PublicAccount> publicaccount;//应用列表
	private List<Message> msglist;//聊天记录
	private List<Message> news;//文章
	private EditText seacherEdit;
	private TextView search_cancel;
	/**
	 * Row list. getSeacherResult builds a new instance on each call, and each new adapter is
	 * built over the list its task returned.
	 */
	private List dataList = new ArrayList();
	/**
	 * Replaced each time a search finishes; the click handler reads rows back through it by
	 * position.
	 */
	private SearchAdapter adapter;
	
	private View img_records;
	private View img_contacts;
	private View img_public;
	private ImageView imgs_records;
	private TextView tv_records;
	private Asynctask asy;

	/**
	 * Set to true by any of the three filter buttons, and nothing in this class sets it back.
	 * While true, getSeacherResult queries only the category whose name is shown in tv_records.
	 */
	private boolean flag = false;//默认无选择
	
	private View tips;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_allinfo);
		StatusBarUtil.setStatuBar(this);
		
		initView();
		initData();
	}

	private void initData() {
	
		// The branch is chosen by the row's runtime class, Contact, PublicAccount or Message, and
		// then by its moreDetail, isNews and TYPE fields.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				//联系人或群组
				if(parent.getItemAtPosition(position) instanceof Contact){
					Contact c = (Contact)adapter.getItem(position);
					// moreDetail rows are the synthetic "查看更多" rows that getSeacherResult appends.
					// Both contacts and groups use Contact, so the NAME text set there decides
					// which full list is sent.
					if(c.moreDetail){//判断是否是查看更多联系人或群组跳转
						Intent intent = new Intent();
						if (c.NAME.equals("查看更多联系人")) {
							intent.putExtra("data", (Serializable)userList);
						}else{
							intent.putExtra("data", (Serializable)groupList);
						}
						intent.setClass(SearchAllInfoActivity.this, SearchMoreDetailActivity.class);
						startActivity(intent);
					}else if("O".equals(c.TYPE)){//群组
						//跳转至聊天界面
						Intent intent = new Intent();
						// Falls back to ID when the contact has no PK_ID, so the extra always
						// carries some key.
						intent.putExtra("record_DB_ID",c.PK_ID == null ? c.ID : c.PK_ID);
						intent.putExtra("recordID", c.ID);
						intent.putExtra("sessionType", "p2g");
						intent.putExtra("messtype", "5");
						intent.setClass(SearchAllInfoActivity.this, MessageDetailViewActivity.class);
						startActivity(intent);
					}else{
						// Tapping your own entry opens MainActivity on the personal-info page
						// instead of a chat with yourself.
						if(c.ID.equals(DE.getUserId())){
							Intent intent = new Intent();
							intent.putExtra("personal", "info");
							intent.setClass(SearchAllInfoActivity.this,MainActivity.class);
							startActivity(intent);
						}else if(c.ID.startsWith("CY")){
							Intent intent = new Intent();
							try {
								intent.putExtra("id", ContactDao.getContactById(c.ID).PK_ID);
							} catch (SQLException e) {
								e.printStackTrace();
							}
							intent.putExtra("relid", c.ID);
							intent.putExtra("headimg", c.HEAD_IMG);
							intent.setClass(SearchAllInfoActivity.this, LevelLinkInfoActivity.class);
							startActivity(intent);
						}else{
							//跳转聊天界面
							Intent intent = new Intent();
							intent.putExtra("sessionType", "p2p");
							intent.putExtra("messtype", "2");
							intent.putExtra("record_DB_ID",c.PK_ID == null ? c.ID : c.PK_ID);
							intent.putExtra("recordID", c.ID);
							intent.setClass(SearchAllInfoActivity.this,MessageDetailViewActivity.class);
							startActivity(intent);
						}
						
					}

				}
				if (parent.getItemAtPosition(position) instanceof PublicAccount) {
					PublicAccount p = (PublicAccount) adapter.getItem(position);
					//获取应用更多列表
					if(p.moreDetail){//判断是否是查看更多应用跳转
						Intent intent = new Intent();
						intent.putExtra("data", (Serializable)publicaccount);
						intent.setClass(SearchAllInfoActivity.this, SearchMoreDetailActivity.class);
						startActivity(intent);
					}else{
						// A subscription status of "1" leads to the app's index page when indexUrl
						// is non-blank, otherwise to its chat. Any other status opens the account
						// info page.
						if (p.getSubscribeStatus().equals("1")){
							if (!StringUtil.isBlank(p.indexUrl)) {
								Intent intent = new Intent(SearchAllInfoActivity.this,WebActivity.class);
								intent.putExtra("url", p.indexUrl);
								intent.putExtra("senderId", "PUB_5");
								startActivity(intent);
								// Stops here so the chat intent below is not also started.
								return;
							}	
							//跳转至聊天界面
							Intent intent = new Intent();
							intent.putExtra("sessionType", "p2p");
							intent.putExtra("messtype", "3");
							intent.putExtra("record_DB_ID",p.appId);
							intent.putExtra("recordID", p.appId);
							intent.setClass(getApplicationContext(), MessageDetailViewActivity.class);
							// Needed because the intent is started from the application context,
							// not from this activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}else{
							Intent intent = new Intent();
							intent.putExtra("public_id", p.appId);
							intent.setClass(getApplicationContext(), PublicNumInfoActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					}
				}
				// isNews marks the last row. Instead of using the msglist field, it runs a fresh
				// article query with the current box text and shows a "无更多数据" toast when that
				// query returns nothing. Ordinary message rows fall through with no action.
				if(parent.getItemAtPosition(position) instanceof Message){
					Message msg = (Message) adapter.getItem(position);
					List<Message> mlist = null;
					if(msg.isNews){//查看更多文章
						try {
							mlist = MessageDao.queryMessageByChart(seacherEdit.getText().toString());
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Intent intent = new Intent();
						intent.putExtra("data", (Serializable)mlist);
						intent.putExtra("str", seacherEdit.getText().toString());
						intent.setClass(SearchAllInfoActivity.this, SearchMoreDetailActivity.class);
						if (mlist == null || mlist.size() <= 0) {
							ToastManager.getInstance(SearchAllInfoActivity.this).showToast("无更多数据");
						}else{
							startActivity(intent);
						}
					}else if(msg.moreDetail){//查看更多聊天记录
						Intent intent = new Intent();
						intent.putExtra("data", (Serializable)msglist);
						intent.putExtra("str", seacherEdit.getText().toString());
						intent.setClass(SearchAllInfoActivity.this, SearchMoreDetailActivity.class);
						startActivity(intent);
					}
				}
			}	
		});
		
		// Toggles the soft keyboard once, 500 ms after setup, then cancels the timer so its thread
		// ends.
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				softkeyboard();
				timer.cancel();
			}
		};
		timer.schedule(task, 500);
	}
	
	/**
	 * 根据查询的key返回查询列表
	 * @param key 查询的关键字
	 * @return 查询结果列表
	 */
	private List<Object> getSeacherResult(String key) {
		userList = new ArrayList<Contact>();
		groupList = new ArrayList<Contact>();
		// publicaccount and msglist are reset to null, so a category that the filter skips, or
		// that a thrown SQLException leaves unqueried, produces no section.
		publicaccount = null;
		msglist = null;
		List<Contact> list = null;
		
		Contact userContact = new Contact();
		userContact.isSplit = true;
		userContact.NAME = "联系人";
		
		Contact groupContact = new Contact();
		groupContact.isSplit = true;
		groupContact.NAME = "群组";
		
		PublicAccount appContact = new PublicAccount();
		appContact.isSplit = true;
		appContact.NAME = "应用";
		
		Message news = new Message();
		news.isSplit = true;
		news.NAME = "公众号文章";
		
		// Carries the key in text; its isNews flag makes the click handler run the article query.
		Message searchMore = new Message();
		searchMore.isNews = true;
		searchMore.text = key;
		
		Message record = new Message();
		record.isSplit = true;
		record.NAME = "聊天记录";
		
		try {					
			//默认无选择时查询全部
			if(!flag){
				list = ContactDao.searchAllUserAndGrp(key);
				publicaccount = PublicAccountDao.searcherStringPublicAccount(key);
				msglist = MessageDao.queryMessageByString(key);
			}else{
				if(tv_records.getText().equals("联系人")){//只查联系人
					list = ContactDao.searchAllUserAndGrp(key);
				}
				if(tv_records.getText().equals("应用")){//只查应用
					publicaccount = PublicAccountDao.searcherStringPublicAccount(key);
				}
				if(tv_records.getText().equals("聊天记录")){//只查聊天
					msglist = MessageDao.queryMessageByString(key);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} 
		
		if(!StringUtil.isObjEmpty(list)){
			for(Contact contact : list){
				// TYPE "O" marks a group. Groups whose ORG_TYPE is "Chat" also get their member
				// icons loaded here, one query per group.
				if("O".equals(contact.TYPE)){
					if("Chat".equals(contact.ORG_TYPE)){
						try {
							contact.headImages = ContactDao.getChatIcons(contact.ID);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					groupList.add(contact);
				}else{
					userList.add(contact);
				}
			}
			list.clear();
		}
		dataList = new ArrayList();
		if(!StringUtil.isObjEmpty(userList)){
			dataList.add(userContact);
			// More than three hits shows the first three through a subList view plus a "more" row.
			// The full list stays in the field for the click handler.
			if(userList.size() > 3){//查看更多联系人
				dataList.addAll(userList.subList(0, 3));
				Contact more = new Contact();
				more.moreDetail = true;
				more.NAME = "查看更多联系人";
				dataList.add(more);
			}else{
				dataList.addAll(userList);
			}
		}
		if(!StringUtil.isObjEmpty(groupList)){
			dataList.add(groupContact);
			if(groupList.size() > 3){//查看更多群组
				dataList.addAll(groupList.subList(0, 3));
				Contact more = new Contact();
				more.moreDetail = true;
				more.NAME = "查看更多群组";
				dataList.add(more);
			}else{
				dataList.addAll(groupList);
			}
		}
		if(!StringUtil.isObjEmpty(publicaccount)){
			dataList.add(appContact);
			if(publicaccount.size() > 3){//查看更多应用
				dataList.addAll(publicaccount.subList(0, 3));
				PublicAccount more = new PublicAccount();
				more.moreDetail = true;
				more.NAME = "查看更多应用";
				dataList.add(more);
			}else{
				dataList.addAll(publicaccount);
			}
		}
		if(!StringUtil.isObjEmpty(msglist)){
			dataList.add(record);
			if(msglist.size() > 3){//查看更多聊天记录
				dataList.addAll(msglist.subList(0, 3));
				Message more = new Message();
				more.moreDetail = true;
				more.isNormal = false;
				more.NAME = "查看更多聊天记录";
				dataList.add(more);
			}else{
				dataList.addAll(msglist);
			}
		}
		
		// These two rows are always added, so the result is never empty, even when nothing
		// matched.
		dataList.add(news);//查看相关文章
		dataList.add(searchMore);
		return dataList;
		
	}
	
	//键盘
	private void softkeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	    // toggleSoftInput flips the keyboard's current state; it does not force it shown.
	    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
	}


	//初始化控件
	private void initView() {
		img_records = findViewById(R.id.img_records);
		img_contacts = findViewById(R.id.img_contacts);
		img_public = findViewById(R.id.img_public);
		imgs_records = (ImageView) findViewById(R.id.imgs_records);
		tv_records = (TextView) findViewById(R.id.tv_records);
		seacherEdit = (EditText) findViewById(R.id.comm_search_edit);
		seacherEdit.addTextChangedListener(watcher);
		
		search_cancel = (TextView) findViewById(R.id.search_cancel);
		listview = (ListView) findViewById(R.id.search_listview);
		tips = findViewById(R.id.search_tips);
		
		search_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Shows only the records area with the contacts icon and label. That label text is what
		// getSeacherResult later compares against.
		img_contacts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				img_records.setVisibility(View.VISIBLE);
				img_public.setVisibility(View.GONE);
				img_contacts.setVisibility(View.GONE);
				
				imgs_records.setBackgroundResource(R.drawable.search_contacts);
				tv_records.setText("联系人");
				
				flag = true;
			}
		});
		
		img_public.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				img_records.setVisibility(View.VISIBLE);
				img_public.setVisibility(View.GONE);
				img_contacts.setVisibility(View.GONE);
				
				imgs_records.setBackgroundResource(R.drawable.search_public);
				tv_records.setText("应用");
				
				flag = true;
			}
		});
		
		// Sets flag without changing icon or label, so the category searched is whatever
		// tv_records already shows.
		img_records.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				img_records.setVisibility(View.VISIBLE);
				img_public.setVisibility(View.GONE);
				img_contacts.setVisibility(View.GONE);
				flag = true;
			}
		});
	}

	
	class Asynctask extends AsyncTask<String, Void, List<Object>>{

		@Override
		protected List<Object> doInBackground(String... params) {
			// params[0] is the box text at the moment the change fired.
			return getSeacherResult(params[0]);
		}

		@Override
		protected void onPostExecute(List<Object> result) {
			super.onPostExecute(result);
			// Runs on the UI thread. Builds a fresh adapter over the list this task built and passes
			// the text currently in the box, not the key this task searched.
			adapter = new SearchAdapter(SearchAllInfoActivity.this, result, BitmapUtils.getInstance(getApplicationContext()));
			adapter.setString(seacherEdit.getText().toString());
			listview.setAdapter(adapter);
		}
	}
	
	
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Non-empty text hides the tips and starts one new task per change. Empty text shows
			// the tips and hides the list without querying.
			if(!StringUtil.isEmpty(s.toString())){
				tips.setVisibility(View.GONE);
				listview.setVisibility(View.VISIBLE);
				
				asy = new Asynctask();
				asy.execute(s.toString());
				
			}else{
				
				tips.setVisibility(View.VISIBLE);
				listview.setVisibility(View.GONE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	};
}
