/*
 * Displays a list of messages handed over in the launching intent, highlighting the search string
 * and showing a title. initView must run before initData because it reads the "data", "str" and
 * "title" extras that initData hands to the title view and the SearchMessageAdapter. Tapping a row
 * opens MessageDetailViewActivity at that message's session and time.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.SearchMessageAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;

import java.util.ArrayList;
import java.util.List;

public class SearchMessageDetailActivity extends BaseMSCActivity {

	private ListView listview;//更多搜索列表
	/**
	 * The empty initial list is replaced in initView by the "data" extra.
	 */
	private List dataList = new ArrayList();//更多搜索各个项目列表
	private SearchMessageAdapter adapter;
	private TextView name;
	private String str;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_message_detail);
		StatusBarUtil.setStatuBar(this);
		
		initView();
		initData();
	}

	private void initData() {
		name.setText(title);
		
		adapter = new SearchMessageAdapter(SearchMessageDetailActivity.this, dataList, BitmapUtils.getInstance(getApplicationContext()));
		adapter.setString(str);
		listview.setAdapter(adapter);
	}

	
	/**
	 * 初始化控件
	 */
	private void initView() {
		name = (TextView) findViewById(R.id.common_title_view);
		listview = (ListView) findViewById(R.id.search_message);
		
		Intent intent = getIntent();
		dataList = (List) intent.getSerializableExtra("data");
		str = intent.getStringExtra("str");
		title = intent.getStringExtra("title");
		View backLayout = WindowTitleUtil.getLeftBackLayout(this);
		backLayout.setVisibility(View.VISIBLE);
		backLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//listview的点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Every row is cast to Message, so the "data" extra must hold only Message
				// objects.
				Message msg = (Message) parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.setClass(SearchMessageDetailActivity.this, MessageDetailViewActivity.class);
				// Opens the chat by session ID and, with isbytime set, positions it at the
				// message's update_time instead of the latest message.
				intent.putExtra("messtype", "4");
				intent.putExtra("sessionId", msg.mesSesion_sess_id);
				intent.putExtra("isbytime", true);
				intent.putExtra("date", msg.update_time);
				
				SearchMessageDetailActivity.this.startActivity(intent);
				
			}
		});
	}
}
