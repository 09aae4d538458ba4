/*
 * Builds a contact picker, acts on the chosen contacts, and behaves according to the mode string
 * returned by DE.getAddMemberType(). The picker lists the local contacts as an expandable list,
 * with a recent-contacts section followed by one section for each known relation type. The chosen
 * contacts live in the list returned by DE.getAddedMembers(). The bottom strip, the counter label
 * and the member-change listener all read and refresh from that list. The createGroup and
 * scheduleInvite modes go back to the screen that asked for members. The createChat and addMember
 * modes call the server, refresh the local address book, and then return to MainActivity. The
 * messageTransfer mode forwards a stored message to every chosen person. Server callbacks only
 * post codes to the handler, and the handler does the toasts, the navigation and the unlocking.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Dict;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberContactExpandableAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.callBack.SendCallBack;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several follow-up screens are started from here: the group list, the per-type member list and
 * the search screen. A FINISH_ACTIVITY broadcast can close this screen from elsewhere.
 */
public class AddMemberContactActivity extends BaseMSCActivity {
    /**
     * Codes posted to the handler. The *_OK and CREATE_GROUP_* codes come from the first server
     * call. The OK_AFTER_* codes come from the address-book refresh that follows a success.
     */
    private static final int ADD_MEBMER_OK = 1001;
    private static final int ADD_MEBMER_OK_ERR = 1002;
    private static final int UPDATA_CONTACTS_ERR = 1010;
    private static final int CREATE_GROUP_OK = 1011;
    private static final int CREATE_GROUP_ERR = 1012;
    private static final int OK_AFTER_CREATE_CHAT = 2006;
    private static final int OK_AFTER_ADD_MEMBER = 2007;

    private ExpandableListView orgListView;
    private EditText etCommSearch;
    private TextView tvAddMember;
    private HorizontalListView lvBottomMembers;
    private AddMemberContactExpandableAdapter contactExpandableAdapter;
    private List<Contact> orgNameList;
    private AddMemberBottomAdapter bottomAdapter;
    private List<Contact> contactTypes;

    /**
     * Maps the REF_ID of a contact-type row to its display label and icon. Types with no entry
     * here never appear in the list. The order of the sections follows the query result, not the
     * order of this array.
     */
    private Dict[] contactTypeDicts = {
            new Dict("Friend", "我的好友", R.drawable.myfriend),
            new Dict("Classmate", "我的同学", R.drawable.myclassmate),
            new Dict("Workmate", "我的同事", R.drawable.myworkmate),
            new Dict("Roommate", "我的舍友", R.drawable.myroommate),
            new Dict("Instructor", "我的辅导员", R.drawable.myinstructor),
            new Dict("Teacher", "我的老师", R.drawable.myteacher),
            new Dict("ClassStudent", "我授课的学生", R.drawable.mystudent),
            new Dict("InstruStudent", "我辅导的学生", R.drawable.mystudent)
    };

    /**
     * Set before a create or add request. It is cleared only on the error paths, because a success
     * ends by finishing the screen. Repeated taps in the meantime are ignored.
     */
    private boolean locked = false;
    private List<String> keyWords = null;
    private Map<String,Object> data;//通过消息页点击进去，确定转发的数据
    private String text;
    /**
     * Becomes the prefix of the local session key in getSession. It is only assigned in
     * messageTransfer mode, which is also the only path that calls getSession.
     */
    private String type;
    private MessageSession session = null;
    private com.meltano.msc.mobilechinacreator.uitls.ormLite.Message msg;
    private List<Contact> messagelist;

