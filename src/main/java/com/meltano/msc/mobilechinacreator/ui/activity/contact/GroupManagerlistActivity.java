/*
 * Lists the contacts passed in the "grouplist" intent extra under the fixed title "管理员". Tapping a
 * row opens ContactDetailActivity with flag "1" and the contact's ID. initData runs before
 * initView because initView hands orgContactList to the adapter.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.GroupMemberAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupManagerlistActivity extends BaseMSCActivity {
	private TextView title;
	/**
	 * Maps relation keys to their display labels; filled by addKeyWord.
	 */
	private Map<String, String> keyWord = new HashMap<String, String>();
	private View discussRtn;
	private View returnLtn;
	private Button noticeRtn;
	private String selectOrgID;
	private ListView membersListView;
	private List<Contact> orgContactList;
	private GroupMemberAdapter contractAdapter;
	private String titleText;
	private WindowManager mWindowManager;
	private TextView mDialogText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_members_list);
		initData();
		initView();
		StatusBarUtil.setStatuBar(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls see the newest intent; the list itself is read only in onCreate.
		setIntent(intent);
	}

	private void initData() {
		addKeyWord();
		Intent intent = getIntent();
		orgContactList = (List<Contact>) intent
				.getSerializableExtra("grouplist");
		String type = intent.getStringExtra("type");
		// Type "1" takes the title text from the groupName extra; any other type looks it up in
		// keyWord by selectOrgID.
		if("1".equals(type)){
			titleText = intent.getStringExtra("groupName");
		}else{
			titleText = keyWord.get(selectOrgID);
			
		}
		
	}

	private void initView() {
		returnLtn = WindowTitleUtil.getLeftBackLayout(this);
		discussRtn = WindowTitleUtil.getRightLayout(this,
				R.drawable.img_discuss_rtn);
		title = (TextView) findViewById(R.id.common_title_view);
		title.setText("管理员");
		returnLtn.setVisibility(View.VISIBLE);
		membersListView = (ListView) findViewById(R.id.listview_contacts_slideMenu_above);
		contractAdapter = new GroupMemberAdapter(
				getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
		contractAdapter.setDataList(orgContactList);
		membersListView.setAdapter(contractAdapter);
		returnLtn.setOnClickListener(onClickListener);
		membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact contact = (Contact)parent.getItemAtPosition(position);
				Intent intent = new Intent();
				intent.putExtra("flag", "1");
				intent.putExtra("id", contact.ID);
				intent.setClass(GroupManagerlistActivity.this, ContactDetailActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Finishes only when the clicked view's id is common_top_left_layout; clicks from any other
	 * view are ignored.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.common_top_left_layout) {
				finish();
			}

		}
	};

	private void addKeyWord() {
		keyWord.put("Classmate", "我的同学");
		keyWord.put("Workmate", "我的同事");
		keyWord.put("Teacher", "我的老师");
		keyWord.put("Instructor", "我的辅导员");
		keyWord.put("ClassStudent", "我授科的学生");
		keyWord.put("InstruStudent", "我辅导的学生");
		keyWord.put("Friend", "我的好友");
		keyWord.put("Roommate", "我的舍友");
	}
	
}
