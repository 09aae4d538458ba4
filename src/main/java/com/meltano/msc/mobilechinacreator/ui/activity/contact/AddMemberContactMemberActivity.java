/*
 * Lets the user pick people from one contact category, or from recent contacts, into a selection
 * list held by DE, and then acts on that selection according to the mode DE.getAddMemberType()
 * reports. The horizontal strip at the bottom and the count on the action button both read that
 * same shared list, so every change to it is followed by refreshing both adapters and calling
 * setBottomBtnText. Depending on the mode, the button opens the group-creation or schedule screen,
 * creates a discussion group, adds members to a group, or forwards a message to each chosen
 * person. Server replies come back through the Handler field; a successful create or add triggers
 * an address-book refresh and then a return to MainActivity. A side letter bar with a floating
 * overlay TextView helps jump through the list.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberContactsAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.callBack.SendCallBack;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextViewUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建群成员 添加群成员界面
 * @ClassName: AddMemberContactMemberActivity
 * @Description: <li>包含群创建、群成员增加功能</li>
 */
public class AddMemberContactMemberActivity extends BaseMSCActivity {

    /**
     * Bottom strip showing the currently selected contacts; tapping one removes it from the
     * selection.
     */
    private HorizontalListView lvBottomMembers;
    private ListView lvMembers;
    private EditText etCommSearch;

    /**
     * Message being forwarded; it is only read from the intent in messageTransfer mode and stays
     * null otherwise.
     */
    private com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg;
    private String type ;
    private String text ;
    private Map<String, Object> data;

    private AddMemberBottomAdapter bottomAdapter;
    private AddMemberContactsAdapter contactsAdapter;
    /**
     * Contacts offered for selection, loaded once in initData; it stays null if the database query
     * throws.
     */
    private List<Contact> members;
    private List<Contact> messagelist;
    private TextView tvAddMember;

    /**
     * Guards createGrpAsync and addGrpMemberAsync against repeated taps while a request is
     * pending; it is cleared only on a failure path, because success ends by finishing the
     * activity.
     */
    private boolean locked = false;

    /**
     * Category key from the launching intent; the value "recent" switches to the recent-contacts
     * query.
     */
    private String contactType;
    private String contactTypeName;

    //点击选中用到的变量
    private String dbrecordDBPKID = null;  //此用户的数据库主键
    /**
     * dbrecordDBPKID, dbrecordID and messageSsion_id are overwritten by each getSession call and
     * are only meaningful inside that call.
     */
    private String dbrecordID = null;   //此用户的id
    private String messageSsion_id = null;
    private MessageSession session = null;