    /**
     * Both this field and dbrecordID are set to the same receiver ID on every getSession call.
     */
    private String dbrecordDBPKID = null;// 会话的外键
    /** 外键ID */
    private String dbrecordID = null;
    /** 对应的会话主键 */
    private String messageSsion_id = null;
    /**
     * Registered in onResume. The receiver finishes this screen when a broadcast with this action
     * arrives.
     */
    private String broadcastAction = "FINISH_ACTIVITY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addmember_contact);
        // initData must run first, because the adapter created in initView takes orgNameList as
        // its data.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    /**
     * Fills orgNameList with the recent-contacts section first, then one section per contact type
     * that has a Dict entry. An SQLException in the second block stops the filling, and the list
     * keeps whatever was added before the failure.
     */
    private void initData() {
        try {
            contactTypes = ContactDao.queryContactTypes();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        orgNameList = new ArrayList<>();
        messagelist=new ArrayList<>();
        Contact clkContact = new Contact();
        try {
            List<Contact> recentUsers = ContactDao.queryRecentUsers();
            // The section count is stored as text. For example, 5 recent users gives "5".
            clkContact.number = String.valueOf(recentUsers.size());
            clkContact.NAME = "最近联系人";
            clkContact.childContacts.addAll(recentUsers);
            clkContact.imageRId = R.drawable.clk;
            orgNameList.add(clkContact);

            //添加
            for (Contact contactType : contactTypes) {
                for (Dict dict : contactTypeDicts) {
                    // Each type row is compared with every Dict. On a match, its label and icon
                    // are replaced and its children are loaded for that type name.
                    if (contactType.REF_ID.equals(dict.getDictName())) {
                        contactType.imageRId = dict.getHeadImgRes();
                        contactType.NAME = dict.getDictValue();
                        contactType.childContacts = ContactDao.queryContactsByType(dict.getDictName());
                        orgNameList.add(contactType);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void initView() {

        TextView ivIcon = findViewById(R.id.common_title_view);
        ivIcon.setText("添加群成员");
        tvAddMember = findViewById(R.id.tv_add_member);


        Intent intent = getIntent();
        // In forward mode, the serialized message extra supplies the text. Its file name, file and
        // length are copied into data, and data becomes the send payload for non-text media.
        if ("messageTransfer".equals(DE.getAddMemberType())){
        ivIcon.setText("消息转发");
        msg = (com.meltano.msc.mobilechinacreator.uitls.ormLite.Message) intent.getSerializableExtra("message");
        tvAddMember.setText("发送");
        text=msg.text;
        type="p2p"; // every row here is a person, whatever chat the message came from
        data=new HashMap<String, Object>();
        data.put("file",msg.getValue("file"));
        data.put("filename",msg.getValue("filename"));
        data.put("length",msg.length);
        }


        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In createGroup and scheduleInvite modes the selection survives leaving this
                // screen. In every other mode it is emptied. onBackPressed applies the same rule.
                if (!"createGroup".equals(DE.getAddMemberType()) && !"scheduleInvite".equals(DE.getAddMemberType())) DE.getAddedMembers().clear();
                finish();
            }
        });
        etCommSearch = findViewById(R.id.et_comm_search);
        lvBottomMembers = findViewById(R.id.lv_bottom_members);

        //init bottom
        bottomAdapter = new AddMemberBottomAdapter(this, getImageFetcherInstance(this), DE.getAddedMembers());
        lvBottomMembers.setAdapter(bottomAdapter);
        lvBottomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object contact = adapterView.getItemAtPosition(i);
                // Tapping a chip removes that exact object from the selection.
                DE.getAddedMembers().remove(contact);
                bottomAdapter.notifyDataSetChanged();
                setBottomBtnText();
            }
        });



        //init center
        orgListView = findViewById(R.id.org_list);
        View addMember = getLayoutInflater().inflate(R.layout.layout_add_member_contact_header, null);
        // The header is added as non-selectable, so its own click listeners handle the group and
        // chat rows.
        orgListView.addHeaderView(addMember, null, false);
        View split= addMember.findViewById(R.id.tv_split);
        split.setVisibility(View.VISIBLE);

        try {
            // The labels show the local count, for example "我的群组(3)". If the query fails, the
            // layout's default text stays.
            String temp="我的群组"+"("+ContactDao.queryGroupCounts("Group")+")";
            TextView group= addMember.findViewById(R.id.tv_group);
            group.setText(temp);
            temp="我的讨论组"+"("+ContactDao.queryGroupCounts("Chat")+")";
            TextView chat= addMember.findViewById(R.id.tv_chat);
            chat.setText(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The current message (null outside forward mode) is passed on, so a forward can be
        // finished from the group list.
        addMember.findViewById(R.id.layout_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("groupType", "Group");
                Bundle bd = new Bundle();
                bd.putSerializable("message", msg);
                intent.putExtras(bd);
                intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                startActivity(intent);
            }
        });

        addMember.findViewById(R.id.layout_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("groupType", "Chat");
                Bundle bd = new Bundle();
                bd.putSerializable("message", msg);
                intent.putExtras(bd);
                intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                startActivity(intent);
            }
        });
        contactExpandableAdapter = new AddMemberContactExpandableAdapter(this, orgNameList, getImageFetcherInstance(this), orgListView, new AddMemberContactExpandableAdapter.OnMemberChangedListener() {
            @Override
            public void onChanged() {
                bottomAdapter.notifyDataSetChanged();
                setBottomBtnText();
            }
        });
        orgListView.setAdapter(contactExpandableAdapter);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is cast to Dict and dispatched by dictName. Split rows do nothing.
                // "groups" and "chats" open the group list without the message. Any other value
                // opens the member list for that type.
                Dict contactType = (Dict) adapterView.getItemAtPosition(i);

                if(contactType.isSplit()){
                    return;
                }
                if("groups".equals(contactType.getDictName())) {
                    Intent intent = new Intent();
                    intent.putExtra("groupType", "Group");
                    intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                    startActivity(intent);
                }else
                if("chats".equals(contactType.getDictName())) {
                    Intent intent = new Intent();
                    intent.putExtra("groupType", "Chat");
                    intent.setClass(getApplicationContext(), AddMemberGroupsActivity.class);
                    startActivity(intent);
                }
                else{

                    Intent intent = new Intent();
                    intent.putExtra("contactType", contactType.getDictName());
                    intent.putExtra("contactTypeName", contactType.getDictValue());
                    intent.setClass(getApplicationContext(), AddMemberContactMemberActivity.class);
                    startActivity(intent);
                }
            }
        });

        tvAddMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action of the bottom button depends on the mode. Modes that are not listed
                // do nothing.
                if ("createGroup".equals(DE.getAddMemberType())) {
                    Intent intent = new Intent(AddMemberContactActivity.this, CreateGroupActivity.class);
                    // With CLEAR_TOP plus SINGLE_TOP, an existing CreateGroupActivity in the task
                    // is brought back and the screens above it, this one included, are closed. No
                    // new copy is stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } else if ("scheduleInvite".equals(DE.getAddMemberType())) {
                    Intent intent = new Intent(AddMemberContactActivity.this, CreateScheduleActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Tells the schedule screen that it was reopened from the member picker.
                    intent.putExtra("ISFROMADDMEMBERS",true);
                    startActivity(intent);
                } else if ("createChat".equals(DE.getAddMemberType())) {
                    if(DE.getAddedMembers().size()==0) {
                        showToast("请至少选择1个成员！");
                        return;
                    }
                    createGrpAsync();
                } else if ("addMember".equals(DE.getAddMemberType())) {
                    if(DE.getAddedMembers().size()==0) {
                        showToast("请至少选择1个成员！");
                        return;
                    }
                    for(Contact contact :DE.getAddedMembers()){
                        // A single selected ID starting with "CY" blocks the whole add. Only the
                        // first such contact is named in the toast, and nothing is sent.
                        if(contact.ID.startsWith("CY")){
                            ToastManager.getInstance(AddMemberContactActivity.this).showToast(contact.NAME+"非示例应用用户无法添加");
                            return;
                        }
                    }
                    addGrpMemberAsync();
                } else if ("messageTransfer".equals(DE.getAddMemberType())) {
                    if(DE.getAddedMembers().size()==0) {
                        showToast("请至少选择1个成员！");
                        return;
                    }
                    // Refills the messagelist field with the selected members and returns that same
                    // list.
                    messagelist=getListUserIds();
                    // Joins the IDs with commas. For example, A and B become "A,B" once the
                    // trailing comma is deleted. The size check above guarantees there is a comma
                    // to delete.
                    StringBuilder sb=new StringBuilder();
                    for (Contact s:messagelist){
                        sb.append(s.ID);
                        sb.append(",");
                    }
                    sb.deleteCharAt(sb.length()-1);
                    String receiverId=sb.toString();
                    // The forward is refused whenever the current user's ID is one of the
                    // selected receiver IDs.
                    if (Arrays.asList(receiverId.split(",")).contains(DE.getUserId())){
                        showToast("无法自己给自己转发");
                    }else {
                       // Text messages are sent without a payload map. Every other media type
                       // carries the file fields collected in initView.
                       if ("text".equals(msg.mediaType.trim())){
                           sendMesaage2Service("text", text, null, receiverId);
                       }else {
                           sendMesaage2Service(msg.mediaType, text, data, receiverId);
                       }
                    }
                }
            }
        });

        etCommSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putSerializable("message", msg);
                intent.putExtras(bd);
                intent.setClass(AddMemberContactActivity.this, AddMemberSearchActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Creates a discussion group, sent as groupType "3", whose user list includes the current
     * user. The result is handled through CREATE_GROUP_OK or CREATE_GROUP_ERR.
     */
    private void createGrpAsync() {
        //非法连点锁屏
        if (locked)
            return;
        locked = true;

        Map<String, Object> params = new HashMap<>();
        params.put("groupType", "3");
        params.put("userIds", getUserIds());

        showProgress();
        ServerEngine.serverCall("createGrp", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String serviceId, Map<String, Object> data, boolean isSuc, int err, String msg, Map<String, Object> params) {
                Message message = Message.obtain();
                message.what = isSuc ? CREATE_GROUP_OK : CREATE_GROUP_ERR;
                message.obj = data;
                handler.sendMessage(message);
                return true;
            }
        });

    }

    /**
     * Adds the selection to the group given by DE.getAddMemberGroupId(). The current user's ID is
     * sent along, as in createGrpAsync.
     */
    private void addGrpMemberAsync() {
        //非法连点锁屏
        if (locked)
            return;
        locked = true;

        Map<String, Object> params = new HashMap<>();
        params.put("groupId", DE.getAddMemberGroupId());
        params.put("userIds", getUserIds());

        showProgress();
        ServerEngine.serverCall("addGrpMember", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String serviceId, Map<String, Object> data, boolean isSuc, int err, String msg, Map<String, Object> params) {
                Message message = Message.obtain();
                message.what = isSuc ? ADD_MEBMER_OK : ADD_MEBMER_OK_ERR;
                message.obj = data;
                handler.sendMessage(message);
                return true;
            }
        });
    }

    /**
     * Puts the current user's ID first, then each selected ID. For example, U with A and B
     * selected gives "U,A,B". With nothing selected the result is just "U". The leading append
     * guarantees a comma for deleteCharAt.
     */
    private String getUserIds() {
        StringBuffer sb = new StringBuffer();
       sb.append(DE.getUserId()).append(",");
        for(Contact contact:DE.getAddedMembers()) {
            sb.append(contact.ID).append(",");
        }
        sb.deleteCharAt(sb.length()-1);
        String result = sb.toString();
        return result;
    }
    /**
     * Copies the selection in its current order.
     */
    private List<Contact> getListUserIds() {
        messagelist.clear();
        for(Contact contact:DE.getAddedMembers()) {
            messagelist.add(contact);
        }
        return messagelist;
    }


    /**
     * Sends the address-book version stored for this user, or "0" if there is none. On success the
     * "txl" map is written to the local DB and okMsg is posted. A server failure or an exception
     * while writing posts UPDATA_CONTACTS_ERR instead.
     */
    private void updataLoackContacts( final int okMsg){
        Map<String, Object> params = new HashMap<>();
        String addressBookVersion = DE.getGlobalVar(DE.getUserRealId() + "AddressBookVersion");
        params.put("AddressBookVersion", addressBookVersion == null ? "0" : addressBookVersion);
        ServerEngine.serverCall("refreshAdBook", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String serviceId, Map<String, Object> data, boolean isSuc, int err, String msg, Map<String, Object> params) {
                Message message = Message.obtain();
                if (isSuc) {
                    try {
                        DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) data.get("txl"), true,null,null);
                        message.what = okMsg;
                    } catch (Exception e) {
                        message.what = UPDATA_CONTACTS_ERR;
                    }
                } else {
                    message.what = UPDATA_CONTACTS_ERR;
                }
                handler.sendMessage(message);
                return true;
            }
        },false);
    }

    /**
     * A success code starts the address-book refresh and shows its toast straight away, before
     * that refresh ends. The OK_AFTER_* codes return to MainActivity and finish this screen. Every
     * error code clears locked so the user can retry.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case CREATE_GROUP_OK: {
                    updataLoackContacts(OK_AFTER_CREATE_CHAT);

                    showToast("创建讨论组成功！");
                    break;
                }
                case CREATE_GROUP_ERR: {
                    ToastManager.getInstance(getApplicationContext()).showToast("创建讨论组失败。");
                    locked = false;
                    break;
                }
                case ADD_MEBMER_OK: {
                    updataLoackContacts(OK_AFTER_ADD_MEMBER);

                    showToast("添加群成员成功！");
                    break;
                }
                case ADD_MEBMER_OK_ERR: {
                    ToastManager.getInstance(getApplicationContext()).showToast("添加群成员失败。");
                    locked = false;
                    break;
                }
                case OK_AFTER_CREATE_CHAT:{
                    Intent intent = new Intent(AddMemberContactActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    break;
                }
                case OK_AFTER_ADD_MEMBER:{
                    Intent intent = new Intent(AddMemberContactActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    break;
                }
                case UPDATA_CONTACTS_ERR:{
                    showToast("通讯录更新失败！");
                    locked = false;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    });
    @Override
    public void onBackPressed() {
        // finish() runs before super.onBackPressed(), so the screen closes even if the base class
        // handles back differently.
        if (!"createGroup".equals(DE.getAddMemberType()) && !"scheduleInvite".equals(DE.getAddMemberType())) DE.getAddedMembers().clear();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the strip and the counter each time the screen comes to the front. Changes made
        // to the selection while it was hidden then show up.
        bottomAdapter.notifyDataSetChanged();
        setBottomBtnText();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(broadcastAction);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // already unregistered by the receiver itself
        }
        super.onDestroy();
    }

    /**
     * Unregisters itself before finishing the screen. That is why onDestroy tolerates the
     * IllegalArgumentException.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //需要终止的activity
            unregisterReceiver(this);
            Activity activity = (Activity) context;
            activity.finish();
        }
    };
    /**
     * For example, 2 members gives "开始(2)". The coloured range passed in is from index 3, the
     * first digit, to index 4, where ")" sits.
     */
    public void setBottomBtnText() {
        String text = "开始"+"(" + DE.getAddedMembers().size() + ")";
        TextViewUtil.setColorfulText(tvAddMember,text, Color.YELLOW,3,text.lastIndexOf(")"));
    }
    /**
     * Splits the comma-joined receivers and keeps the first one as recevId. getSession runs for
     * each receiver, so every receiver gets a local session, and session ends up holding the last
     * one. A single sendMessage call then carries all the receiver IDs.
     */
    private void sendMesaage2Service(String type, String text, Map<String,Object> dat, String receiverIds) {
        // 接收者ID以逗号分隔
        String[] receiverId = receiverIds.split(",");
        String recevId = receiverId[0];
        for (String element : receiverId) {
            session = getSession(element);
        }
        Date curtime = new Date();
//        消息体  message 数据库用
        Map<String, Object> content = new HashMap<>();
        if (dat!=null){
            // When a payload exists it is used as the content map itself, so the status and
            // routing fields below are written into that same map.
            content=dat;
        }
        content.put("isSucceed", "wait");
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("content", content);
        // The ID is the sender, then the first receiver, then the session type, followed by a
        // random double. The double is at most Integer.MAX_VALUE and is printed in Double's
        // notation, for example "U_A_p2p1.234E9".
        String id = DE.getUserId() + "_" + recevId + "_" + session.sessionType + Math.random() * Integer.MAX_VALUE;
        msg.put("id", id);
        Log.e("id-before",id);
        content.put("senderId", DE.getUserId());
        content.put("waitSendId", id);
        content.put("receiverId", receiverIds);
        content.put("messageType", session.sessionType);
        content.put("mediaType", type);
        content.put("text", text);
        content.put("url", text);
        // For group sessions, the first receiver is also sent as groupId.
        if (session.sessionType.equals("p2g")) {
            content.put("groupId", recevId);
        }
        content.put("update_time", curtime);
        // 发送消息
        callSendMesage(msg);
    }
    /**
     * Does nothing without a logged-in user ID. SendCallBack gets the whole map, including the id,
     * while the server gets only the content map.
     */
    private void callSendMesage(HashMap<String, Object> msg) {
        if ((DE.getUserId() == null)) {
            return;
        }
        try {
            SendCallBack sendCallBack = new SendCallBack(msg, AddMemberContactActivity.this);
            ServerEngine.serverCall("sendMessage", (Map<String, Object>) msg.get("content"), sendCallBack);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up the session keyed as type + "_" + ID, for example "p2p_A". If it is missing and the
     * ID is not blank, a session is built from the local contact. The session is then made
     * current: its badge is zeroed, it becomes the application's current session, all
     * notifications are cancelled, and it is saved and refreshed.
     */
    public MessageSession getSession(String p2sId) {
        this.dbrecordDBPKID =p2sId;
        this.dbrecordID = p2sId;
        MessageSession session = null;
        messageSsion_id = type + "_" + dbrecordID;
        try {
            session = MessageSessionDao.queryMsgSessionById(messageSsion_id);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        if ((session == null) && !StringUtil.isBlank(this.dbrecordDBPKID)
                && !StringUtil.isBlank(this.dbrecordID)) {

            // 不存在会话 ，创建本地会话
            Contact contact = ContactDao
                    .getContactByPKId(this.dbrecordDBPKID);
            String icon = StringUtil.Object2String(contact.HEAD_IMG);
            String title = StringUtil.Object2String(contact.NAME);
            // 不活动的chat
            String isActiv="1";
            // A new session is stored as inactive ("0") only for contact IDs containing "usergrp"
            // whose IS_ACTIVATED is "0". Every other new session is active ("1").
            if(contact.ID.contains("usergrp")&&"0".equals(contact.IS_ACTIVATED)){
                isActiv="0";
            }
            try {
                session = MessageSessionDao
                        .insertMessageSeesion2DB(messageSsion_id, type,
                                dbrecordID, title, "", icon,isActiv, new Date(),
                                null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // A null session, from a failed query and insert or from a blank ID, skips these updates
        // and is returned as null.
        if (session != null) {
            session.badgeNumber = 0;
            MSCApplication.getInstance().currentSessionId = session.sess_id;
            // 取消所有的消息
            NotificationUtils.cancelAllNotification(this);

            try {
                MessageSessionDao.updateMessageSession(session);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                session.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return session;
    }
}
