/*
 * Shows and edits one group's profile: it loads the group row and its members from the local
 * ORMLite tables, fills the header, member grid and switches, then asks the server for the group
 * details and a join QR code. Every server call goes through ServerEngine.serverCall and hands its
 * result to handler as a Message, and handler's switch does the view updates, toasts and follow-up
 * calls. Leaving or dissolving a group chains three steps: the server action, removal of the local
 * chat session and a refresh of the local address book, after which MainActivity is brought up and
 * this screen finishes. Screens opened for a result all use request code 0, so onActivityResult
 * tells them apart by result code. The fields currGroup, group and tagOptions are shared by most
 * methods, and group is only set once the group query succeeds.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Group;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.FeedBackActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AddMemberBottomAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.extend.skin.SkinLinearLayout_Transparent;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.GsonUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述：群组资料
 *
 */
public class GroupInfoActivity extends BaseMSCActivity {

    /**
     * Id read from the launching intent's "groupId" extra; it keys the local lookup, the ISSOUND
     * global value and DE's add-member state.
     */
    private String groupId;
    /**
     * Local Contact row for the group, loaded in initData and reloaded in onStart; its ID, NAME,
     * ORG_TYPE, REF_ID and HEAD_IMG drive most of the screen and every server request.
     */
    private Contact currGroup;
    /**
     * ORG_TYPE of the group row; only the exact value "Group" gets the single-image header and the
     * tag row, anything else is shown in discussion-group style.
     */
    private String groupType;
    /**
     * Server-side group details, null until the queryGroupInfo call succeeds; refreshTags and
     * amICreator read it, so they must not run before that.
     */
    private Group group;
    /**
     * Parent group picked on MountGroupActivity; sent back to that screen as "toMountGroup" the
     * next time it is opened.
     */
    private Group toMountGroup;

    /**
     * QR code dialog; built in initView before the QR request is sent, because the GET_EWCOID_OK
     * branch looks up its image view.
     */
    private Dialog dialog = null;
    private View layout_menu;

    private LinearLayout layoutQrcode;
    private View layoutGroupName;
    private TextView setNormalGroup;
    private LinearLayout layoutMount;

    private ImageView ivGroupHeadImg;//群组头像
    private IconsView iconsView;//群组讨论组头像
    private CheckBox checkboxSmsAvoid;//消息免打扰
    private View layoutOfficial;//行政群布局
    private View layoutMembers;//群成员布局
    private TextView tvGroupName;//群名称
    private TextView tvMemberTitle;//群成员标题
    private GridView gvMembers;//群成员
    private TextView btnDrop;//解散群组
    private TextView btnExit;//退出群组
    private LinearLayout layoutGroupTags;

    /**
     * Members of the group from the local table; only the first five are shown in the grid, but
     * the title counts all of them.
     */
    private List<Contact> groupMembers;
    private AddMemberBottomAdapter bottomAdapter;
    private SkinLinearLayout_Transparent layoutFeedback;
    private TextView tvMount;
    private CheckBox checkboxGroupType;

    /**
     * Tag choices built from dictionary entries of type "8"; each Option carries a name used in
     * the group's comma-separated tag string and a value used as the label, and its selected flag
     * is the state getTags reads.
     */
    private ArrayList<Option> tagOptions = new ArrayList<Option>();

