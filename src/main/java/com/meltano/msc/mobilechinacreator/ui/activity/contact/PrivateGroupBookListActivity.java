/*
 * Shows the members of one private address book: it loads them from the server, lets the user
 * narrow them by group, and offers leaving the book, searching it and opening a one-to-one chat.
 * `onCreate` reads `bookId`, `groupId` and `title` from the starting intent. It then sends two
 * server calls: one for all members and one for the book's groups. The group names fill
 * `selectMenus` and `menuGroupIdMap`, which feed the group picker. The picker's reply arrives in
 * `onActivityResult` and either reloads members from the server or filters them locally. Every
 * member reply goes through `handler`, which rebuilds the `Contact` list on the main thread and
 * hands it to `adapter`.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.TeacherAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.extend.skin.SkinLinearLayout_Mask;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrivateGroupBookListActivity extends BaseMSCActivity {
    private ListView listView;
    private TextView profession;
    private TextView title;
    private TextView tv_bookName;
    private LinearLayout layout_left;
    private LinearLayout layout_right;
    private SkinLinearLayout_Mask layout_jigou;
    private TeacherAdapter adapter;
    /**
     * Assigned here only by the local level search (result code 2). Member lists from the server
     * go straight to the adapter without being stored here, while the discussion-group popup and
     * its size checks read this field.
     */
    private List<Contact> dataList;
    protected SideBar indexBar;
    private TextView mDialogText;

    private String titleStr;
    private TextView tv_left_tab;
    private TextView tv_right_tab;
    /**
     * Picker entries: "全部" always comes first, then each group name in the order the server
     * returned them. The list is only ever appended to, so repeated group replies would add the
     * names again.
     */
    private List<String> selectMenus;
    private List<String> bookIdList;
    private List<String> groupIdList;
    private String bookId;
    private String groupId;
    /**
     * Maps a group name to its `groupId`. If two groups share a name, the later record overwrites
     * the earlier one, so picking that name loads the later group.
     */
    private Map<String, String> menuGroupIdMap;
    /**
     * These tags go into `msg.arg1` and tell an all-members reply apart from a single-group reply;
     * an empty or null `groupId` counts as all members.
     */
    private final int QUERY_ALL_GROUP_CONTACT = 101;
    private final int QUERY_SELECTED_GROUP_CONTACT = 102;
    private List<String> gradesName;
    private View discussRtn;
    /**
     * Names picked on the first (group) and second picker levels. An empty string means nothing is
     * picked, and "全部" is turned into empty before it is stored.
     */
    private String firstOrg = "";
    private String SecondtOrg = "";

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                long arg3) {
            // The row is looked up on the adapter by the clicked position. Its `PK_ID` and `ID`
            // open a peer-to-peer chat with that contact.
            Contact user = (Contact) adapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("sessionType", "p2p");
            intent.putExtra("messtype", "2");
            intent.putExtra("record_DB_ID", user.PK_ID);
            intent.putExtra("recordID", user.ID);
            intent.setClass(PrivateGroupBookListActivity.this,
                    MessageDetailViewActivity.class);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_private_group);
        // `initData` sends the server calls before `initView` builds the adapter. This works
        // because `handler` only runs from the main thread's queue, so no member reply reaches the
        // adapter until after `onCreate` returns.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initData() {
        Intent intent = getIntent();
        titleStr = intent.getStringExtra("title");
        bookIdList = new ArrayList<String>();
        groupIdList = new ArrayList<String>();
        selectMenus = new ArrayList<String>();
        selectMenus.add("全部");
        menuGroupIdMap = new HashMap<String, String>();
        bookId = intent.getStringExtra("bookId");
        groupId = intent.getStringExtra("groupId");
        // An empty `groupId` asks for every member of the book, not the `groupId` passed in the
        // intent.
        getContactFromServer(bookId, "");
        getGroupInfo();
    }

    /**
     * 查询通讯录分组信息
     */
    private void getGroupInfo() {
        Map<String, Object> params = new HashMap<String, Object>();
        // `Object2String` turns the book id into the string parameter expected by
        // `queryAdBookGroup`.
        params.put("adbookId", StringUtil.Object2String(bookId));
        ServerEngine.serverCall("queryAdBookGroup", params,
                new ServerCallback() {
                    @Override
                    public boolean serverCallback(
                            String serverName,
                            Map<String, Object> content,
                            boolean success,
                            int errorCode,
                            String desc,
                            Map<String, Object> params) {
                        if (success) {
                            // A reply whose `RECORDS` is missing or not a list is ignored without
                            // a message. Only a failed call shows the error toast.
                            if (content.get("RECORDS") instanceof List<?>) {
                                List<Map<String, Object>> groupInfoArray = (List) content
                                        .get("RECORDS");
                                List<BookListGroupInfoBean> groupInfoList = new ArrayList<BookListGroupInfoBean>();
                                if (groupInfoArray != null
                                        && groupInfoArray.size() > 0) {// 判断当前是否有分组信息
                                    for (Map<String, Object> element : groupInfoArray) {
                                        BookListGroupInfoBean groupInfoBean = new BookListGroupInfoBean();
                                        groupInfoBean
                                                .setcAdbookId(StringUtil
                                                        .Object2String(element
                                                                .get("cAdbookId")));
                                        groupInfoBean
                                                .setCount(StringUtil
                                                        .Object2String(element
                                                                .get("count")));
                                        groupInfoBean
                                                .setCreatrTime(StringUtil
                                                        .Object2String(element
                                                                .get("creatrTime")));
                                        groupInfoBean
                                                .setGroupId(StringUtil
                                                        .Object2String(element
                                                                .get("groupId")));
                                        groupInfoBean
                                                .setName(StringUtil
                                                        .Object2String(element
                                                                .get("name")));
                                        groupInfoBean
                                                .setSn(StringUtil
                                                        .Object2String(element
                                                                .get("sn")));
                                        groupInfoBean
                                                .setStatus(StringUtil
                                                        .Object2String(element
                                                                .get("status")));
                                        groupInfoBean
                                                .setHasGroup(StringUtil
                                                        .Object2String(element
                                                                .get("hasGroup")));
                                        groupInfoList.add(groupInfoBean);
                                        // Each group adds its name to the picker and its
                                        // name-to-id pair to the map, so the "分组" tab can later
                                        // turn a chosen name back into a `groupId`.
                                        selectMenus.add(StringUtil.Object2String(element
                                                .get("name")));
                                        menuGroupIdMap
                                                .put(StringUtil
                                                                .Object2String(element
                                                                        .get("name")),
                                                        StringUtil
                                                                .Object2String(element
                                                                        .get("groupId")));
                                    }
                                }
                            }
                        } else {
                            ToastManager.getInstance(PrivateGroupBookListActivity.this).showToast("获取分组信息失败，请稍后再试……");
                        }
                        return true;
                    }
                }, false);
    }

    private void initView() {
        final View windowTitleView = findViewById(R.id.windowtitle);
        View backView = WindowTitleUtil.getLeftBackLayout(this);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // The title-bar "退出" button asks for confirmation in a dialog, and only `doOK` leaves the
        // book. Cancelling does nothing.
        View rightText = WindowTitleUtil.getRightLayout(this, "退出");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ConfirmDialog(PrivateGroupBookListActivity.this,"提示", "您是否要退出该通讯录",new OnClickOKListener() {
                    @Override
                    public void doOK() {
                        outPrivateAdbook();
                    }
                    @Override
                    public void doCancel() {
                    }
                }).show();
            }
        });
        EditText edit = (EditText) findViewById(R.id.comm_search_edit);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The search screen gets the current `bookId` and `groupId`. Both fields are read
                // at click time, so a group picked earlier is passed on.
                Intent intent = new Intent();
                intent.putExtra("bookId", bookId);
                intent.putExtra("groupId", groupId);
                intent.setClass(PrivateGroupBookListActivity.this,
                        ContactSearchActivity.class);
                startActivity(intent);
            }
        });
        adapter = new TeacherAdapter(getApplicationContext(),
                BitmapUtils.getInstance(getApplicationContext()));
        adapter.setType("1");
        adapter.setDataList(dataList);
        profession = (TextView) findViewById(R.id.click_contact_profession);
        tv_bookName = (TextView) findViewById(R.id.click_contact_class);
        title = (TextView) findViewById(R.id.common_title_view);
        listView = (ListView) findViewById(R.id.student_listView);
        layout_jigou = (SkinLinearLayout_Mask) findViewById(R.id.click_contact_jigou_layout);
        layout_right = (LinearLayout) findViewById(R.id.layout_right);
        layout_left = (LinearLayout) findViewById(R.id.layout_left);
        layout_left.setOnClickListener(onClickListener);
        layout_right.setOnClickListener(onClickListener);
        tv_left_tab = (TextView) findViewById(R.id.tv_left_tab);
        tv_right_tab = (TextView) findViewById(R.id.tv_right_tab);
        TextView tv_title_quit_book_list = (TextView) findViewById(R.id.tv_title_quit_book_list);
        tv_title_quit_book_list.setOnClickListener(onClickListener);
        tv_title_quit_book_list.setVisibility(View.VISIBLE);
        discussRtn = WindowTitleUtil.getRightLayout(this, 0);
        discussRtn.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        title.setText(titleStr);
        // The left tab shows the book title and the right tab shows the picked group, or "分组" when
        // none is picked; `onActivityResult` keeps the right tab in step.
        tv_left_tab.setText(titleStr);
        tv_right_tab.setText("分组");
        initIndexBar();
        discussRtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 of the popup starts a discussion group with the listed members, and
                // position 1 opens contact search with no book or group extras.
                getPopupWindow(new String[]{"快速创建讨论组","搜索用户"}, new int[]{R.drawable.discussion_group,R.drawable.sousuoyonghu}, windowTitleView, new PopupWindowListener() {
                    @Override
                    public void onClick(int position, String text) {
                        switch (position) {
                            case 0:
                                // A discussion group needs between 1 and 200 members. With 201
                                // members, for example, the toast reports 201 and nothing is
                                // started.
                                if(dataList.size()==0){
                                    showToast("当前没有成员，不能创建讨论组！");
                                    return;
                                }
                                if(dataList.size()>200){
                                    showToast("讨论组人数不能超过200，无法创建！当前成员数为"+dataList.size()+"。");
                                    return;
                                }
                                Intent intent = new Intent();
                                // The members are added to the shared `DE` list and the mode is
                                // set before the add-member screen starts, so that screen finds
                                // both when it opens.
                                DE.getAddedMembers().addAll(dataList);
                                DE.setAddMemberType("createChat");
                                intent.setClass(getApplicationContext(),
                                        AddMemberContactActivity.class);
                                startActivity(intent);
                                break;
                            case 1:
                                Intent intent2 = new Intent();
                                intent2.setClass(PrivateGroupBookListActivity.this, ContactSearchActivity.class);
                                startActivity(intent2);
                                break;
                        }

                    }
                });
            }
        });

    }

    /**
     * 退出私有通讯录
     */
    private void outPrivateAdbook(){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cAdbookId", bookId);
        // The progress indicator shown here is closed inside the callback on either outcome, after
        // the work has been moved to the UI thread.
        showProgress();
        ServerEngine.serverCall("outPrivateAdbook",
                params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String serverName, Map<String, Object> contacts, final boolean success, int errorCode, final String desc, Map<String, Object> o) {
                        PrivateGroupBookListActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeProgress();
                                if(success){
                                    ToastManager.getInstance(PrivateGroupBookListActivity.this).showToast("您已退出该通讯录");

                                    finish();
                                }else{
                                    // The server's own error text is shown when it has one; a
                                    // blank description falls back to a fixed failure message.
                                    String message = desc;
                                    if(StringUtil.isBlank(desc)){
                                        message = "退出通讯录失败";
                                    }
                                    ToastManager.getInstance(PrivateGroupBookListActivity.this).showToast(message);
                                }

                            }
                        });
                        return false;
                    }
                }
        );
    }

    /**
     * Picks the greatest string by lexicographic `compareTo`, starting from "0". For example,
     * ["3", "12"] gives "3", because '3' sorts after '1'. A one-element list returns its only
     * entry, and an empty list fails on `get(0)`.
     */
    private String getMax(List<String> list) {
        String maxStr;
        if (list.size() > 1) {
            maxStr = "0";
            for (String str : list) {
                if (str.compareTo(maxStr) > 0) {
                    maxStr = str;
                }
            }
        } else {
            maxStr = list.get(0);
        }
        return maxStr;
    }
    /**
     * Shared by `layout_left`, `layout_right` and the quit text. Each case starts the level picker
     * with request code 1001, whose answer comes back in `onActivityResult`.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            switch (arg0.getId()) {
                case R.id.click_contact_jigou_layout:
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            PrivateBookListLevelSelectActivity.class);
                    // Key "1" opens the picker on group names and passes the current menu list.
                    // The field holds an `ArrayList`, so the `Serializable` cast succeeds.
                    intent.putExtra("key", "1");
                    intent.putExtra("selectMenus",(Serializable)selectMenus);
                    startActivityForResult(intent, 1001);
                    break;
                case R.id.common_title_view:
                    Intent intent1 = new Intent();
                    intent1.setClass(getApplicationContext(),
                            PrivateBookListLevelSelectActivity.class);
                    // Key "0" opens the picker without a menu list.
                    intent1.putExtra("key", "0");
                    startActivityForResult(intent1, 1001);
                    break;
                case R.id.tv_title_quit_book_list:
                     // Unlike the title-bar "退出" button, this path leaves the book at once, with
                     // no confirmation dialog.
                     outPrivateAdbook();
                    break;
                case R.id.layout_right:
                    Intent intent2 = new Intent();
                    intent2.setClass(getApplicationContext(),
                            PrivateBookListLevelSelectActivity.class);
                    intent2.putExtra("key", "1");
                    intent2.putExtra("selectMenus",(Serializable)selectMenus);
                    if(selectMenus.size()>0){
                        startActivityForResult(intent2, 1001);
                    }
                    break;
            }
        }
    };
    /**
     * Ties the side index bar to the list view and the adapter's letter set. The bar shows the
     * touched letter in a floating `TextView`.
     */
    protected void initIndexBar() {
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE); // 获取窗口管理对象

        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(listView,TeacherAdapter.getIncludeAlaphSet());

        mDialogText = (TextView) LayoutInflater.from(this).inflate(
                R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // The letter bubble is added as its own window, not focusable and not touchable, so it
        // never takes input from the list beneath it.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        wm.addView(mDialogText, layoutParams);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }

    @Override
    protected void onDestroy() {
        // The bubble window was added straight to the `WindowManager`, so it has to be removed
        // here or it would outlive the activity.
        if (mDialogText != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mDialogText);
        }
        super.onDestroy();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the picker returns no data or no extras, the whole result is ignored and the
        // current list stays on screen.
        Bundle bundle = data != null ? data.getExtras() : null;
        if(requestCode == 1001 && bundle != null){
            // Result code 1 is a group pick. For example, picking "全部" clears `firstOrg`, resets
            // the tab to "分组" and empties the second level, and the lookup that follows sends a
            // null `groupId`.
            if(resultCode ==1){
                firstOrg = bundle.getString("selectName");
                if("全部".equals(firstOrg)){
                    firstOrg ="";
                }
                tv_right_tab.setText(firstOrg.length()==0?"分组":firstOrg);
                SecondtOrg = "";
                // A group pick updates the groupId field, so the "groupId" extra handed to
                // ContactSearchActivity follows it. When the pick was 全部, firstOrg is "" and
                // the map normally has no such key, so null is sent and the reply counts as the
                // all-members query.
                groupId = menuGroupIdMap.get(firstOrg);
                getContactFromServer(bookId,groupId);
            }
            // Result code 2 is a second-level pick. It filters the locally stored contacts by both
            // level names through `searchLevelLink`, and unlike the other codes it does not call
            // the server.
            if(resultCode == 2){
                SecondtOrg = bundle.getString("selectName");
                if("全部".equals(SecondtOrg)){
                    SecondtOrg = "";
                }
                dataList = ContactDao.searchLevelLink("LevelLink", firstOrg,SecondtOrg);
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }
            // Result code 0 clears both levels and the tab text.
            if(resultCode == 0){
                SecondtOrg ="";
                firstOrg = "";
                tv_right_tab.setText("分组");
                // Clearing both levels reloads all of this book's members from the server.
                getContactFromServer(bookId, "");

            }
        }
    }
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            List<Contact> contactList = new ArrayList<Contact>();
            Map<String, Object> contactInfo = (Map<String, Object>) msg.obj;
            List<Map<String, Object>> contacts = (List<Map<String, Object>>) contactInfo
                    .get("content");
            // Only the fields the member row needs are copied from each server map. `PK_ID` and
            // `REF_ID` are left unset on these contacts.
            for(Map content:contacts){
                Contact contact = new Contact();
                contact.HEAD_IMG = StringUtil.Object2String(content.get("headImg"));
                contact.type = StringUtil.Object2String(content.get("type"));
                contact.ID = StringUtil.Object2String(content.get("userId"));
                contact.NAME = StringUtil.Object2String(content.get("userName"));
                contact.QP = StringUtil.Object2String(content.get("qp"));
                contact.PROF_NAME = StringUtil.Object2String(content.get("profName"));
                contact.CLASS_NAME = StringUtil.Object2String(content.get("className"));
                contact.DEPT = StringUtil.Object2String(content.get("dept"));
                contactList.add(contact);
            }
            // Replaces what the adapter shows, whether the reply covered all members or a single
            // group. The `dataList` field is left as it was.
            adapter.setDataList(contactList);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Asks `getPrivateAdbookUser` for one book's members, optionally limited to one group. The
     * result is forwarded to `handler` instead of touching views from the callback.
     */
    private void getContactFromServer(final String bookId, final String groupId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("queryParam", "");
        params.put("adbookId", bookId);
        // Only page 1 with a page size of 20 is requested, and no further pages are fetched.
        params.put("pageSize", "20");
        params.put("pageNum", "1");
        params.put("groupId",groupId);
        ServerEngine.serverCall("getPrivateAdbookUser", params,
                new ServerCallback() {
                    @Override
                    public boolean serverCallback(
                            String serviceName,
                            Map<String, Object> bundle,
                            boolean b,
                            int i, final String s,
                            Map<String, Object> stringObjectMap) {
                        // A failed call, a null reply or an empty reply sends no message, so the
                        // list keeps its previous contents and no error is shown.
                        if(b && bundle!=null && bundle.size()>0){
                            Message msg = handler.obtainMessage();
                            // The tag comes from the `groupId` this call was made with, which the
                            // callback keeps, not from the field that later picks may change.
                            if(!TextUtils.isEmpty(groupId)){
                                msg.arg1 = QUERY_SELECTED_GROUP_CONTACT;
                            }else{
                                msg.arg1 = QUERY_ALL_GROUP_CONTACT;
                            }
                            msg.obj = bundle;
                            handler.sendMessage(msg);
                        }
                        return true;
                    }
                });
    }
}
