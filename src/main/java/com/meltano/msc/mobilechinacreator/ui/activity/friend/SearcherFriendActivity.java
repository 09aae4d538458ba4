/*
 * Lets the user search for other users by keyword and open one result's profile. The search button
 * and the keyboard's enter or search action both call queryFriend, which sends a findUser server
 * call. Its callback packs the outcome into a Message for mHandler, which either loads the rows
 * into FriendAdapter or shows a toast. Tapping a row stores that row's userId in id and calls
 * findContactById. A successful queryUserInfo reply then reaches mHandler as GET_CONTACT_INFO_OK,
 * which opens VertifyFriendActivity with flag "2", the id and the user map.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.FriendAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearcherFriendActivity extends BaseMSCActivity {

	private FriendAdapter friendAdapter;
	private ListView listview;
	/**
	 * Each non-empty search result replaces this list on the main thread, and the item-click
	 * listener reads it. It starts null, so the adapter is first given null.
	 */
	private List<Map<String,Object>> list;
	private static final int GET_CONTACT_INFO_OK=1000;
	private static final int GET_CONTACT_INFO_ERR=1001;
	private static final int QUERY_FALSE=1002;
	private static final int QUERY_OK=1003;
	private View searchBtn;
	private View faceTofaceBtn;
	private EditText editableInfoBar;
	/**
	 * userId of the most recently tapped row, sent to VertifyFriendActivity as the "id" extra; it
	 * stays "" until a row is tapped.
	 */
	private String id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend);
		StatusBarUtil.setStatuBar(this);
		editableInfoBar = (EditText) findViewById(R.id.friend_search);

		listview = (ListView)findViewById(R.id.listview_friend);
		friendAdapter = new FriendAdapter(this, getImageFetcherInstance(this));
		listview.setAdapter(friendAdapter);
		friendAdapter.setDatalist(list);
		TextView title = (TextView) findViewById(R.id.common_title_view);
		title.setText("添加好友");
		View backLayout = (View) WindowTitleUtil.getLeftBackLayout(this);
		faceTofaceBtn = findViewById(R.id.face_to_face_addfriend);
		searchBtn= findViewById(R.id.search_frinded);
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		backLayout.setVisibility(View.VISIBLE);
		faceTofaceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearcherFriendActivity.this,FaceAddFriendActivity.class);
				startActivity(intent);
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryFriend(editableInfoBar.getText().toString());
			}
		});
		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row positions match list indexes because the adapter was given this same list in
				// the QUERY_OK case. id is set after the request starts, but the reply is only
				// handled later through mHandler's queue, so id already holds this userId by then.
				findContactById(list.get(position).get("userId").toString());
				SearcherFriendActivity.this.id = list.get(position).get("userId").toString();
			}
		});
		editableInfoBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id Android passes when the enter key triggers the
				// listener. Returning true consumes the event; any other action falls through to
				// the default handling.
				if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
					queryFriend(editableInfoBar.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * A Handler built without a Looper argument binds to the creating thread's looper, here the
	 * activity's main thread, so server replies touch the list and adapter only on that thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Runs for every message, so the progress dialog closes even when the server callback
			// has not already closed it.
			closeProgress();
			switch (msg.what) {
			case GET_CONTACT_INFO_OK:
				Bundle b = new Bundle();
				// The cast holds because findContactById always puts a new HashMap in msg.obj, and
				// HashMap is Serializable.
				b.putSerializable("map", (Serializable) msg.obj);
				Intent intent = new Intent(SearcherFriendActivity.this,VertifyFriendActivity.class);
				intent.putExtra("flag", "2");
				intent.putExtra("id",id);
				intent.putExtra("bundle", b);
				startActivity(intent);
				break;
			case GET_CONTACT_INFO_ERR:
				ToastManager.getInstance(SearcherFriendActivity.this).showToast(msg.obj);
				break;
			case QUERY_FALSE:
				ToastManager.getInstance(SearcherFriendActivity.this).showToast(msg.obj);
				break;
			case QUERY_OK:
				// Reassigning the field keeps the item-click listener reading the same rows the
				// adapter shows.
				list = (List<Map<String,Object>>) msg.obj;
				friendAdapter.setDatalist(list);
				friendAdapter.notifyDataSetChanged();
				break;
			}
		}
	};
	@SuppressWarnings("unchecked")
	protected void queryFriend(String keyword) {
		// A null or empty keyword only shows a prompt toast, with no server call. A
		// whitespace-only keyword such as " " has length 1 and is still sent.
		if(keyword !=null && keyword.length()>0){
			Map<String,Object> m = new HashMap<String,Object>();
			m.put("keyword",keyword);
			showProgress();
			ServerEngine.serverCall("findUser",m,new ServerCallback(){
				@Override
				public boolean serverCallback(String serverCode,Map<String, Object> data, boolean success,int errorId, 
						String desc, Map<String, Object> params) {
					closeProgress();
					Message msg = Message.obtain();
					if(success){
						try {
							// If data is null, or "users" is not a list of maps, the exception is
							// caught below and reported as a failed query.
							List<Map<String,Object>> users = (List<Map<String,Object>>)data.get("users");
							// An empty result produces QUERY_FALSE, so the handler leaves list and
							// the adapter showing the previous results.
							if(users == null || users.size() == 0){
								msg.what=QUERY_FALSE;
								msg.obj="未找到相关联系人!";
							}else{
								msg.obj=users;
								msg.what=QUERY_OK;
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.obj="查询联系人数据失败!";
							msg.what=QUERY_FALSE;
						}
					}else{
						msg.obj="查询联系人数据失败!";
						msg.what=QUERY_FALSE;
					}
					// Handing the result to mHandler moves the list update onto the main thread,
					// whichever thread runs this callback.
					mHandler.sendMessage(msg);
					return true;
				}
			}, false);
		}else{
			ToastManager.getInstance(SearcherFriendActivity.this).showToast("请输入学工号或者姓名！");
		}
	
	}
	
	private void findContactById(String userId){ 
		Map<String,Object> m = new HashMap<String,Object>();
		m.put("query_user_id",userId);
		showProgress();
		ServerEngine.serverCall("queryUserInfo",m,new ServerCallback(){
				@Override
				public boolean serverCallback(String serverCode,Map<String, Object> data, boolean success,int errorId, 
						String desc, Map<String, Object> params) {
					Message msg = Message.obtain();
					if(success){
						try {
							// putAll(null) throws NullPointerException, so a reply without a
							// "user" entry lands in the catch and is reported as
							// GET_CONTACT_INFO_ERR.
							Map<String,Object> map = (Map<String,Object>)data.get("user");
							// Copying into a fresh HashMap gives mHandler an object it can put
							// into the Bundle as Serializable.
							Map<String,Object> fd=new HashMap<String,Object>();
							fd.putAll(map);
							msg.what= GET_CONTACT_INFO_OK;
							msg.obj = fd;
						} catch (Exception e) {
							msg.what=GET_CONTACT_INFO_ERR;
							msg.obj="查询联系人失败";
						}
					}else{
						msg.what=GET_CONTACT_INFO_ERR;
						msg.obj="查询联系人失败";
					}
					mHandler.sendMessage(msg);
					return true;
				}
			}, false);
		}
}
