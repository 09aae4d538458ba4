/*
 * Searches the members of one private address book, chosen by the "selectOrgID" intent extra, on
 * the server. Results are shown in a list that loads more pages when pulled up from the bottom. A
 * search from the keyboard asks for page 1. A footer pull asks for the page after pageNum,
 * repeating the last searchName. Each request goes through ServerEngine.serverCall. Its callback
 * posts the outcome to mHandler, and that handler alone edits dataList, pageNum and the adapter.
 * Tapping a row opens ContactDetailActivity for that member.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.ListViewBaseAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 私有通讯录列表页面
 */
public class PrivateAdbookActivity extends BaseMSCActivity {
	private ListView mListView;
	private PullToRefreshView mPullToRefresLayout;
	private EditText seacherEdit;
	private ListViewBaseAdapter adapter;
	private List<Contact> dataList = new ArrayList<Contact>();
	/**
	 * The address-book id from the intent. It is sent as adbookId with every request.
	 */
	private String selecteId;
	/**
	 * Holds whatever the latest serverCall returned. If a request fails, this map is delivered as
	 * if it were a successful result.
	 */
	private Map<String, Object> cache;
	/**
	 * The last page number the server returned with data. The footer pull asks for pageNum + 1.
	 */
	private int pageNum = 1;
	/**
	 * The query behind the current results. It is reused by footer pulls so extra pages match the
	 * same search.
	 */
	private String searchName;
	private final int GET_PRIVATE_ADBOOK_USER_OK = 1010;
	private final int GET_PRIVATE_ADBOOK_USER_ERR = 1011;
	/**
	 * The handler is created with the activity on the main thread, so the server callback hands
	 * its result over by message. All list updates then happen on the main thread.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// This runs before the switch, so both the success and the error message stop the
			// footer spinner and the progress indicator.
			mPullToRefresLayout.onFooterRefreshComplete();
			closeProgress();
			switch (msg.what) {
			case GET_PRIVATE_ADBOOK_USER_OK:
				if (!(msg.obj instanceof Map)) {
					break;
				}
				Map<String,Object> resultMap = (Map<String,Object>)msg.obj;
				if(resultMap.get("content") instanceof List){
					List<Map<String,Object>> resultList = (List<Map<String,Object>>)resultMap.get("content");
					List<Contact> contactList = new ArrayList<Contact>();
					int sPageNum = 1;
					// A page number is read only when it is a Double. It is converted through a
					// string to an int, so 2.0 becomes 2. Any other type leaves sPageNum at 1.
					if(resultMap.get("pageNum") instanceof Double){
						sPageNum = Double.valueOf(StringUtil.Object2String(resultMap.get("pageNum"))).intValue();
					}
					if(resultList!=null&&resultList.size()>0){
						// pageNum only moves forward when a page actually contains rows. For
						// example, with pageNum 3 a pull asks for "4". If that page is empty,
						// pageNum stays 3 and the "no more data" toast is shown.
						pageNum = sPageNum;
						if(pageNum==1){
							// Page 1 replaces the current results instead of adding to them. A new
							// search therefore never mixes with the old rows.
							dataList.clear();
						}
						for(Map<String,Object> item : resultList){
							Contact contact = new Contact();
							contact.ID=(StringUtil.Object2String(item.get("userId")));
							contact.NAME=(StringUtil.Object2String(item.get("userName")));
							contact.HEAD_IMG=(StringUtil.Object2String(item.get("headImg")));
							contact.QP=StringUtil.remove(StringUtil.Object2String(item.get("qp")));
							contact.DEPT=StringUtil.remove(StringUtil.Object2String(item.get("dept")));
							contact.CLASS_NAME=StringUtil.remove(StringUtil.Object2String(item.get("className")));
							contact.putValue("POSITION", StringUtil.remove(StringUtil.Object2String(item.get("position"))));
							contactList.add(contact);
						}
						dataList.addAll(contactList);
						adapter.setList(dataList);
						adapter.notifyDataSetChanged();
					}else{
						// An empty page 1 means the search found nothing, so the list is cleared.
						// An empty later page leaves the rows already shown in place.
						if(sPageNum==1){
							dataList.clear();
							adapter.setList(dataList);
							adapter.notifyDataSetChanged();
							ToastManager.getInstance(PrivateAdbookActivity.this).showToast("未搜索到数据");
						}else{
							ToastManager.getInstance(PrivateAdbookActivity.this).showToast("已无更多数据");
						}
					}
				}
				break;
			case GET_PRIVATE_ADBOOK_USER_ERR:
				if (msg.obj instanceof String) {
					ToastManager.getInstance(PrivateAdbookActivity.this).showToast((String) msg.obj);
				}
				break;
				
			default:
				break;
			}
			return false;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_adbook);
		StatusBarUtil.setStatuBar(this);
		selecteId = getIntent().getStringExtra("selectOrgID");
		initView();
		
	}

	private void initView(){
		View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
		leftBackLayout.setVisibility(View.VISIBLE);
		leftBackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		seacherEdit = (EditText)findViewById(R.id.comm_search_edit);
		seacherEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean flg = false;
				// 点击输入法的搜索键时触发
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //处理事件
					if(StringUtil.isBlank(seacherEdit.getText().toString().trim())){
						ToastManager.getInstance(PrivateAdbookActivity.this).showToast("请输入联系人姓名");
					}else{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// Hides the soft keyboard before the search starts.
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						searchName = seacherEdit.getText().toString().trim();
						// A new search always starts from page "1", so the handler clears the
						// earlier results when the response arrives.
						getPrivateAdbookUser("1",seacherEdit.getText().toString().trim());
					}
					flg = true;
				}
				return flg;
			}
		});
		((TextView) findViewById(R.id.common_title_view)).setText("搜索");
		mListView = (ListView) findViewById(R.id.student_listView);
		adapter = new ListViewBaseAdapter<Contact>(PrivateAdbookActivity.this,
				R.layout.item_contact_teacher) {
			@Override
			public void convert(int index, View convertView, Contact mContact) {
				TextView sName = (TextView) convertView
						.findViewById(R.id.contact_student_name);
				TextView postion = (TextView) convertView
						.findViewById(R.id.text_contact_postion);
				TextView group = (TextView) convertView
						.findViewById(R.id.text_contact_group);
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.imgview_contact_item);
				BitmapUtils.getInstance(PrivateAdbookActivity.this).loadImage(PrivateAdbookActivity.this,mContact.HEAD_IMG, icon);
				sName.setText(mContact.NAME);
				// The position line is hidden when the contact's POSITION value is blank. That
				// value comes from the "position" field of the server data.
				if(StringUtil.isBlank(String.valueOf(mContact.getValue("POSITION")))){
					postion.setVisibility(View.GONE);
				}else{
					postion.setVisibility(View.VISIBLE);
					postion.setText((String) mContact.getValue("POSITION"));
				}
				if(!StringUtil.isBlank(mContact.DEPT)){
					group.setText(mContact.DEPT);
				}
				else{
					group.setText("");
				}
			}
		};
		mListView.setAdapter(adapter);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.pull_push_layout);
		// Pull-down refresh is turned off. Only the footer pull-to-load-more is enabled.
		mPullToRefresLayout.setEnablePullTorefresh(false);
		mPullToRefresLayout.setEnablePullLoadMoreDataStatus(true);
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// Asks for the page after the last loaded one, using the stored searchName
						// rather than the current field text.
						getPrivateAdbookUser(String.valueOf(pageNum+1),searchName);
					}
				});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact mContact = (Contact)adapter.getItem(position);
				Intent intent = new Intent();
				intent.putExtra("flag", "1");
				// Only the member id is passed, together with fixed flag and type values, so
				// ContactDetailActivity loads the details itself.
				intent.putExtra("id", mContact.ID);
				intent.setType("2");
				intent.setClass(PrivateAdbookActivity.this,
						ContactDetailActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_clear_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pageNum and searchName are reset here.
				pageNum = 1;
				// This also clears the visible rows, so after it the screen is empty until the
				// next search.
				searchName = null;
				seacherEdit.setText("");
				dataList.clear();
				adapter.setList(dataList);
				adapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 获取私有通讯录成员
	 * @param pageNum
	 * @param queryStr
	 */
	public void getPrivateAdbookUser(String pageNum,String queryStr) {
		// Each call asks for pages of 100 members. queryParam is added only when
		// StringUtil.isBlank rejects the query, so a footer pull after clearing searches without a
		// filter.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("adbookId", selecteId);
		params.put("pageSize", "100");
		params.put("pageNum", pageNum);
		if(!StringUtil.isBlank(queryStr)){
			params.put("queryParam", queryStr);
		}
		// Only a page-1 request asks ServerEngine to use its cache.
		boolean needCache = "1".equals(pageNum) ? true : false;
		showProgress();
		// The value returned by serverCall is stored in cache before any callback fires. The
		// failure branch below reads this field.
		cache = ServerEngine.serverCall("getPrivateAdbookUser", params,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String method,
							final Map<String, Object> data, boolean isSuccess,
							int httpCode, String msg, Map<String, Object> params) {
						Message message = Message.obtain();
						if (isSuccess) {
							message.what = GET_PRIVATE_ADBOOK_USER_OK;
							message.obj = data;
							mHandler.sendMessage(message);
						} else {
							// On failure, the stored cache map is passed to the handler as a
							// success. The error text from msg is shown only when cache is null.
							if (PrivateAdbookActivity.this.cache != null) {
								message.what = GET_PRIVATE_ADBOOK_USER_OK;
								message.obj = cache;
								mHandler.sendMessage(message);
							} else {
								message.what = GET_PRIVATE_ADBOOK_USER_ERR;
								message.obj = msg;
								mHandler.sendMessage(message);
							}
						}
						return true;
					}
				}, needCache);
	}
}
