/*
 * Shows the members of the group whose id comes in the "groupid" extra, sorted by letter with a
 * side index bar. A floating TextView added straight to the WindowManager shows the touched letter
 * while the user scrolls the bar. initIndexBar must follow setAdapter because it reads the
 * adapter's letter set, and onDestroy detaches the floating view.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.ContactsAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupPeopleInfoActivity extends BaseMSCActivity {
	private ListView listview;
	private List<Contact> contactList = null;
	private String groupid = null;
	protected ContactsAdapter contractAdapter;
	protected SideBar indexBar;
	private WindowManager mWindowManager;
	private TextView mDialogText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_people_info);
		StatusBarUtil.setStatuBar(this);
		Intent intent = getIntent();
		groupid = intent.getStringExtra("groupid");
		try {
			// On SQLException contactList is set to an empty list before it reaches the adapter.
			contactList = ContactDao.getLeftNodeContact(groupid);
		} catch (SQLException e) {
			e.printStackTrace();
			contactList = new ArrayList<Contact>();
		}
		View layout = WindowTitleUtil.getLeftBackLayout(this);
		// The back layout is made visible directly by its id here as well.
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.common_title_view);
		title.setText("群组人员");
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listview_contacts_grouppeoplename);
		contractAdapter = new ContactsAdapter(GroupPeopleInfoActivity.this,
				getImageFetcherInstance(this));
		contractAdapter.setDataList(contactList);
		listview.setAdapter(contractAdapter);
		initIndexBar();
	}
	protected void initIndexBar() {
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexBar.setVisibility(View.VISIBLE);
		// The bar scrolls the list to sections found in the adapter's letter set, so the adapter
		// must already hold its data.
		indexBar.setListView(listview, contractAdapter.getIncludeAlaphSet());

		mDialogText = (TextView) LayoutInflater.from(this).inflate(
				R.layout.fragment_main_contact_index_view, null);
		// The hint starts hidden; the side bar shows and fills it while the user touches.
		mDialogText.setVisibility(View.INVISIBLE);
		// 索引提示浮层，不获取焦点也不接收触摸
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// A view added to the WindowManager stays attached until removeView, so onDestroy must
		// remove it or the window leaks.
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);
		indexBar.invalidate();
	}

	@Override
	protected void onDestroy() {
		// Both checks cover the case where onCreate failed before initIndexBar added the view.
		if (mWindowManager != null && mDialogText != null) {
			mWindowManager.removeView(mDialogText);
		}
		super.onDestroy();
	}
}
