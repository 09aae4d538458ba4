/*
 * Builds the contacts tab: a header with entries for groups, discussion groups and phone contacts,
 * above an expandable list of contact categories. onCreateView runs initView and then getData.
 * getData loads each category from ContactDao into fields, fills in the header counts, has
 * initData turn the categories into group rows in orgNameList, binds the adapter and then asks the
 * server for private address books. The server callback posts a message to mHandler. mHandler
 * turns the returned records into extra group rows, rebuilds orgNameList through initData and
 * refreshes the adapter. Tapping a child opens a one-to-one chat, and some group rows open their
 * own screens instead of expanding.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.CampusAddressBookActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactPrivateActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactSearchActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactStudentActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.DiscussGroupActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.LevelLinkActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.OtherInfoBean;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.PhoneContactListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.PrivateGroupBookListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.ContactExpandableAdapter;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DBRecord;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.google.gson.Gson;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends BaseContactFragment {
	private TextView topTextView;
	private EditText seacherEdit;
	private PinnedHeaderExpandableListView orgListView;
	private EditText editableInfoBar;
	private List<DBRecord> messageList = new ArrayList<DBRecord>();

	private ContactExpandableAdapter contactOrgAdapter;

	private View headerView;

	private int expandFlag = -1;
	/**
	 * Message code set by the server callback in getMyPrivateAdbook and matched in mHandler; both
	 * sides read this one field.
	 */
	private final int GET_PRIVATE_ADBOOK = 1010;
	/**
	 * Set true in onCreateView before getData runs; while it is false, getData returns at once, so
	 * it never touches headerView or orgListView before initView has created them.
	 */
	private boolean isAttach = false;
	/**
	 * Holds the map returned by ServerEngine.serverCall; when a later call reports failure, the
	 * callback posts this earlier map instead, provided it is not null.
	 */
	private Map<String, Object> cache;
	// 组织名称列表

	private List<Contact> orgNameList;

	/**
	 * Refills messageList from all message sessions, skipping any whose sess_id contains "PUB". If
	 * the query throws, sessList stays null, the loop condition stops it at once and messageList
	 * ends up empty.
	 */
	@Override
	protected Object onCreateTaskLoadData(Object... params) {
		/**
		 * 查询消息列表数据
		 */
		messageList.clear();
		List<MessageSession> sessList = null;
		try {
			sessList = MessageSessionDao.getAllMessageSession();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		for (int i = 0; sessList != null && i < sessList.size(); i++) {
			MessageSession sess = sessList.get(i);
			if (sess.sess_id.contains("PUB")) {
				continue;
			}
			messageList.add(sess);
		}
		return null;
	}

	@Override
	protected Object onEndTaskAddView(Object result) {
		if (getView() == null) {
			return null;
		}
		return null;
	}

	/**
	 * initView must run before getData, because getData writes into headerView and orgListView,
	 * which initView creates.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.fragment_main_contact, container, false);
		isAttach = true;
		initView();
		getData();
		return convertView;
	}

	/**
	 * The search box is used as a button: a click opens ContactSearchActivity instead of editing
	 * text in place.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.comm_search_edit) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ContactSearchActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initView() {
		// 公用顶部标题
		topTextView = (TextView) convertView.findViewById(R.id.common_title_view);
		seacherEdit = (EditText) convertView.findViewById(R.id.comm_search_edit);
		seacherEdit.setOnClickListener(onClickListener);
		topTextView.setText("通讯录");
		orgListView = (PinnedHeaderExpandableListView) convertView.findViewById(R.id.org_list);
		orgListView.setGroupIndicator(null);
		// On first creation orgNameList is still null here; getData later passes the filled list
		// through setList.
		contactOrgAdapter = new ContactExpandableAdapter(getActivity(), orgNameList, getImageFetcherInstance(getActivity()), orgListView);

		headerView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_contact_header, null);
		// The header is added before setAdapter at the end of this method, since older platform
		// versions reject addHeaderView once an adapter is set. Passing false makes the header not
		// selectable.
		orgListView.addHeaderView(headerView, null, false);

		// 通过headerView插拔控件
		headerView.findViewById(R.id.layout_group).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), GroupChatActivity.class);
				startActivity(intent);
			}
		});
		headerView.findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), DiscussGroupActivity.class);
				startActivity(intent);
			}
		});
		headerView.findViewById(R.id.layout_tel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// READ_CONTACTS is requested at runtime. PhoneContactListActivity starts only if
				// it is granted; if it is denied, a toast asks the user to grant it.
				AndPermission.with(getActivity())
						.runtime()
						.permission("android.permission.READ_CONTACTS")
						.onGranted(new Action<List<String>>() {
							@Override
							public void onAction(List<String> permissions) {
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_CALL_BUTTON);
								intent.setClass(getActivity(), PhoneContactListActivity.class);
								startActivity(intent);
							}
						})
						.onDenied(new Action<List<String>>() {
							@Override
							public void onAction(List<String> permissions) {
								ToastManager.getInstance(getActivity()).showToast("请授权读取通讯录权限后使用");
							}
						})
						.start();

			}
		});

		orgListView.setAdapter(contactOrgAdapter);
		orgListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				 // The tapped child is a Contact from the adapter. Its PK_ID and ID go out as
				 // record_DB_ID and recordID, with sessionType "p2p" and messtype "2". Returning
				 // true marks the click as handled.
				 Contact personDepartmentBean = (Contact) contactOrgAdapter.getChild(groupPosition, childPosition);
					Intent intent = new Intent();
					intent.putExtra("sessionType", "p2p");
					intent.putExtra("messtype", "2");
					intent.putExtra("record_DB_ID", personDepartmentBean.PK_ID);
					intent.putExtra("recordID", personDepartmentBean.ID);
					intent.setClass(getActivity(), MessageDetailViewActivity.class);
					startActivity(intent);
				return true;
			}
		});

		// REF_ID decides the action. InstruStudent, LevelLink and orgMembers open their own
		// screens and return true, so the group does not expand. privateAdbook opens a screen but
		// returns false, so the list still toggles the group. Any other category returns false and
		// expands to show its childContacts.
		orgListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				Contact contact=orgNameList.get(groupPosition);
				if ("InstruStudent".equals(contact.REF_ID)) {
					Intent intent = new Intent();
					intent.putExtra("selectOrgID", contact.REF_ID);
					intent.putExtra("type", "0");
					intent.putExtra("title", contact.NAME);
					intent.setClass(getActivity(), ContactStudentActivity.class);
					startActivity(intent);
					return true;
				}
				if ("LevelLink".equals(contact.REF_ID)) {
					Intent intent = new Intent();
					intent.putExtra("selectOrgID", contact.REF_ID);
					intent.putExtra("type", "0");
					intent.putExtra("title", contact.NAME);
					intent.setClass(getActivity(), LevelLinkActivity.class);
					startActivity(intent);
					return true;
				}
				if ("orgMembers".equals(contact.REF_ID)) {
					Intent intent = new Intent();
					intent.putExtra("selectOrgID", contact.REF_ID);
					intent.putExtra("type", "0");
					intent.putExtra("title", contact.NAME);
					intent.setClass(getActivity(), CampusAddressBookActivity.class);
					startActivity(intent);
					return true;
				}
				if ("privateAdbook".equals(contact.REF_ID)) {
					
					// otherInfo is parsed as JSON with Gson. If hasGroup equals "true", ignoring
					// case, the group list opens with the bean's cAdbookId. Otherwise
					// ContactPrivateActivity opens with the cAdbookId stored in the contact's
					// value map.
					String otherInfo = contact.otherInfo;
					OtherInfoBean otherInfoBean=new Gson().fromJson(otherInfo, OtherInfoBean.class);
					Intent intent = new Intent();
					if("true".equalsIgnoreCase(otherInfoBean.getHasGroup())){
						intent.putExtra("title", contact.NAME);
						intent.putExtra("bookId", otherInfoBean.getcAdbookId());
						intent.setClass(getActivity(), PrivateGroupBookListActivity.class);		
					}else{						
						intent.putExtra("selectOrgID", (String) contact.getValue("cAdbookId"));
						intent.putExtra("type", "0");
						intent.putExtra("title", contact.NAME);
						intent.setClass(getActivity(), ContactPrivateActivity.class);
					}
					startActivity(intent);
					return false;
				}
				return false;
			}
		});
	}

	public void getData() {
		if (!isAttach) {
			return;
		}
		// //初始化通讯录数据
		orgNameList = new ArrayList<Contact>();
		orgNameList.clear();
		// The first SQLException skips every later query in this block, so those fields keep the
		// values they had before (null on the first run).
		try {
			ClassmateContact = ContactDao.queryContactsByType("Classmate");
			WorkmateContact = ContactDao.queryContactsByType("Workmate");
			TeacherContact = ContactDao.queryContactsByType("Teacher");
			InstructorContact = ContactDao.queryContactsByType("Instructor");
			ClassStudentContact = ContactDao.queryContactsByType("ClassStudent");
			InstruStudentContact = ContactDao.queryContactsByType("InstruStudent");
			FriendContact = ContactDao.queryContactsByType("Friend");
			RoommateContact = ContactDao.queryContactsByType("Roommate");
			count  = ContactDao.queryNumsOrgType("orgMembers");
			num = ContactDao.queryContactsByREF_ID("LevelLink");
		} catch (SQLException e) {
			e.printStackTrace();
		}

		try {
			// For a count of 12 the text is "群组(12)": "(" is at index 2 and ")" at index 5, so the
			// call receives 3 and 5, the bounds of the digits. The discussion label uses 4 because
			// "讨论组(" is four characters long. Any exception here, a failed count query included,
			// is only logged.
			String tvGrouptxt = "群组(" + ContactDao.queryGroupCounts("Group") + ")";
			int split = tvGrouptxt.indexOf(")");
			TextViewUtil.setColorfulText((TextView) headerView.findViewById(R.id.tv_group), tvGrouptxt, Color.WHITE, 3, split);
			tvGrouptxt = "讨论组(" + ContactDao.queryGroupCounts("Chat") + ")";
			split = tvGrouptxt.indexOf(")");
			TextViewUtil.setColorfulText((TextView) headerView.findViewById(R.id.tv_chat), tvGrouptxt, Color.WHITE, 4, split);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only local categories are built here; private address book rows arrive later, when
		// mHandler rebuilds the list.
		initData(null);

		// If no adapter exists yet, one is created, but only while the fragment still has an
		// activity.
		if (contactOrgAdapter == null) { // contactOrgAdapter为空
			if (getActivity() != null)
				contactOrgAdapter = new ContactExpandableAdapter(getActivity(), orgNameList, getImageFetcherInstance(getActivity()), orgListView);
		}
		if (contactOrgAdapter != null) {
			contactOrgAdapter.setList(orgNameList);
			orgListView.setAdapter(contactOrgAdapter);
			contactOrgAdapter.notifyDataSetChanged();
		}
		//获取私有通讯录数据
		getMyPrivateAdbook();
	}

	/**
	 * Category lists filled by getData and read by initData; a null or empty list adds no row.
	 */
	List<Contact> ClassmateContact = null;//我的同学信息
	List<Contact> WorkmateContact = null;//我的同事信息
	List<Contact> TeacherContact = null;//我的老师信息
	List<Contact> InstructorContact = null;//我的辅导员信息
	List<Contact> ClassStudentContact = null;//我授课的学生信息
	List<Contact> InstruStudentContact = null;//我辅导的学生
	List<Contact> FriendContact = null;//我的好友
	List<Contact> RoommateContact = null;//我的室友
	/**
	 * Counts from ContactDao that initData shows as the number of the unit and mid-level address
	 * book rows.
	 */
	Long count = 0l;//单位通讯录人数
	Long num = 0l;//中层通讯录人数

	/**
	 * Only appends to orgNameList, in a fixed order: Friend, Classmate, Workmate, Roommate,
	 * Teacher, Instructor, ClassStudent, InstruStudent, then LevelLink and orgMembers when their
	 * counts are non-zero, then the rows in list. Callers must clear orgNameList first or rows
	 * repeat. number holds the child count as text: three friends give "3".
	 */
	private void initData(List<Contact> list) {

		if (!StringUtil.isObjEmpty(FriendContact)) {
			Contact c = new Contact();
			c.NAME = "我的好友";
			c.REF_ID = "Friend";
			c.number = String.valueOf(FriendContact.size());
			c.childContacts.addAll(FriendContact);
			c.imageRId = R.drawable.myfriend;
			orgNameList.add(c);
		}

		// 我的同学
		if (!StringUtil.isObjEmpty(ClassmateContact)) {
			Contact c = new Contact();
			c.NAME = "我的同学";
			c.REF_ID = "Classmate";
			c.number = String.valueOf(ClassmateContact.size());
			c.childContacts.addAll(ClassmateContact);
			c.imageRId = R.drawable.myclassmate;
			orgNameList.add(c);
		}

		// 我的同事
		if (!StringUtil.isObjEmpty(WorkmateContact)) {
			Contact c = new Contact();
			c.NAME = "我的同事";
			c.REF_ID = "Workmate";
			c.number = String.valueOf(WorkmateContact.size());
			c.childContacts.addAll(WorkmateContact);
			c.imageRId = R.drawable.myworkmate;
			orgNameList.add(c);
		}

		// 我的舍友
		if (!StringUtil.isObjEmpty(RoommateContact)) {
			Contact c = new Contact();
			c.NAME = "我的舍友";
			c.REF_ID = "Roommate";
			c.number = String.valueOf(RoommateContact.size());
			c.childContacts.addAll(RoommateContact);
			c.imageRId = R.drawable.myroommate;
			orgNameList.add(c);
		}

		// 我的老师
		if (!StringUtil.isObjEmpty(TeacherContact)) {
			Contact c = new Contact();
			c.NAME = "我的老师";
			c.REF_ID = "Teacher";
			c.number = String.valueOf(TeacherContact.size());
			c.childContacts.addAll(TeacherContact);
			c.imageRId = R.drawable.myteacher;
			orgNameList.add(c);
		}

		// 我的辅导员
		if (!StringUtil.isObjEmpty(InstructorContact)) {
			Contact c = new Contact();
			c.NAME = "我的辅导员";
			c.REF_ID = "Instructor";
			c.number = String.valueOf(InstructorContact.size());
			c.childContacts.addAll(InstructorContact);
			c.imageRId = R.drawable.myinstructor;
			orgNameList.add(c);
		}

		// 我的学生-我授科的学生（班级学生）
		if (!StringUtil.isObjEmpty(ClassStudentContact)) {
			Contact c = new Contact();
			c.NAME = "我授科的学生";
			c.REF_ID = "ClassStudent";
			c.number = String.valueOf(ClassStudentContact.size());
			c.childContacts.addAll(ClassStudentContact);
			c.imageRId = R.drawable.mystudent;
			orgNameList.add(c);
		}

		// 我的学生-我辅导的学生
		if (!StringUtil.isObjEmpty(InstruStudentContact)) {
			Contact c = new Contact();
			c.NAME = "我辅导的学生";
			c.REF_ID = "InstruStudent";
			c.number = String.valueOf(InstruStudentContact.size());
			c.childContacts.addAll(InstruStudentContact);
			c.imageRId = R.drawable.mystudent;
			orgNameList.add(c);
		}

		// 中层干部通讯录
		if (num != 0) {
			Contact c = new Contact();
			c.NAME = "中层干部通讯录";
			c.REF_ID = "LevelLink";
			c.number = String.valueOf(num);
			c.childContacts.addAll(new ArrayList<Contact>());
			c.imageRId = R.drawable.myinstructor;
			orgNameList.add(c);
		}

		// 单位通讯录
		if (count != 0) {
			Contact c = new Contact();
			c.NAME = "单位通讯录";
			c.REF_ID = "orgMembers";
			c.number = String.valueOf(count);
			c.childContacts.addAll(new ArrayList<Contact>());
			c.imageRId = R.drawable.address_book;
			orgNameList.add(c);
		}
		// getData passes null; mHandler passes the private address book rows, which therefore
		// always come last.
		if (list != null && list.size() > 0) {
			orgNameList.addAll(list); 
		}
	}

    /**
     * Sends the request with no parameters. The callback posts a GET_PRIVATE_ADBOOK message with
     * the server result on success, or with cache on failure. cache is assigned only after
     * serverCall returns, so a callback that runs before then sees the previous call's map.
     */
    public void getMyPrivateAdbook(){
    	cache = ServerEngine.serverCall("getMyPrivateAdbook", new HashMap<String, Object>(), new ServerCallback() {

            @Override
    		public boolean serverCallback(String methodName, Map<String, Object> retObj, boolean status, int errorCode, String errorMessage, Map<String, Object> autoCompleteParams) {
    			// If the call fails and cache is null, nothing is sent and the list keeps its
    			// current rows.
    			Message message  = Message.obtain();
    			if(status){			
    				message.what = GET_PRIVATE_ADBOOK;
    				message.obj =retObj;
    				mHandler.sendMessage(message);
    			}else if(cache!=null){
    				message.what = GET_PRIVATE_ADBOOK;
    				message.obj = cache;
    				mHandler.sendMessage(message);
    			}
    			return true;
    		}
    	}, true);
    	
    }
    
    
    /**
     * The Handler is created without an explicit looper, so it uses the looper of the thread that
     * builds the fragment, and handleMessage runs there. This lets it update the adapter.
     */
    @SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
    private Handler mHandler = new  Handler(new  Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what==GET_PRIVATE_ADBOOK){
				if( msg.obj instanceof Map){
					Map<String, Object> result = (Map<String, Object>)msg.obj;
					// If RECORDS is missing or not a List, nothing changes. An empty list still
					// rebuilds orgNameList, just with no private rows.
					if(result.get("RECORDS") instanceof List){
						List<Map<String, Object>> listmap = (List<Map<String, Object>>) result.get("RECORDS");
						List<Contact> list = new ArrayList<Contact>();
						if(listmap!=null && listmap.size()>0){
							for (Map<String, Object> map : listmap) {
								Contact contact = new Contact();
								contact.NAME = StringUtil.Object2String(map.get("name"));
								contact.REF_ID = "privateAdbook";
								// A Double count such as 7.0 is cut to "7" through intValue; any
								// other value is turned into text as it is.
								if(map.get("count") instanceof Double){
									contact.number =  String.valueOf(Double.valueOf(StringUtil.Object2String(map.get("count"))).intValue());
								}else{
							    	contact.number =  String.valueOf(StringUtil.Object2String(map.get("count")));
								}
							    contact.imageRId = R.drawable.private_adbook;     
							    // These values are stored on the row; the group click reads
							    // cAdbookId back through getValue.
							    contact.putValue("cAdbookId", StringUtil.Object2String(map.get("cAdbookId")));
						    	contact.putValue("adbookType", StringUtil.Object2String(map.get("adbookType")));
						    	contact.putValue("status", StringUtil.Object2String(map.get("status")));
						    	contact.putValue("hasGroup", StringUtil.Object2String(map.get("hasGroup")));
						    	list.add(contact);
						    	if("1".equalsIgnoreCase((String)map.get("isOfficial"))){
						    		contact.putValue("isOfficial", "1");
						    	}else{
						    		contact.putValue("isOfficial", "0");
						    	}
							}
						}
						// Cleared first because initData only appends. The rebuild reuses the
						// category fields from the last getData, so those rows come back
						// unchanged.
						orgNameList.clear();
						initData(list);
						if (contactOrgAdapter!=null) {
							contactOrgAdapter.setList(orgNameList);
							contactOrgAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			return false;
		}
	});

    
	/**
	 * Returns the list size as text, or "0" when the list is null or empty.
	 */
	private String getNumber(List<Contact> _ClassmateContact) {
		if (!StringUtil.isObjEmpty(_ClassmateContact)) {
			return String.valueOf(_ClassmateContact.size());
		} else {
			return "0";
		}
	}

	/**
	 * Always returns false.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
}