    /**
     * Message codes that the server callbacks post to handler; the static codes further down share
     * the same handler switch, so all of them must stay distinct.
     */
    private final int UPDATE_OK = 1000;
    private final int UPDATE_ERR = 1001;
    private final int QUERY_GROUP_INFO_OK = 1101;
    private final int QUERY_GROUP_INFO_ERR = 1102;
    private final int NOTIFY_OK = 1201;        //修改讨论组消息免打扰状态成功
    private final int NOTIFY_ERR = 1202;        //修改讨论组消息免打扰状态失败

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        // initData runs before initView because initView reads currGroup, groupType and
        // groupMembers, which are loaded there.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    /**
     * Reads the intent and local tables only; a SQLException is printed and leaves the fields
     * after the failing step unset.
     */
    private void initData() {
        groupId = this.getIntent().getStringExtra("groupId");
        // Records in DE's shared state that an add-member flow targets this group, before the
        // grid's add entry can open AddMemberContactActivity.
        DE.setAddMemberType("addMember");
        DE.setAddMemberGroupId(groupId);
        try {
            currGroup = ContactDao.getContactById(groupId);
            groupType = currGroup.ORG_TYPE;
            groupMembers = ContactDao.queryContactsByType(currGroup.ID);
            // Dictionary entries of type "8" become the tag options in query order; that order
            // decides which two tags refreshTags draws first.
            List<DictDataAccount> result_ = DictDataAccountDao.queryDictDataAccount("8");
            for (DictDataAccount dict : result_) {
                tagOptions.add(new Option(dict.getDictdataName(), dict.getDictdataValue()));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloaded on every start so later reads of currGroup, such as the ids and names sent to
        // other screens, use the latest local row.
        try {
            //重新读取当前群组信息
            currGroup = ContactDao.getContactById(groupId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    // 设置底部群头像
    private List<Contact> getShowMembers() {
        // Builds the grid items: at most five members followed by one empty Contact with isSplit
        // set, which the grid click treats as the add entry. For example, 8 members give 6 items
        // and 3 members give 4; with no members only the add entry remains.
        List<Contact> result = new ArrayList<Contact>();
        int max = groupMembers.size() <= 5 ? groupMembers.size() : 5;
        for (int i = 0; i < max; i++) {
            result.add(groupMembers.get(i));
        }
        Contact member = new Contact();
        member.isSplit = true;
        result.add(member);
        return result;
    }

    /**
     * Binds every view and listener, then starts the two server reads, group info and QR code;
     * both answers land in handler.
     */
    private void initView() {
        ((TextView) findViewById(R.id.common_title_view)).setText("群资料");//设置标题

        //标题栏左侧返回
        View common_top_left_layout = (View) findViewById(R.id.common_top_left_layout);
        // Makes the title bar's left area visible; the back view returned by WindowTitleUtil gets
        // its finish listener below.
        common_top_left_layout.setVisibility(View.VISIBLE);
        View common_top_left_view = WindowTitleUtil.getLeftBackLayout(GroupInfoActivity.this);


        layout_menu = findViewById(R.id.layout_menu);
        layout_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupInfoActivity.this,
                        GroupShareActivity.class);
                startActivity(intent);

            }
        });
        layout_menu.setVisibility(View.GONE);
        //标题栏左侧返回按钮的点击事件

        common_top_left_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupInfoActivity.this.finish();
            }
        });


        layoutGroupName = findViewById(R.id.layout_group_name);

        ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);//群组头像
        iconsView = (IconsView) findViewById(R.id.view_icons);//讨论组头像

        btnDrop = (TextView) findViewById(R.id.btn_drop);//解散群
        btnExit = (TextView) findViewById(R.id.btn_exit);//退出群

        layoutFeedback = (SkinLinearLayout_Transparent) findViewById(R.id.layoutFeedback);
        layoutFeedback.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                //跳转到意见反馈页面
                GroupInfoActivity.this.startActivity(new Intent(GroupInfoActivity.this, FeedBackActivity.class));

            }
        });

        //根据群类型不同，使用不同样式的头像显示
        if (!"Group".equals(groupType)) {//群聊
            // Any type other than "Group" hides the single image, shows IconsView instead, and
            // relabels the two buttons for a discussion group.
            ivGroupHeadImg.setVisibility(View.GONE);//讨论组群样式
            iconsView.setVisibility(View.VISIBLE);
            btnExit.setText("退出讨论组");
            btnDrop.setText("解散讨论组");

        } else {
            // A "Group" loads its HEAD_IMG through the shared image fetcher into the single image
            // view.
            getImageFetcherInstance(GroupInfoActivity.this).loadImage(GroupInfoActivity.this, currGroup.HEAD_IMG, ivGroupHeadImg);
        }

        if (!"Group".equals(groupType)) {
            try {
                // Composite icons for the group, also cached on currGroup.headImages; a
                // SQLException is printed and the icon view is left as it was.
                String headImages = ContactDao.getChatIcons(currGroup.ID);
                currGroup.headImages = headImages;
                iconsView.setImageIcons(headImages);
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }

        checkboxSmsAvoid = (CheckBox) findViewById(R.id.checkbox_sms_avoid);//消息免打扰点击
        // Ticked means do-not-disturb: the box is ticked only when the global value under groupId
        // + "ISSOUND" is "OFF"; for group "42" the key is "42ISSOUND", and a missing value or "ON"
        // leaves it unticked. It is set before its listener is attached further down, so this does
        // not send a server update.
        if (DE.getGlobalVar(groupId + "ISSOUND") != null && DE.getGlobalVar(groupId + "ISSOUND").equals("OFF")) {
            checkboxSmsAvoid.setChecked(true);
        } else {
            checkboxSmsAvoid.setChecked(false);
        }
        layoutOfficial = findViewById(R.id.layout_official);//行政群布局
        layoutQrcode = (LinearLayout) findViewById(R.id.layout_qrcode);//扫一扫布局
        layoutMembers = findViewById(R.id.layout_members);//群成员布局
        tvGroupName = (TextView) findViewById(R.id.tv_group_name);//群标题
        tvGroupName.setText(currGroup.NAME);
        tvMemberTitle = (TextView) findViewById(R.id.tv_member_title);//群成员标题
        gvMembers = (GridView) findViewById(R.id.gv_members);//群成员grid
        layoutGroupTags = (LinearLayout) findViewById(R.id.layout_group_tags);

        // The title counts every member, e.g. "群成员 ( 8人 )" for 8 members, even though the grid
        // shows at most five.
        tvMemberTitle.setText("群成员 ( " + groupMembers.size() + "人 )");//设置群成员标题
        // 群员头像显示
        bottomAdapter = new AddMemberBottomAdapter(GroupInfoActivity.this,
                getImageFetcherInstance(GroupInfoActivity.this), getShowMembers());
        gvMembers.setAdapter(bottomAdapter);
        gvMembers.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Items come from getShowMembers; a real member opens the full member list, and
                // the trailing isSplit placeholder opens AddMemberContactActivity.
                Contact mem = (Contact) parent.getItemAtPosition(position);

                if (!mem.isSplit) {// 查看群成员
                    jump2MembersActivity();
                } else {// 添加成员
                    Intent intent = new Intent();
                    intent.setClass(GroupInfoActivity.this,
                            AddMemberContactActivity.class);
                    startActivity(intent);
                }
            }

        });

        //群成员布局的点击事件
        layoutMembers.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                jump2MembersActivity();
            }
        });

        checkboxGroupType = (CheckBox) findViewById(R.id.checkbox_group_type);
        // Ticked for a group whose REF_ID is "2"; set before the change listener is attached so
        // this initial value causes no toast or layout change.
        checkboxGroupType.setChecked(isCurrGroupOfficial());

        ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);//群组头像
        layoutMount = (LinearLayout) findViewById(R.id.layout_mount);
        tvMount = (TextView) findViewById(R.id.tv_mount);
        tvMount.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        MyScrollView sl = (MyScrollView) findViewById(R.id.group_detail_srolllayout);
        sl.setGestureDetector(mGestureDetector);
        tvMount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // A mount group already chosen is sent back as "toMountGroup"; without one the
                // screen opens with no extra. Request code 0 is shared with the other result
                // screens, and the answer is handled in the RESULT_OK branch of onActivityResult.
                if (toMountGroup != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("toMountGroup", toMountGroup);
                    intent.putExtras(bundle);
                }
                intent.setClass(GroupInfoActivity.this, MountGroupActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        checkboxGroupType.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        checkboxGroupType.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A group whose REF_ID is "2" cannot be switched back: the box is ticked again and
                // a toast explains why. Otherwise the box only shows or hides the mount row;
                // nothing is sent to the server here.
                if (isCurrGroupOfficial()) {
                    checkboxGroupType.setChecked(true);
                    ToastManager.getInstance(GroupInfoActivity.this).showToast("行政群不能设置回普通群！");
                } else {
                    layoutMount.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
            }
        });

        layoutGroupTags.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                Bundle bundle = new Bundle();
                // Opens the tag screen with the whole tagOptions list, each option still carrying
                // its selected flag.
                bundle.putSerializable("tagOptions", tagOptions);
                intent.putExtras(bundle);
                intent.setClass(GroupInfoActivity.this, GroupTagsActivity.class);
                startActivity(intent);
            }
        });

        checkboxSmsAvoid.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //修改讨论组消息免打扰状态
                updateUsrGrpNotifyStatusAsync(isChecked ? "0" : "1");
                // Ticking sends isNotify "0" and stores "OFF" under groupId + "ISSOUND"; unticking
                // sends "1" and stores "ON". The global value is written right away, before the
                // server answers, and the answer only decides which toast handler shows.
                DE
                        .setGlobalVar(groupId + "ISSOUND", !checkboxSmsAvoid.isChecked() ? "ON"
                                : "OFF");
            }
        });


        btnDrop.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dropGrpAsync();//解散群组
            }
        });

        btnExit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exitGrpAsync();//退出群组
            }
        });

        // 获取群资料
        queryGroupInfoAsync();


        // The QR dialog is built before getJoinGrpQrCodeAsync is called, because its success
        // branch in handler finds iv_scan inside this dialog; the dialog can open only after that
        // branch attaches the tap listener to layoutQrcode.
        dialog = new Dialog(this, R.style.dialog);
        dialog.setCancelable(true);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_group_scan, null);
        dialog.setContentView(layout);
        getJoinGrpQrCodeAsync();

        if (!"Group".equals(groupType)) {
            // Tags are shown only for the "Group" type; for other types the row stays hidden even
            // though refreshTags still fills it later.
            layoutGroupTags.setVisibility(View.GONE);
        }

    }

    //修改讨论组消息免打扰状态
    private void updateUsrGrpNotifyStatusAsync(String imNotify) {
        // Sends the group id and the isNotify flag, "0" or "1" from the checkbox listener; the
        // result goes through handler as NOTIFY_OK or NOTIFY_ERR so the toast is shown from
        // handler's thread.
        final Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("groupId", currGroup.ID);
        requestData.put("isNotify", imNotify);
        ServerEngine.serverCall("updateUsrGrpNotifyStatus", requestData, new ServerCallback() {
            @Override
            public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                Message msg = Message.obtain();
                msg.what = success ? NOTIFY_OK : NOTIFY_ERR;
                msg.obj = responseData;
                handler.sendMessage(msg);
                return true;
            }
        });
    }


    //获取群资料
    private void queryGroupInfoAsync() {
        // Asks the server for the group record; on success handler passes the whole response map
        // to queryGroupInfoCallback, which reads its "group" entry.
        final Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("groupId", currGroup.ID);
        ServerEngine.serverCall("queryGroupInfo", requestData, new ServerCallback() {
            @Override
            public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                Message msg = Message.obtain();
                msg.what = success ? QUERY_GROUP_INFO_OK : QUERY_GROUP_INFO_ERR;
                msg.obj = responseData;
                handler.sendMessage(msg);
                return true;
            }
        });
    }


    //获取群二维码
    private void getJoinGrpQrCodeAsync() {
        // On success the message carries the "qrCodeSrc" value from the response, otherwise the
        // server's error text. If reading the response throws, the message becomes GET_EWCOID_ERR
        // with a fixed text; handler does nothing for that code, so a failed QR request shows
        // nothing.
        final Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("groupId", currGroup.ID);
        ServerEngine.serverCall("getJoinGrpQrCode", requestData, new ServerCallback() {
            @Override
            public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                Message msg = Message.obtain();
                int what = success ? GET_EWCOID_OK : GET_EWCOID_ERR;
                try {
                    msg.what = what;
                    msg.obj = success ? responseData.get("qrCodeSrc") : errorMsg;
                } catch (Exception e) {
                    msg.what = GET_EWCOID_ERR;
                    msg.obj = "获取群组二维码失败！";
                }
                handler.sendMessage(msg);
                return true;
            }
        }, false);

    }

    //退出群组
    protected void exitGrpAsync() {
        // Asks for confirmation first; only doOK sends exitGrp. Success starts the chain in
        // handler: EXIT_GROUPNAME_OK removes the local session and refreshes the address book,
        // which then posts OK_AFTER_EXIT or UPDATA_CONTACTS_ERR, and both lead back to
        // MainActivity.
        ConfirmDialog dialog = new ConfirmDialog(this, getResources().getString(R.string.hint), getResources().getString(R.string.exit_group_message), new OnClickOKListener() {
            @Override
            public void doOK() {
                final Map<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("groupId", currGroup.ID);
                // The progress indicator shown here is closed in the callback whatever the
                // outcome.
                showProgress();
                ServerEngine.serverCall("exitGrp", requestData, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                        closeProgress();
                        Message msg = Message.obtain();
                        msg.what = success ? EXIT_GROUPNAME_OK : EXIT_GROUPNAME_ERR;
                        msg.obj = success ? "成功退出群组" : errorMsg;
                        handler.sendMessage(msg);
                        return true;
                    }
                }, false);
            }

            @Override
            public void doCancel() {

            }
        });
        dialog.show();


    }

    // 解散群组
    protected void dropGrpAsync() {
        // Same flow as exitGrpAsync but with dropGrp and the DROP_GROUPNAME codes; after a success
        // the screen ends up back on MainActivity through OK_AFTER_DROP.
        ConfirmDialog dialog = new ConfirmDialog(this, getResources().getString(R.string.hint), getResources().getString(R.string.drop_group_message), new OnClickOKListener() {
            @Override
            public void doOK() {
                final Map<String, Object> requestData = new HashMap<String, Object>();
                requestData.put("groupId", currGroup.ID);
                showProgress();
                ServerEngine.serverCall("dropGrp", requestData, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                        closeProgress();
                        Message msg = Message.obtain();
                        msg.what = success ? DROP_GROUPNAME_OK : DROP_GROUPNAME_ERR;
                        msg.obj = success ? "成功解散群组" : errorMsg;
                        handler.sendMessage(msg);
                        return true;
                    }
                }, false);

            }

            @Override
            public void doCancel() {

            }
        });
        dialog.show();
    }

    // 群标签接口
    protected void modifyGroupTagsAsync() {
        // Sends the selected tag names as one comma-separated string built by getTags, e.g. "a,c".
        // tagOptions must already hold the new selection, which onActivityResult copies in before
        // calling this.
        final Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("groupId", currGroup.ID);
        requestData.put("groupTags", getTags());
        showProgress();
        ServerEngine.serverCall("modifyGroupTags", requestData, new ServerCallback() {
            @Override
            public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                closeProgress();
                Message msg = Message.obtain();
                msg.what = success ? MODIFY_GROUP_TAGS_OK : MODIFY_GROUP_TAGS_ERR;
                msg.obj = success ? "设置群标签成功" : errorMsg;
                handler.sendMessage(msg);
                return true;
            }
        }, false);

    }

    private void jump2MembersActivity() {
        Intent intent = new Intent();
        intent.putExtra("selectOrgID", currGroup.ID);
        intent.putExtra("groupName", currGroup.NAME);
        intent.putExtra("type", "1");
        intent.setClass(GroupInfoActivity.this, OrgPeopleListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        // Rebuilds the grid on every resume so it matches groupMembers after returning from
        // another screen; on first launch this follows initView, which already set an adapter.
        super.onResume();
        //刷新群成员头像
        bottomAdapter = new AddMemberBottomAdapter(GroupInfoActivity.this,
                getImageFetcherInstance(GroupInfoActivity.this), getShowMembers());
        gvMembers.setAdapter(bottomAdapter);
        bottomAdapter.notifyDataSetChanged();
    }

    private String getTags() {
        // Joins the names of selected options with commas, then drops the trailing comma: selected
        // "a" and "c" give "a,c," and then "a,c". With none selected the result is the empty
        // string.
        StringBuffer tags = new StringBuffer();
        for (Option op : tagOptions) {
            if (op.isSelected()) {
                tags.append(op.getOptionName());
                tags.append(",");
            }

        }
        if (tags.length() > 0) {
            tags.deleteCharAt(tags.length() - 1);
        }
        return tags.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branch is picked by resultCode, not requestCode, since all three screens started for
        // a result use request code 0. RESULT_OK brings a mount group, 10003 a full new option
        // list that is then saved to the server, and 10011 a new name and an optional head image.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Group toMountGroup = (Group) data.getExtras().get("toMountGroup");
                // A null extra keeps the earlier choice and label.
                if (toMountGroup != null) {
                    this.toMountGroup = toMountGroup;
                    tvMount.setText(toMountGroup.getGroupName());
                }

                break;
            case 10003:
                // The returned list replaces tagOptions wholesale, so the selections now come only
                // from the returned copy.
                tagOptions.clear();
                ArrayList<Option> options = (ArrayList<Option>) data.getSerializableExtra("options");
                tagOptions.addAll(options);
                modifyGroupTagsAsync();
                break;
            case 10011:
                String groupName = data.getStringExtra("groupName");
                String headImg = data.getStringExtra("headImg");
                tvGroupName.setText(groupName);
                // The name label is always replaced; the header image is reloaded only when a
                // headImg extra was returned.
                if (headImg != null) {
                    getImageFetcherInstance(GroupInfoActivity.this).loadImage(GroupInfoActivity.this, headImg, ivGroupHeadImg);
                }
                break;
            default:
                break;


        }

    }

    private static final int DROP_GROUPNAME_OK = 1007;
    private static final int EXIT_GROUPNAME_OK = 1006;
    private static final int DROP_GROUPNAME_ERR = 1008;
    private static final int EXIT_GROUPNAME_ERR = 1009;
    private static final int UPDATA_CONTACTS_ERR = 1010;
    private static final int OK_AFTER_EXIT = 2006;        //退出群组重新获取本地通讯录
    private static final int OK_AFTER_DROP = 2007;        //解散群组重新获取本地通讯录
    private static final int GET_EWCOID_OK = 2008;        //获取群组二维码OK
    private static final int GET_EWCOID_ERR = 2009;        //获取群组二维码Err
    private static final int MODIFY_GROUP_TAGS_OK = 3001;
    private static final int MODIFY_GROUP_TAGS_ERR = 3002;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, the main thread; every server callback posts here so view changes and follow-up
     * calls run there.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // After a successful drop or exit the local session goes first, then the address
                // book refresh, whose own callback posts the OK_AFTER code with the original
                // message text.
                case DROP_GROUPNAME_OK:
                    //移除会话
                    removeThisSeesion();
                    // 重新加载本地通讯录
                    updataLoackContacts(OK_AFTER_DROP, msg);
                    break;
                case EXIT_GROUPNAME_OK:
                    //移除会话
                    removeThisSeesion();
                    // 重新加载本地通讯录
                    updataLoackContacts(OK_AFTER_EXIT, msg);
                    break;
                case DROP_GROUPNAME_ERR:
                case EXIT_GROUPNAME_ERR:
                    // Closes any progress still showing and toasts the server's error text carried
                    // in msg.obj.
                    closeProgress();
                    ToastManager.getInstance(GroupInfoActivity.this).showToast(msg.obj);
                    break;
                case UPDATA_CONTACTS_ERR:
                    // No break: after the toast this falls into the two cases below, so a failed
                    // address book refresh still returns to MainActivity.
                    ToastManager.getInstance(GroupInfoActivity.this).showToast("通讯录更新失败！");
                case OK_AFTER_DROP:
                case OK_AFTER_EXIT:
                    Intent intent3 = new Intent(GroupInfoActivity.this,
                            MainActivity.class);

                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front,
                    // closing the screens above it, instead of stacking a new one; this screen is
                    // then finished.
                    intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent3.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent3);
                    GroupInfoActivity.this.finish();
                    break;
                case GET_EWCOID_OK:

                    // Loads the QR image into the prepared dialog and only now makes the QR row
                    // clickable, so tapping it before a code arrives does nothing.
                    ImageView iv_scan = ((ImageView) dialog.findViewById(R.id.iv_scan));
                    getImageFetcherInstance(GroupInfoActivity.this).loadImage(GroupInfoActivity.this, msg.obj.toString(), iv_scan);
                    layoutQrcode.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // 展示二维码

                            dialog.show();
                        }
                    });
                    break;
                case GET_EWCOID_ERR:
                    // Failure is silent; the QR row keeps no click listener.
                    break;
                case QUERY_GROUP_INFO_OK://获取群资料成功
                    queryGroupInfoCallback((Map<String, Object>) msg.obj);
                    break;
                case QUERY_GROUP_INFO_ERR://获取群资料失败
                    ToastManager.getInstance(GroupInfoActivity.this.getApplicationContext()).showToast("查询群资料失败");
                    break;
                //设置群免打扰
                case NOTIFY_OK:
                    ToastManager.getInstance(GroupInfoActivity.this.getApplicationContext()).showToast("修改消息免打扰状态成功！");
                    break;
                case NOTIFY_ERR:
                    ToastManager.getInstance(GroupInfoActivity.this.getApplicationContext()).showToast("修改消息免打扰状态失败！");
                    break;
                case MODIFY_GROUP_TAGS_OK:
                    showToast((String) msg.obj);
                    // Redraws the tag row from the current selections, which are the ones just
                    // saved.
                    refreshTags(getTags());
                    break;
                case MODIFY_GROUP_TAGS_ERR:
                    showToast((String) msg.obj);
                    break;
                case UPDATE_OK:
                    ToastManager.getInstance(GroupInfoActivity.this.getApplicationContext()).showToast("修改群信息成功");
                    finish();
                    break;
                case UPDATE_ERR:
                    ToastManager.getInstance(GroupInfoActivity.this.getApplicationContext()).showToast("修改群信息失败");
                    break;
            }
            return true;
        }
    });


    //移除会话数据库操作
    private void removeThisSeesion() {
        // The chat session key is "p2g_" plus the group id, e.g. "p2g_42"; after deleting it a
        // broadcast with sessionId "-1" goes out under the message broadcast name. A SQLException
        // skips the broadcast and is only printed.
        String currentSessionId = "p2g_" + currGroup.ID;
        try {
            MessageSessionDao.deleteMessageSession(currentSessionId);
            Intent i = new Intent(DE.getMessageBroadcastName());
            i.putExtra("sessionId", "-1");

            GroupInfoActivity.this.sendBroadcast(i);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    //更新本地通信录接口
    private void updataLoackContacts(final int what, final Message msg) {
        //更新本地通讯录

        final Map<String, Object> requestData = new HashMap<String, Object>();
        // The version is read per user, under the real user id followed by "AddressBookVersion";
        // when nothing is stored yet "0" is sent.
        String var = DE.getGlobalVar(DE
                .getUserRealId() + "AddressBookVersion");
        //空值保护
        if (var == null) var = "0";
        requestData.put("AddressBookVersion", var);
        ServerEngine.serverCall("refreshAdBook", requestData, new ServerCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public boolean serverCallback(String actionName, Map<String, Object> responseData, boolean success, int errorCode, String errorMsg, Map<String, Object> extraData) {
                Message msg1 = Message.obtain();
                // Only the "txl" map of a successful response is written to the local contacts.
                // Any exception there, or a failed call, turns into UPDATA_CONTACTS_ERR; either
                // way msg.obj from the drop or exit result is carried forward.
                if (success) {
                    try {
                        DE.getDataEngine().updateLocalDBContacts(
                                (Map<String, Object>) responseData.get("txl"), true, null, null);
                        msg1.what = what;
                        msg1.obj = msg.obj;
                    } catch (Exception e) {
                        msg1.what = UPDATA_CONTACTS_ERR;
                        msg1.obj = msg.obj;
                    }
                } else {
                    msg1.what = UPDATA_CONTACTS_ERR;
                    msg1.obj = msg.obj;
                }

                handler.sendMessage(msg1);
                return true;
            }
        }, false);

    }


    // 刷新标签
    private void refreshTags(String tagstr) {

        // 清除标签
        for (int i = layoutGroupTags.getChildCount() - 1; i >= 0; i--) {
            // Walks backwards so removing a child does not shift the indexes still to be visited;
            // everything except the title view goes, including the add button from an earlier
            // call, so repeated refreshes do not stack buttons.
            View child = layoutGroupTags.getChildAt(i);
            if(R.id.tv_tag_title!=child.getId()){
                layoutGroupTags.removeView(child);
            }
        }

        // 重新设置标签
        int num = 0;
        // Only options whose name is in tagstr are drawn, showing their value as text, in
        // tagOptions order; a null tagstr becomes ",null," in the check below.
        for (Option option : tagOptions) {
            // Commas are put around tagstr and the name so only whole names match. For example,
            // "x,y" becomes ",x,y," and ",y," is found.
            if (("," + tagstr + ",").indexOf("," + option.getOptionName() + ",") == -1) {
                continue;
            }
            // The same 20 px value is the left margin and all four paddings of each tag.
            int pad = 20;
            TextView textView = new TextView(this);
            textView.setText(option.getOptionValue());
            textView.setBackgroundResource(R.drawable.shape_tv_tag);
            LinearLayout.LayoutParams childLayouParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            childLayouParams.setMargins(pad, 0, 0, 0);
            textView.setLayoutParams(childLayouParams);
            textView.setPadding(pad, pad, pad, pad);
            textView.setTextColor(getResources().getColor(R.color.common_item_white));

            layoutGroupTags.addView(textView);
            num++;
            // At most two tags are drawn: with three matching options only the first two in
            // tagOptions order appear.
            if (num >= 2) {
                break;
            }
        }
        // Only the creator gets the 100x100 add button, which opens MultiSelectActivity with the
        // options for a result that onActivityResult handles.
        if (amICreator(group)) {
            ImageView add = new ImageView(this);
            add.setImageResource(R.drawable.add);
            LinearLayout.LayoutParams childLayouParams = new LinearLayout.LayoutParams(100, 100);
            childLayouParams.gravity = Gravity.CENTER_VERTICAL;
            childLayouParams.leftMargin = 30;
            add.setLayoutParams(childLayouParams);

            add.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("options", tagOptions);
                    intent.putExtras(bundle);
                    intent.setClass(GroupInfoActivity.this, MultiSelectActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
            layoutGroupTags.addView(add);
        }

        // Renaming is allowed when the server group type is "3" or the user is the creator;
        // otherwise no listener is set here. The whole Contact row is passed to
        // UpdateGroupNameActivity.
        if ("3".equals(group.getGroupType()) || amICreator(group)) {
            layoutGroupName.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("group", currGroup);
                    intent.putExtras(bundle);
                    intent.setClass(GroupInfoActivity.this, UpdateGroupNameActivity.class);
                    startActivityForResult(intent, 0);
                }
            });
        }

    }

    /**
     * 查询群组信息
     *
     * @param responseData
     */
    @SuppressWarnings("unchecked")
    private void queryGroupInfoCallback(Map<String, Object> responseData) {
        // Converts the "group" entry of the response into a Group; this is the only place group is
        // assigned, and everything below reads it.
        group = GsonUtil.fromMap((Map<String, Object>) responseData.get("group"), Group.class);

        // Marks options whose name appears in the group's comma-separated tags, with the same
        // comma wrapping as refreshTags so partial names do not match. Options are only set to
        // selected, never cleared, and a null tag string selects none.
        for (Option option : tagOptions) {
            if (group.getGroupTags() != null && ("," + group.getGroupTags() + ",").indexOf("," + option.getOptionName() + ",") != -1) {
                option.setSelected(true);
            }
        }
        refreshTags(group.getGroupTags());
        // Exactly one of the two buttons is made visible here: dissolve for the creator, exit for
        // everyone else.
        if (amICreator(group)) {//创建者
            btnDrop.setVisibility(View.VISIBLE);
        } else {
            btnExit.setVisibility(View.VISIBLE);
        }
        if (isCurrGroupOfficial()) {
            layoutMount.setVisibility(View.VISIBLE);
            // Once a parent name is set, the mount label shows it and its click only toasts,
            // replacing the listener that opened MountGroupActivity.
            if (group.getParentName() != null && group.getParentName().length() > 0) {
                tvMount.setText(group.getParentName());
                tvMount.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ToastManager.getInstance(GroupInfoActivity.this).showToast("已挂载的上级群组不允许更换!");
                    }
                });
            }

        }

    }

    private boolean isCurrGroupOfficial() {
        // True only when REF_ID equals "2"; a null REF_ID gives false.
        return "2".equals(currGroup.REF_ID);
    }

    private boolean amICreator(Group group) {
        // Compares the logged-in user id from DE with the group's creator; a null creator gives
        // false.
        return DE.getUserId().equals(group.getCreateUser());
    }


}
