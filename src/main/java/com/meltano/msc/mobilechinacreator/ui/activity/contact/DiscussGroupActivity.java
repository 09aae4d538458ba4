/*
 * Shows the user's chat groups from the local contact database and opens a message screen for the
 * tapped one. The list is loaded before the view is built, then reloaded whenever a
 * "ContactChangeMessage" broadcast arrives; the receiver is registered in initView and
 * unregistered in onDestroy. A title-bar "+" menu starts group creation, discussion-group creation
 * through the member picker, or a scan.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.CategoryOrgAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.ScanUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

/**
 * 类名称：DiscussGroupActivity
 * 
 * 类描述：讨论组主界面
 */

public class DiscussGroupActivity extends BaseMSCActivity
{

	private TextView title;

	private ListView listView;
	private CategoryOrgAdapter orgAdapter;
	private List<Contact> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuss_group);

		// initData has to run before initView, which hands dataList to the adapter.
		initData();

		initView();

		StatusBarUtil.setStatuBar(this);
	}

	/**
	 * Loads the chats and attaches each one's icon set, looked up by its ID; a SQLException is
	 * only printed.
	 */
	private void initData()
	{
		try
		{
			dataList = ContactDao.queryChats();
			for(Contact c : dataList)
			{
				c.headImages = ContactDao.getChatIcons(c.ID);
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Runs the same query as initData, then pushes the new list into the existing adapter; the
	 * broadcast receiver calls it.
	 */
	private void refresh()
	{
		try
		{
			dataList = ContactDao.queryChats();
			for(Contact c : dataList)
			{
				c.headImages = ContactDao.getChatIcons(c.ID);
			}
			orgAdapter.setDataList(dataList);
			orgAdapter.notifyDataSetChanged();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	private void initView()
	{
		View lin_back = WindowTitleUtil.getLeftBackLayout(this);
		lin_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		title = (TextView) findViewById(R.id.common_title_view);
		listView = (ListView) findViewById(R.id.discuss_listView);
		orgAdapter = new CategoryOrgAdapter(getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
		orgAdapter.setDataList(dataList);
		title.setVisibility(View.VISIBLE);
		listView.setAdapter(orgAdapter);
		title.setText("讨论组");
		// 跳转至联系人搜索
		((EditText) findViewById(R.id.comm_search_edit)).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(DiscussGroupActivity.this, ContactSearchActivity.class);
				startActivity(intent);

			}
		});
		// 点击＋号弹窗
		View lin_share = WindowTitleUtil.getRightLayout(this, 0);
		lin_share.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				final BaseMSCActivity activity = DiscussGroupActivity.this;
				// Names and icons match by index, and the popup reports the chosen index, so cases
				// 0, 1 and 2 below follow this order.
				String[] names =
				{ "创建群组", "创建讨论组", "扫一扫进群" };
				int[] icons =
				{ R.drawable.creategroup, R.drawable.discussion_group, R.drawable.scan };
				View tView = activity.findViewById(R.id.windowtitle);
				activity.getPopupWindow(names, icons, tView, new BaseMSCActivity.PopupWindowListener()
				{
					@Override
					public void onClick(int position, String text)
					{
						switch(position)
						{
							case 0:
								// 创建群组
								Intent it0 = new Intent();
								// Records which flow the shared member picker serves:
								// "createGroup" here, "createChat" for a discussion group.
								DE.setAddMemberType("createGroup");
								it0.setClass(activity.getApplicationContext(), CreateGroupActivity.class);
								activity.startActivity(it0);
								break;
							case 1:
								// 创建讨论组
								Intent it2 = new Intent();
								DE.setAddMemberType("createChat");
								it2.setClass(activity.getApplicationContext(), AddMemberContactActivity.class);
								activity.startActivity(it2);
								break;
							case 2:
								// 扫一扫
								ScanUtil.openScanActivity(activity);
								break;
						}
					}
				});
				return;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Contact contact = (Contact) orgAdapter.getItem(position);
				Intent it = new Intent();
				// The message screen gets the chat's database key and ID, with messtype "5" and
				// sessionType "p2g".
				it.putExtra("record_DB_ID", contact.PK_ID);
				it.putExtra("recordID", contact.ID);
				it.putExtra("messtype", "5");
				it.putExtra("sessionType", "p2g");
				it.setClass(DiscussGroupActivity.this, MessageDetailViewActivity.class);
				startActivity(it);
			}
		});
		IntentFilter contactChanedFilter = new IntentFilter("ContactChangeMessage");
		// Registered on every creation, so onDestroy has to unregister it to avoid leaking the
		// receiver along with the activity.
		registerReceiver(ContactChangeBroadcastReceiver, contactChanedFilter);
	}

	private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			refresh();
		}
	};

	@Override
	protected void onDestroy()
	{
		if(ContactChangeBroadcastReceiver != null)
		{
			unregisterReceiver(ContactChangeBroadcastReceiver);
		}
		super.onDestroy();
	}
}