    // 创建群成功
    private static final int CREATE_GROUP_OK  = 1011;
    // 创建群失败
    private static final int CREATE_GROUP_ERR = 1012;
    // 添加群成员成功
    private static final int ADD_MEBMER_OK = 1001;
    // 添加群成员失败
    private static final int ADD_MEBMER_OK_ERR = 1002;
    // 通迅录更新失败
    private static final int UPDATA_CONTACTS_ERR = 1010;
    // 创建群成功及更新通迅录
    private static final int OK_AFTER_CREATE_CHAT = 2006;
    // 添加群成员成功及更新通迅录
    private static final int OK_AFTER_ADD_MEMBER = 2007;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmember_contact_member);
        // initData must run before initView, because the contacts adapter and the title are built
        // from the fields it fills.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    /**
     * @Description: <li>获取数据，this.members为 添加联系人类型的所有成员</li>
     * @param
     * @return
     */
    private void initData() {
        // 接收TYPE
        Intent intentGetType = getIntent();
        // Both extras come from the launching intent; contactTypeName becomes the title unless
        // messageTransfer mode replaces it.
        contactType = intentGetType.getStringExtra("contactType");
        contactTypeName = intentGetType.getStringExtra("contactTypeName");

        // 初始化消息传递列表
        messagelist = new ArrayList<Contact>();
        try {
            // Comparing with the literal first also handles a missing extra, which then falls
            // through to the by-type query.
            if("recent".equals(contactType)) {
                members = ContactDao.queryRecentUsers(); // 最近联系人
            } else {
                members = ContactDao.queryContactsByTypeNotself(contactType);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 界面初始化相关代码
    @SuppressLint("SetTextI18n")
    public void initView() {
        TextView commTitleView = ((TextView) findViewById(R.id.common_title_view)); // 初始化标题控件
        commTitleView.setText(contactTypeName);


        View leftBtnLayout = findViewById(R.id.common_top_left_layout);
        leftBtnLayout.setVisibility(View.VISIBLE);

        // The back area only closes this screen and leaves DE's selection list as it is.
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        etCommSearch = (EditText) findViewById(R.id.et_comm_search);
        lvBottomMembers = (HorizontalListView) findViewById(R.id.lv_bottom_members);
        // The bottom adapter is handed DE's list directly, so notifyDataSetChanged shows additions
        // and removals made anywhere in this screen.
        bottomAdapter = new AddMemberBottomAdapter(this,getImageFetcherInstance(this), DE.getAddedMembers());
        lvBottomMembers.setAdapter(bottomAdapter);
        tvAddMember = (TextView) findViewById(R.id.tv_add_member);

        // 接收要转发的数据
        Intent intentGetMessage = getIntent();
        // In forwarding mode the title and button text change, and the message's text, file, file
        // name and length are copied out once so the send step can reuse them.
        if("messageTransfer".equals(DE.getAddMemberType())) {
            TextView title = (TextView) findViewById(R.id.common_title_view);
            title.setText("消息转发");

            msg = (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message)intentGetMessage.getSerializableExtra("message"); // 获取消息对象
            tvAddMember.setText("发送");
            text = msg.text;// 文本内容
            type = "p2p"; // 会话类型: every pick here is a person, whatever chat the message came from
            data = new HashMap<>();
            // Missing values are stored as whatever getValue returns; the send step later adds its
            // own keys to this same map.
            data.put("file",msg.getValue("file")); // 文件路径
            data.put("filename",msg.getValue("filename")); // 文件名称（文件类消息有）
            data.put("length",msg.length); // 语音消息长度

        }

        lvMembers = (ListView) findViewById(R.id.lv_members);
        // Checking or unchecking a row in the main list fires onChanged, which refreshes the
        // bottom strip and the count on the button.
        contactsAdapter = new AddMemberContactsAdapter(this, getImageFetcherInstance(this), members, new AddMemberContactsAdapter.OnMemberChangedListener() {
            @Override
            public void onChanged() {
                bottomAdapter.notifyDataSetChanged();
                setBottomBtnText();
            }
        });
        lvMembers.setAdapter(contactsAdapter);
        setBottomBtnText();
        // The index bar needs lvMembers and contactsAdapter to exist, so it is set up last.
        initIndexBar();

        tvAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the createChat, addMember and messageTransfer branches need a non-empty
                // selection; createGroup and scheduleInvite hand the selection on to the next
                // screen as it is.
                if("createGroup".equals(DE.getAddMemberType())) { //创建群
                    Intent intent = new Intent(AddMemberContactMemberActivity.this, CreateGroupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if("scheduleInvite".equals((DE.getAddMemberType()))) { //日程邀请
                    Intent intent = new Intent(AddMemberContactMemberActivity.this, CreateScheduleActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("ISFROMADDMEMBERS",true);
                    startActivity(intent);
                } else if("createChat".equals(DE.getAddMemberType())) { //创建讨论组
                    if(DE.getAddedMembers().size() == 0) {
                        showToast("请至少选择1个成员！");
                        return;
                    }
                    createGrpAsync();
                } else if("addMember".equals(DE.getAddMemberType())) { //群聊增加成员
                    if(DE.getAddedMembers().size() == 0) {
                        showToast("请至少选择1个成员！");
                        return;
                    }
                    addGrpMemberAsync();
                } else if("messageTransfer".equals(DE.getAddMemberType())) {
                    if(DE.getAddedMembers().size() == 0) {
                        showToast("请至少选择1个成员！");
                    } else {
                        // A non-empty selection of, for example, contacts with IDs a and b yields
                        // "a,b": a comma is appended after each ID and the last one is then
                        // removed.
                        messagelist = getListUserIds();
                        StringBuilder s = new StringBuilder();
                        for (Contact contact : messagelist) {
                            s.append(contact.ID).append(",");
                        }
                        s.deleteCharAt(s.length()-1);
                        String userIds = s.toString();
                        Log.e("userIds",userIds);
                        // Text messages are sent without the copied file data; every other media
                        // type sends the map built in initView.
                        if("text".equals(msg.mediaType.trim())) {
                            sendMesaage2Service("text", text, null, userIds);
                        } else {
                            sendMesaage2Service(msg.mediaType, text, data, userIds);
                        }

                    }
                }
            }
        });

        etCommSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen receives the message being forwarded (null outside forwarding
                // mode) so it can carry on the same flow.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("message", msg);
                intent.putExtras(bundle);
                intent.setClass(AddMemberContactMemberActivity.this, AddMemberSearchActivity.class);
                startActivity(intent);
            }
        });

        // 底部添加的人员列表点击事件：点击后取消此人选中状态
        lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped item is removed from DE's shared list by object equality, then both
                // lists and the counter are refreshed so they agree.
                Object item = parent.getItemAtPosition(position);
                DE.getAddedMembers().remove(item);
                bottomAdapter.notifyDataSetChanged();
                contactsAdapter.notifyDataSetChanged();
                setBottomBtnText();
            }
        });
    }

    //--------侧边字母导航栏 begin
    protected SideBar indexBar;
    private TextView mDialogText;

    /**
     * Shows the letter bar over the contact list, restricted to the initials present in the
     * adapter's data.
     */
    protected void initIndexBar() {
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(lvMembers, contactsAdapter.getIncludeAlaphSet());
        // The overlay is inflated without a parent because it is attached directly to the window,
        // not to this layout.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // A non-focusable, non-touchable window view shows the current letter without taking input
        // from the list; onDestroy removes it.
        mWindowManager.addView(mDialogText, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT));
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }
    //--------侧边字母导航栏 end

    /**
     * @Description: <li>异步创建群</li>
     * @param
     * @return
     */
    private void createGrpAsync() {
        // The lock is set before the request and released only in the handler's failure cases.
        if(locked) return;
        locked = true;
        Map<String, Object> data = new HashMap<String, Object>();
        // The request sends the literal group type "3" together with the member ID string from
        // getUserIds.
        data.put("groupType", "3");
        data.put("userIds", getUserIds());
        showProgress();
         // 创建群-serverCall
        ServerEngine.serverCall("createGrp", data, new ServerCallback() {
             @Override
             public boolean serverCallback(String callName, Map<String, Object> data, boolean success, int errorID, String errorMsg, Map<String, Object> ex) {
                 Message msg = Message.obtain();
                 // The callback posts to the handler so that the reply is handled on the thread
                 // the handler was created on, which is the thread that built this activity.
                 msg.what = success ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
                 msg.obj = data;
                 handler.sendMessage(msg);
                 return true;
             }
        });
    }

    /**
     * @Description: <li>异步添加群成员</li>
     * @param
     * @return
     */
    private void addGrpMemberAsync() {
        if(locked) return;
        locked = true;
        // Same pattern as createGrpAsync, but the target group's ID comes from DE.
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("groupId", DE.getAddMemberGroupId());
        data.put("userIds", getUserIds());
        showProgress();

        // 添加群成员-serverCall
        ServerEngine.serverCall("addGrpMember", data, new ServerCallback() {
            @Override
            public boolean serverCallback(String callName, Map<String, Object> data,
                                          boolean success, int errorID,
                                          String errorMsg, Map<String, Object> ex) {
                Message msg = Message.obtain();
                msg.what = success ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
                msg.obj = data;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    /**
     * 需要添加的群组员ID
     * @return
     */
    private String getUserIds() {
        // Puts the current user's ID first, then each selected contact's ID, all joined by commas;
        // with a user u and picks a and b the result is "u,a,b".
        StringBuffer userIds = new StringBuffer();
        userIds.append(DE.getUserId());
        userIds.append(",");
        for(Contact contact : DE.getAddedMembers()) {
            userIds.append(contact.ID).append(",");
        }
        // Removing the last character is always valid here, because the user's own ID is appended
        // before the loop.
        userIds.deleteCharAt(userIds.length() - 1);
        return userIds.toString();
    }

    // 获取要转发的联系人ID的列表
    private List<Contact> getListUserIds() {
        // Rebuilds the field in place instead of allocating a new list, so the returned list is
        // the same object as messagelist.
        messagelist.clear();
        for(Contact contact : DE.getAddedMembers()) {
            messagelist.add(contact);
        }
        return messagelist;
    }

    /**
     * @Description: <li>更新通迅录</li>
     * @param
     * @return
     */
    private void updataLoackContacts(final int msgCode) {
        Map<String, Object> data = new HashMap<String, Object>();
        // The stored address-book version is kept per user; when none is stored yet, "0" is sent.
        String version = DE.getGlobalVar(DE.getUserRealId()
                + "AddressBookVersion");
        if (version == null) {
            version = "0";
        }
        data.put("AddressBookVersion", version);

        // 更新通迅录-serverCall
        ServerEngine.serverCall("refreshAdBook", data,
                new ServerCallback() {
                    @Override
                    public boolean serverCallback(String callName,
                                                  Map<String, Object> data, boolean success,
                                                  int errorID, String errorMsg, Map<String, Object> ex) {
                        Message msg = Message.obtain();
                        if(success) {
                            try {
                                // The server's "txl" map is written into the local contacts
                                // database; if that write throws, the refresh is reported as
                                // failed rather than as msgCode.
                                DE.getDataEngine().updateLocalDBContacts((Map) data.get("txl"), true, null, null);
                                msg.what = msgCode;
                            } catch (Exception e) {
                                msg.what = UPDATA_CONTACTS_ERR;
                            }
                        } else {
                            msg.what = UPDATA_CONTACTS_ERR;
                        }
                        handler.sendMessage(msg);
                        return true;
                    }
                }, false);

    }

    /**
     * @Description: <li>处理请求消息</li>
     * @param
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each server result arrives here as a what code; the codes only need to be distinct
            // from one another.
            switch (msg.what) {
                // The success toast appears at once, while navigation waits for the address-book
                // refresh to report OK_AFTER_CREATE_CHAT.
                case CREATE_GROUP_OK:
                    updataLoackContacts(OK_AFTER_CREATE_CHAT);
                    showToast("创建讨论组成功！");
                    break;
                case CREATE_GROUP_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("创建讨论组失败。");
                    locked = false;
                    break;
                case ADD_MEBMER_OK:
                    updataLoackContacts(OK_AFTER_ADD_MEMBER);
                    showToast("添加群成员成功！");
                    break;
                case ADD_MEBMER_OK_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("添加群成员失败。");
                    locked = false;
                    break;
                // When the refresh fails, the lock is released and the user stays on this screen,
                // even though the group call itself succeeded.
                case UPDATA_CONTACTS_ERR:
                    showToast("通讯录更新失败！");
                    locked = false;
                    break;
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the top
                // instead of stacking a new one; this screen then finishes.
                case OK_AFTER_CREATE_CHAT:
                    Intent intent = new Intent(AddMemberContactMemberActivity.this,MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    AddMemberContactMemberActivity.this.finish();
                    break;
                case OK_AFTER_ADD_MEMBER:
                    Intent intentAdd = new Intent(AddMemberContactMemberActivity.this,MainActivity.class);
                    intentAdd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentAdd.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intentAdd);
                    AddMemberContactMemberActivity.this.finish();
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    /**
     * Other screens can close this one by sending this action, for example after a forwarded
     * message has been handled.
     */
    private String broadcastAction = "FINISH_ACTIVITY";
    @Override
    protected void onResume() {
        super.onResume();
        // The selection may have changed on a screen that was opened from here, so the strip and
        // the counter are refreshed each time the screen becomes visible again.
        bottomAdapter.notifyDataSetChanged();
        setBottomBtnText();
        IntentFilter filter = new IntentFilter();
        filter.addAction(broadcastAction);
        this.registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Removing the overlay that initIndexBar added directly to the window keeps it from
        // outliving the activity.
        if (mDialogText != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDialogText);
        }
        // The receiver may already have unregistered itself in onReceive, in which case
        // unregistering again throws IllegalArgumentException.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // 已在onReceive中注销
        }
        super.onDestroy();
    }

    /**
     * 按钮上数字显示
     *
     */
    public void setBottomBtnText() {
        // With 12 people selected, the text is "开始(12)"; the bounds 3 and 5 bracket the digits,
        // which are coloured yellow.
        String text = "开始" + "(" + DE.getAddedMembers().size() + ")";
        int start = 3;
        int end = text.lastIndexOf(")");
        TextViewUtil.setColorfulText(tvAddMember,text,Color.YELLOW, start, end);
    }
    // ##########################################################


    /**
     * 发送消息（直接向服务器发送）
     * @param mediaType
     * @param text
     * @param data
     */
    private void sendMesaage2Service(String mediaType, String text, Map<String, Object> data, String receiverList) {
        // The first ID becomes receverId for the message id and the group id; the loop calls
        // getSession for every ID, so session ends up as the session of the last one.
        String receverId = receiverList.split(",")[0];
        String[] splids = receiverList.split(",");
        for (String s:splids){
            session = getSession(s);
        }

        Date now = new Date();
        // Text messages arrive with null data, so a fresh map is made before the common keys are
        // added.
        if(data == null) {
            data = new HashMap<>();
        }
        // The content is marked as waiting; it is passed to SendCallBack along with the request.
        data.put("isSucceed", "wait");

        HashMap<String, Object> request = new HashMap<>();
        request.put("content", data);
        // The id joins the sender, the first receiver and the session type, and then appends the
        // text of a random double with no separator, so it is unlikely to repeat across sends.
        String id = DE.getUserId() + "_" + receverId + "_" + session.sessionType
                + Math.random() * Integer.MAX_VALUE;
        request.put("id", id);
        Log.e("id-before",id);
        data.put("senderId", DE.getUserId());
        data.put("waitSendId", id);
        // The whole comma-separated list is sent as receiverId, so a single server call covers
        // every selected contact.
        data.put("receiverId", receiverList);
        data.put("messageType", session.sessionType);
        data.put("mediaType", mediaType);
        data.put("text", text);
        data.put("url", text);

        // groupId is only set for group sessions; in forwarding mode getSession builds every
        // session id with type "p2p".
        if (session.sessionType.equals("p2g")) {
            data.put("groupId", receverId);
        }
        data.put("update_time", now);
        callSendMesage(request);
    }

    /**
     * 向服务器发送消息
     *
     * @param request
     */
    private void callSendMesage(HashMap<String, Object> request) {
        // Without a current user ID nothing is sent and no callback runs.
        String real_id = DE.getUserId();
        if (real_id == null) {
            return;
        }
        try {
            // SendCallBack receives both the request and this activity, so it can handle the
            // server's reply in this screen's context.
            SendCallBack call = new SendCallBack(request,
                    AddMemberContactMemberActivity.this);

            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) request
                    .get("content");
            ServerEngine.serverCall("sendMessage", data, call);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 添加到会话中
     * */
    public MessageSession getSession(String userid) {
        // The same user ID is used both as the database key and as the contact ID, and the session
        // id is the session type plus that ID, for example "p2p_42".
        dbrecordDBPKID = userid;
        dbrecordID = userid;
        messageSsion_id = this.type + "_" + dbrecordID;

        MessageSession ms = null; // 会话信息
        try {
            ms = MessageSessionDao.queryMsgSessionById(messageSsion_id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A session row is only created when none exists and the ID is not blank; the contact's
        // name, avatar and, for IDs containing "usergrp", the activation flag fill it in.
        if (ms == null && !StringUtil.isBlank(dbrecordDBPKID)
                && !StringUtil.isBlank(dbrecordID)) { // 对话不存在，插入会话表
            Contact contact = ContactDao.getContactByPKId(dbrecordDBPKID); // 取 NAME 和 HEAD_IMG
            String icon = StringUtil.Object2String(contact.HEAD_IMG);
            String name = StringUtil.Object2String(contact.NAME);
            String status = "1";
            // The status is "0" only for an entry whose ID contains "usergrp" and whose
            // IS_ACTIVATED is "0"; in every other case it stays "1".
            if (contact.ID.contains("usergrp")) {
                if ("0".equals(contact.IS_ACTIVATED)) {
                    status = "0";
                }
            }
            try {
                ms = MessageSessionDao.insertMessageSeesion2DB(
                        messageSsion_id, this.type, dbrecordID, name, "", icon,
                        status, new Date(), null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // Opening or creating a session resets its unread count, marks it as the application's
        // current session and clears all notifications.
        if (ms != null) { // 清零未读数
            ms.badgeNumber = 0;
            MSCApplication.getInstance().currentSessionId = ms.sess_id; // 取当前会话id

            NotificationUtils.cancelAllNotification(this);

            try {
                MessageSessionDao.updateMessageSession(ms);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                // Reloads the row after the update so the returned object matches what is stored.
                ms.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return ms;
    }

    /**
     * 接收发送转发消息时候结束当前界面的广播
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver unregisters itself before finishing, which is why onDestroy tolerates a
            // second unregister failing.
            unregisterReceiver(this);
            ((Activity) context).finish();
        }

    };

}
