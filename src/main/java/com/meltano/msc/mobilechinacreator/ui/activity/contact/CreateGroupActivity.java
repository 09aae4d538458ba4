/*
 * Lets the user create a group. Members picked elsewhere live in the shared DE added-members list,
 * and a capped preview of them fills a grid; the name, a type checkbox, an optional group to mount
 * under and the selected tags are collected on this screen. Tapping the title-bar "完成" button
 * reads the form and sends a createGrp server call. Its callback posts a message to the handler,
 * which on success clears the added members and calls refreshAdBook to update the local contacts
 * before returning to MainActivity. The mount target and tags come back through onActivityResult,
 * and onResume rebuilds the grid whenever the member picker returns.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Group;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类名称：CreateGroupActivity
 * 
 * 类描述：创建群组
 */

public class CreateGroupActivity extends BaseMSCActivity
{
	/**
	 * Marks the shared add-member flow as group creation and fills tagOptions from dictionary
	 * entries of type "8"; a SQLException is only printed, which leaves the tag list empty.
	 */
	private void initData()
	{
		getIntent().getStringExtra("groupType");
		DE.setAddMemberType("createGroup");
		try
		{
			List<DictDataAccount> ls = DictDataAccountDao.queryDictDataAccount("8");
			for(DictDataAccount m : ls)
			{
				tagOptions.add(new Option(m.getDictdataName(),m.getDictdataValue()));
			}
		}
		catch(SQLException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set in CreateGroup and cleared only on CREATE_ERR, so while a request is pending, and after
	 * a successful creation, further taps return early.
	 */
	private boolean locked = false;
	private String groupType = "";
	private String groupName = "";
	/**
	 * Message codes posted by the createGrp callback to the handler.
	 */
	private final int CREATE_OK = 1000;
	private final int CREATE_ERR = 1001;
	private ImageView ivGroupHeadImg;
	private EditText editText;
	private CheckBox checkBox;
	private TextView tvMemberTitle, tvMount, tvSetTags;
	private GridView gvMembers;
	private AddMemberBottomAdapter bottomAdapter;
	private Toast toast;
	private View LayoutMount, lin_btn;
	/**
	 * Tag choices edited in MultiSelectActivity; each Option's selected flag decides whether its
	 * name goes into groupTags.
	 */
	private ArrayList<Option> tagOptions = new ArrayList<Option>();
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		// initView runs first to build the grid adapter and the listeners; initData then fills
		// tagOptions, which is only read when the tag picker is tapped or the group is sent.
		initView();
		initData();
		StatusBarUtil.setStatuBar(this);
	}

	/**
	 * Returns at most the first five added members plus one trailing contact flagged isSplit, e.g.
	 * seven added members give six items and none gives only the split item.
	 */
	private List<Contact> getShowMembers()
	{
		List<Contact> memberLs = new ArrayList<Contact>();
		int length = DE.getAddedMembers().size() > 5 ? 5 : DE.getAddedMembers().size();
		for(int i = 0; i < length; i++)
		{
			memberLs.add(DE.getAddedMembers().get(i));
		}
		Contact splitContact = new Contact();
		splitContact.isSplit = true;
		memberLs.add(splitContact);
		return memberLs;
	}

	private void initView()
	{
		TextView title = (TextView) findViewById(R.id.common_title_view);
		title.setText("创建群");
		findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);

		View lin_back = WindowTitleUtil.getLeftBackLayout(this);
		lin_back.setVisibility(View.VISIBLE);
		lin_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clears the shared selection so the picked members do not carry over to the next
				// use of DE.getAddedMembers.
				DE.getAddedMembers().clear();
				finish();
			}
		});
		tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);
		gvMembers = (GridView) findViewById(R.id.gv_members);
		bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
		gvMembers.setAdapter(bottomAdapter);
		// 底部成员选择
		gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				Intent intent = new Intent();
				intent.setClass(CreateGroupActivity.this, AddMemberContactActivity.class);
				startActivity(intent);
			}
		});
		checkBox = (CheckBox) findViewById(R.id.checkbox_group_type);
		editText = (EditText) findViewById(R.id.groupName_editText);
		ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
		LayoutMount = findViewById(R.id.layout_mount);
		tvMount = (TextView) findViewById(R.id.tv_mount);
		tvMount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvSetTags = (TextView) findViewById(R.id.tv_set_tags);
		lin_btn = WindowTitleUtil.getRightLayout(this, "完成");
		lin_btn.setOnClickListener(onClickListener);
		MyScrollView scrollView = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
		scrollView.setGestureDetector(mGestureDetector);
		tvMount.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// Passes the current mount target only if one was chosen; request code 0 is shared
				// with the tag picker, and onActivityResult tells them apart by result code.
				if(toMountGroup != null)
				{
					Bundle bundle = new Bundle();
					bundle.putSerializable("toMountGroup", toMountGroup);
					intent.putExtras(bundle);
				}
				intent.setClass(CreateGroupActivity.this, MountGroupActivity.class);
				startActivityForResult(intent, 0);
			}
		});
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// The mount row is shown only while the box is checked, which is also the state
				// the finish button sends as groupType "2".
				LayoutMount.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		tvSetTags.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The whole list goes out with its selected flags, and the picker's answer
				// replaces it under result code 10003.
				bundle.putSerializable("options", tagOptions);
				intent.putExtras(bundle);
				intent.setClass(CreateGroupActivity.this, MultiSelectActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Builds a new adapter because getShowMembers returns a fresh list from
		// DE.getAddedMembers, which AddMemberContactActivity may have changed.
		bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), getShowMembers());
		gvMembers.setAdapter(bottomAdapter);
		bottomAdapter.notifyDataSetChanged();
		// Shows the full count of added members, not the at most five shown in the grid.
		tvMemberTitle.setText("添加群成员 ( " + DE.getAddedMembers().size() + "人 )");
	}

	/**
	 * Joins the names of selected options with commas and drops the last comma, e.g. A and C
	 * selected with B unselected give "A,C"; with no selection the result is "".
	 */
	private String getTags()
	{
		StringBuffer stringBuffer = new StringBuffer();
		for(Option o : tagOptions)
		{
			if(o.isSelected())
			{
				stringBuffer.append(o.getOptionName());
				stringBuffer.append(",");
			}
		}
		if(stringBuffer.length() > 0)
		{
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		}
		return stringBuffer.toString();
	}

	/**
	 * The name check runs before the lock check, so a bad name always shows its toast; 2 to 12
	 * characters pass, e.g. "ab" is accepted and a 13-character name is rejected.
	 */
	private void CreateGroup()
	{
		if(this.groupName == null || this.groupName.length() < 2 || this.groupName.length() > 12)
		{
			ToastManager.getInstance(this).showToast("请输入正确的群名称！");
			return;
		}
		if(locked)
		{
			return;
		}
		locked = true;
		showProgress();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("groupType", groupType);
		params.put("userIds", getUserIds());
		params.put("groupName", this.groupName);
		// Sends null when no mount target was picked, even if the checkbox is checked.
		params.put("toMountGroupId", toMountGroup == null ? null : toMountGroup.getGroupId());
		params.put("groupTags", getTags());

		ServerEngine.serverCall("createGrp", params, new ServerCallback()
		{
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int status, String statusInfo, Map<String, Object> params)
			{
				// Only posts CREATE_OK or CREATE_ERR, so the UI work runs in the handler on the
				// thread that created the activity.
				Message msg = Message.obtain();
				msg.what = isSuccess ? CREATE_OK : CREATE_ERR;
				handler.sendMessage(msg);
				return true;
			}
		});
	}

	/**
	 * The current user comes first, then each added member ID, each followed by a comma;
	 * deleteCharAt drops the last comma, e.g. user u1 with members 7 and 9 gives "u1,7,9", and
	 * with no members "u1".
	 */
	private String getUserIds()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(DE.getUserId());
		stringBuffer.append(",");
		for(Contact contact : DE.getAddedMembers())
		{
			stringBuffer.append(contact.ID);
			stringBuffer.append(",");
		}
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		return stringBuffer.toString();
	}

	/**
	 * Reads the form at the moment of tapping: the name from the text field, and groupType "2"
	 * when the box is checked or "1" otherwise.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.lin_common_right_function:
					groupName = editText.getText().toString();
					if(checkBox.isChecked())
					{
						groupType = "2";
					}
					else
					{
						groupType = "1";
					}
					CreateGroup();
					break;
			}
		}
	};

	/**
	 * Handles both server steps in order: CREATE_OK starts the contact refresh, whose result then
	 * arrives as UPDATA_CONTACTS_SUC or UPDATA_CONTACTS_ERR.
	 */
	private Handler handler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case CREATE_ERR:
					ToastManager.getInstance(getApplicationContext()).showToast("群组创建失败");
					locked = false;
					break;
				case CREATE_OK:
					// The success text depends on whether anyone was invited, so it has to be
					// chosen before the added members are cleared.
					if(DE.getAddedMembers().size() > 0)
						ToastManager.getInstance(CreateGroupActivity.this).showToast("群组创建成功,邀请入群信息已发送，待通过后入群！", Toast.LENGTH_SHORT);
					else
						ToastManager.getInstance(CreateGroupActivity.this).showToast("群组创建成功！", Toast.LENGTH_SHORT);
					DE.getAddedMembers().clear();
					updataLoackContacts();
					break;
				// On refresh failure the screen stays open and locked stays set.
				case UPDATA_CONTACTS_ERR:
					showToast("通讯录更新失败！");
					break;
				case UPDATA_CONTACTS_SUC:
					// CLEAR_TOP brings MainActivity back and closes the screens above it, and
					// finish ends this one.
					Intent intent = new Intent(CreateGroupActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
					break;
			}
			return true;
		}
	});

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

	}

	/**
	 * Group picked in MountGroupActivity; it is sent as toMountGroupId and handed back to that
	 * picker when it is reopened.
	 */
	private Group toMountGroup;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both pickers use request code 0, so the result code picks the branch: RESULT_OK carries
		// a mount group and 10003 carries the edited tag options.
		switch(resultCode)
		{
			case Activity.RESULT_OK:
				Group group = (Group) data.getExtras().get("toMountGroup");
				if(group != null)
				{
					toMountGroup = group;
					tvMount.setText(group.getGroupName());
				}
				break;
			case 10003:
				// Refills the list in place, so tagOptions keeps the same list object that getTags
				// and the tag picker use.
				tagOptions.clear();
				ArrayList<Option> options = (ArrayList<Option>) data.getSerializableExtra("options");
				tagOptions.addAll(options);
				break;
		}
	}

	// 通讯录更新连接
	private static final int UPDATA_CONTACTS_SUC = 1011;
	private static final int UPDATA_CONTACTS_ERR = 1010;

	private void updataLoackContacts()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// The stored address book version is looked up by the real user id; "0" is sent when none
		// is stored.
		String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
		params.put("AddressBookVersion", addressBookVersion == null ? "0" : addressBookVersion);
		showProgress();
		ServerEngine.serverCall("refreshAdBook", params, new ServerCallback()
		{
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String method, Map<String, Object> data, boolean isSuccess, int status, String statusInfo, Map<String, Object> params)
			{
				Message msg = Message.obtain();
				if(isSuccess)
				{
					try
					{
						// Only the "txl" map of the reply is written to the local contacts, and
						// any exception during that write is reported as UPDATA_CONTACTS_ERR.
						DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true, null, null);
						msg.what = UPDATA_CONTACTS_SUC;
					}
					catch(Exception e)
					{
						msg.what = UPDATA_CONTACTS_ERR;
					}
				}
				else
				{
					msg.what = UPDATA_CONTACTS_ERR;
				}
				handler.sendMessage(msg);
				return true;
			}
		}, false);

	}

	@Override
	public void onBackPressed()
	{
		// Clears the shared selection, as the title-bar back button does.
		DE.getAddedMembers().clear();
		finish();
		super.onBackPressed();
	}
}
