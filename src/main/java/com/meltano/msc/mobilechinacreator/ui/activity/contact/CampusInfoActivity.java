/*
 * Shows one person's profile, fetched from the "getInternalUserDetail" service using the id,
 * realUserId and orgId extras of the launching intent, and lets the user message that person or
 * copy their details into the device contacts. The server callback stores the reply in userdata
 * and posts QUERYOK or QUERYFAIL to the handler. On success the handler pulls four "area" maps out
 * of userdata and flattens them into key/value User rows for CampusInfoAdapter, with "split" rows
 * between groups. Those same maps stay in fields and are later read by the dialog's edit and
 * create actions to pre-fill the system contact editor, so those actions do nothing until a
 * successful reply has set them.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.CampusInfoAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CampusInfoActivity extends BaseMSCActivity {


    /**
     * The rows built from the reply are shown here; no_news becomes its empty view only once the
     * query has finished.
     */
    private ListView listview;
    /**
     * Hidden or shown by the handler depending on whether the profile is a messageable user and
     * whether it is the signed-in user's own profile.
     */
    private Button send_message;
    private TextView contact_detail_mobile,
            contact_detail_organization,contactsName_tx;
    private TextView contact_detail_position,
            contact_detail_officetel,contact_detail_marquee;
    private TextView contact_detail_homephone,contact_detail_email;
    private TextView title;
    private View rel_contact_detail_mobile,rel_contact_detail_officetel,rel_contact_detail_homephone,rel_contact_email;
    private String urlPath;
    private View no_news;
    private CampusInfoAdapter adapter;
    /**
     * Accumulates every row handed to the adapter: label rows, field rows and "split" separator
     * rows, in display order.
     */
    private List<User> userlist = new ArrayList<User>();
    private ImageView linkmanImg;
    private View returnButton, saveBtn;
    /**
     * Profile ids from the launching intent; relid only stands in for pkid as the chat record id
     * when pkid is null.
     */
    private String pkid, relid;
    private String realUserId,orgId,name;

    /**
     * Bottom dialog with "edit contact", "new contact" and "cancel" entries, opened from the right
     * title-bar control.
     */
    private CustomDialog clearMsgDialog;
    /**
     * Message codes the server callback posts so the result is handled on the handler's thread
     * rather than the callback's.
     */
    private final int QUERYOK = 6666;
    private final int QUERYFAIL = 6667;
    /**
     * Raw server reply, assigned by the callback just before QUERYOK is sent; the handler expects
     * "isCheck", "detail" and "area1" to "area4" in it.
     */
    private Map<String, Object> userdata;
    /**
     * The four area maps cast out of userdata; map2 and map3 also feed the contact pre-fill in
     * save, and stay null until a successful reply.
     */
    private Map<String, String> map1,map2,map3,map4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campuslnfo);
        // The request starts before the views are looked up, but the result arrives as a message
        // to a handler on the main looper, so it cannot be handled until onCreate has returned and
        // ininView has set listview, send_message and no_news.
        initdata();
        ininView();
    }

    /**
     * USERID from area1, passed to the chat screen as recordID; stays empty when the profile is
     * not a messageable user, and the button is hidden in that case.
     */
    private String vistualid="";
    /**
     * The no-argument constructor binds this handler to the looper of the thread that creates the
     * activity, so all list and view updates run there.
     */
    Handler handle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case QUERYOK:
                    closeProgress();
                    listview.setEmptyView(no_news);
                    map1= (Map<String, String>) userdata.get("area1");
                    map2= (Map<String, String>) userdata.get("area2");
                    map3= (Map<String, String>) userdata.get("area3");
                    map4= (Map<String, String>) userdata.get("area4");
                    // An "isCheck" of "false" means the server refused the lookup; its "detail"
                    // text is shown and no rows are built.
                    if (userdata.get("isCheck").toString().equals("false")) {
                        ToastManager.getInstance(CampusInfoActivity.this).showToast(userdata.get("detail").toString());
                    } else {
                        // All four areas empty still falls through and builds the rows, so the
                        // list ends up with the organisation row and three separators.
                        if ((map1.size()==0 )&& (map2.size()==0) && (map3.size()==0)&&(map4.size()==0)) {
                            ToastManager.getInstance(CampusInfoActivity.this).showToast("数据正在同步的途中，请耐心等候！ ");
                        }
                        if (!"true".equals(map1.get("isUser"))) {
                            send_message.setVisibility(View.GONE);
                        } else {
                            send_message.setVisibility(View.VISIBLE);
                            vistualid = map1.get("USERID");
                            // When the profile belongs to the signed-in user (same real id as DE
                            // reports), the button is hidden again even though the profile is a
                            // user.
                            if (realUserId.equals(DE.getUserRealId())){
                                send_message.setVisibility(View.GONE);
                            }
                        }
                        // Row order is the organisation name from area1, then area2, separator,
                        // area3, separator, area4, separator.
                        User User1 = new User();
                        User1.key = "单位";
                        User1.value = map1.get("ORGNAME");
                        userlist.add(User1);
                        getinfo(map2);
                        User lineuser=new User();
                        lineuser.key="split";
                        userlist.add(lineuser);
                        getinfo(map3);
                        User lineuser1=new User();
                        lineuser1.key="split";
                        userlist.add(lineuser1);
                        getinfo(map4);
                        User lineuser2=new User();
                        lineuser2.key="split";
                        userlist.add(lineuser2);
                        adapter = new CampusInfoAdapter(CampusInfoActivity.this, userlist);
                        listview.setAdapter(adapter);
                    }
                    break;
                case QUERYFAIL:
                    closeProgress();
                    listview.setEmptyView(no_news);
                    ToastManager.getInstance(CampusInfoActivity.this).showToast("查询数据失败，请检查网络");
                    break;
            }
        }
        // Turns one area map into rows in the map's iteration order; a value holding "&" becomes
        // one row per part with the key numbered from 1, so key K with value "a&b" gives rows K1=a
        // and K2=b. Single values become one row under the plain key, except the "单位ID" key, which
        // is never shown; String.split drops trailing empty parts, so "a&" yields only K1=a.
        private void getinfo(Map<String, String> map2) {
            for (Map.Entry<String, String> entry : map2.entrySet()) {
                if (entry.getValue().contains("&")) {
                    String str[] = entry.getValue().split("&");
                    for (int i = 1; i <= str.length; i++) {
                        User User1 = new User();
                        User1.value = str[i - 1];
                        User1.key = entry.getKey()+i;
                        userlist.add(User1);
                    }
                } else {
                    User User1 = new User();
                    User1.value = entry.getValue();
                    User1.key = entry.getKey();
                    if (!entry.getKey().equals("单位ID"))userlist.add(User1);
                }
            }
        }
    };
    /**
     * Reads the launching extras, shows the progress indicator and fires the detail request;
     * closeProgress is called by the handler in both the success and failure branches.
     */
    private void initdata() {
        Intent intent = getIntent();
        pkid = intent.getStringExtra("id");
        relid=intent.getStringExtra("relid");
        urlPath = intent.getStringExtra("headimg");
        realUserId = intent.getStringExtra("realUserId");
        orgId = intent.getStringExtra("orgId");
        name = intent.getStringExtra("name");
        Map<String, Object> postData = new HashMap<String, Object>();
        postData.put("id",pkid);
        postData.put("realUserId", realUserId);
        postData.put("orgId", orgId);
        showProgress("数据获取中..");
        ServerEngine.serverCall("getInternalUserDetail", postData, new ServerCallback() {
            @Override
            public boolean serverCallback(String service, Map<String, Object> records, boolean succeeded, int errorCode, String errorDescription, Map<String, Object> exInfo) {
                // A null record map is treated the same as a failed call, so the handler never
                // reads a null userdata on QUERYOK.
                if (records != null && succeeded) {
                    userdata = records;
                    handle.sendEmptyMessage(QUERYOK);
                } else {
                    handle.sendEmptyMessage(QUERYFAIL);
                }
                return false;
            }
        });
    }

    /**
     * Looks up the views, loads the head image from the "headimg" URL, builds the edit/new-contact
     * dialog and routes every clickable control to the one shared listener below.
     */
    private void ininView() {
        no_news = (View) this.findViewById(R.id.empty_view);
        StatusBarUtil.setStatuBar(this);
        contactsName_tx = (TextView) this.findViewById(R.id.contactsName_tx);
        contactsName_tx.setText(name);
        send_message = (Button) this.findViewById(R.id.send_message);
        listview=(ListView) this.findViewById(R.id.listview);
        // The right title-bar control returned here opens the contact dialog when clicked.
        saveBtn=WindowTitleUtil.getRightLayout(this,"保存");
        title = (TextView) this.findViewById(R.id.common_title_view);
		  this.findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        final TextView titleView = (TextView) this.findViewById(R.id.common_title_view);
        linkmanImg = (ImageView) this.findViewById(R.id.img_pesonal_headimg);
        getImageFetcherInstance(this).loadImage(CampusInfoActivity.this, urlPath, linkmanImg);
        titleView.setText("个人资料");
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        // 返回按钮显示出来
        returnButton.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The shared settings bottom-dialog layout is reused: three of its entries are relabelled
        // and the month, image and title entries are hidden.
        View dialog_view = inflater.inflate(R.layout.layout_setting_bottom_dialog,null);
        clearMsgDialog = new CustomDialog(this);
        clearMsgDialog.setDialogView(dialog_view);
        clearMsgDialog.setDialogGravity(Gravity.CENTER);
        clearMsgDialog.setDialogLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        TextView btn_clean = (TextView) dialog_view.findViewById(R.id.btn_clean);
        TextView btn_clean_week = (TextView) dialog_view.findViewById(R.id.btn_clean_week);
        TextView btn_cancel = (TextView) dialog_view.findViewById(R.id.btn_cancel);
        btn_clean.setText("编辑联系人");
        btn_clean_week.setText("新建联系人");
        btn_cancel.setText("取 消");
        dialog_view.findViewById(R.id.btn_clean_month).setVisibility(View.GONE);
        dialog_view.findViewById(R.id.btn_clean_image).setVisibility(View.GONE);
        dialog_view.findViewById(R.id.dioalg_title).setVisibility(View.GONE);
        btn_clean.setOnClickListener(onClickAvoidForceListener);
        btn_clean_week.setOnClickListener(onClickAvoidForceListener);
        btn_cancel.setOnClickListener(onClickAvoidForceListener);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        saveBtn.setOnClickListener(onClickAvoidForceListener);
        send_message.setOnClickListener(onClickAvoidForceListener);
    }

    /**
     * Shared click handler; OnClickAvoidForceListener delivers clicks through onClickAvoidForce,
     * and the switch picks the action from the clicked view's id.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener(){

        @Override
        public void onClickAvoidForce(View v) {
            Intent intent;
            switch (v.getId()) {

                case R.id.common_top_left_layout:
                    finish();
                    break;
                case R.id.lin_common_right_function:
                    clearMsgDialog.show();
                    break;
                case R.id.btn_clean:
                    editAddressList();
                    clearMsgDialog.cancel();
                    break;
                case R.id.btn_clean_week:
                    createNewAddressList();
                    clearMsgDialog.cancel();
                    break;
                case R.id.btn_cancel:
                    clearMsgDialog.cancel();
                    break;
                // Opens a one-to-one chat; record_DB_ID falls back to relid when no id extra was
                // given, and recordID carries the USERID taken from area1.
                case R.id.send_message:
                    intent = new Intent();
                    intent.putExtra("sessionType", "p2p");
                    intent.putExtra("messtype", "2");
                    intent.putExtra("record_DB_ID", pkid == null ? relid : pkid);
                    intent.putExtra("recordID", vistualid);
                    intent.putExtra("IsFromCampusInfo", true);
                    intent.setClass(CampusInfoActivity.this, MessageDetailViewActivity.class);
                    startActivity(intent);
                    break;

                // ACTION_DIAL only pre-fills the dialer, so no call is placed without the user
                // confirming; blank or whitespace-only numbers are ignored.
                case R.id.rel_contact_detail_homephone: {
                    if (null != contact_detail_homephone.getText() && contact_detail_homephone.getText().toString().trim().length() != 0) {
                        Intent HPIntent = new Intent(Intent.ACTION_DIAL);
                        HPIntent.setData(Uri.parse("tel:" + (contact_detail_homephone.getText().toString())));
                        startActivity(HPIntent);
                    }
                }
                break;
                case R.id.rel_contact_detail_officetel:

                    if (null != contact_detail_officetel.getText() && contact_detail_officetel.getText().toString().trim().length() != 0) {
                        Intent OTIntent = new Intent(Intent.ACTION_DIAL);
                        OTIntent.setData(Uri.parse("tel:" + (contact_detail_officetel.getText().toString())));
                        startActivity(OTIntent);
                    }
                    break;

                case R.id.rel_contact_detail_mobile:

                    if (null != contact_detail_mobile.getText() && contact_detail_mobile.getText().toString().trim().length() != 0) {
                        Intent MobileIntent = new Intent(Intent.ACTION_DIAL);
                        MobileIntent.setData(Uri.parse("tel:" + (contact_detail_mobile.getText().toString())));
                        startActivity(MobileIntent);
                    }
                    break;
                case R.id.rel_contact_email:

                    // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, with an
                    // empty subject and body pre-filled.
                    if (null != contact_detail_email.getText() && contact_detail_email.getText().toString().trim().length() != 0) {
                        Intent data = new Intent(Intent.ACTION_SENDTO);
                        data.setData(Uri.parse("mailto:" + contact_detail_email.getText().toString()));
                        data.putExtra(Intent.EXTRA_SUBJECT, "");
                        data.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(data);
                    }
                    break;
            }
        }

        // 编辑某个已存在的联系人信息
        private void editAddressList() {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "contacts"));
            intent.setType("vnd.android.cursor.item/person");
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.setType(ContactsContract.RawContacts.CONTENT_ITEM_TYPE);
            save(intent);
        }

        // 把电话、邮箱、职务、单位填入意图并打开联系人界面
        private void save(Intent intent) {


            // Nothing happens before a successful reply has filled map2 and map3, so tapping the
            // dialog early just closes it.
            if (map2 == null || map3 == null) return;
            // Extra phone or email values beyond the first go here as raw data rows, because the
            // Insert extras hold only one value per slot.
            ArrayList<ContentValues> data = new ArrayList<ContentValues>();
            if (map3.get("移动电话")!=null){
                // For "111&222" under the mobile key, 111 becomes the PHONE extra and 222 becomes
                // one mobile-typed data row; a value without "&" goes straight into PHONE.
                if (map3.get("移动电话").contains("&")) {
                    String str[]=map3.get("移动电话").split("&");
                    for (int i = 0; i < str.length; i++) {
                        if (i == 0) intent.putExtra(ContactsContract.Intents.Insert.PHONE,str[i]);
                        else addDataRow(data, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, str[i], ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    }
                }else{
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, map3.get("移动电话"));
                }
            }
            // The type extras are set even when the matching value is missing, which only labels
            // an empty slot.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            if (map2.get("电子邮箱")!=null){
                if (map2.get("电子邮箱").contains("&")) {
                    String str[]=map2.get("电子邮箱").split("&");
                    for (int i = 0; i < str.length; i++) {
                        if (i == 0) intent.putExtra(ContactsContract.Intents.Insert.EMAIL,str[i]);
                        else addDataRow(data, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS, str[i], ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    }
                }else{
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, map2.get("电子邮箱"));
                }
            }
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
            if (map2.get("单位职务")!=null){
                intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE,map2.get("单位职务"));
            }
            // Office numbers use the SECONDARY_PHONE slot with work type, home numbers the
            // TERTIARY_PHONE slot with home type, with the same first-value-then-data-rows split
            // as the mobile number.
            if (map3.get("办公电话")!=null){
                if (map3.get("办公电话").contains("&")) {
                    String str[]=map3.get("办公电话").split("&");
                    for (int i = 0; i < str.length; i++) {
                        if (i == 0) intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE,str[i]);
                        else addDataRow(data, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, str[i], ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    }
                }else{
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, map3.get("办公电话"));
                }
            }

            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
            if (map2.get("单位名称")!=null){
                intent.putExtra(ContactsContract.Intents.Insert.COMPANY,map2.get("单位名称"));
            }
            if (map3.get("家庭电话")!=null){
                if (map3.get("家庭电话").contains("&")) {
                    String str[]=map3.get("家庭电话").split("&");
                    for (int i = 0; i < str.length; i++) {
                        if (i == 0) intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE,str[i]);
                        else addDataRow(data, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER, str[i], ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
                    }
                }else{
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, map3.get("家庭电话"));
                }

            }
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);

            // The DATA extra is attached only when at least one extra value was split out, so
            // single-valued profiles send just the plain Insert extras.
            if (!data.isEmpty()) intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
            CampusInfoActivity.this.startActivity(intent);

        }

        // 创建一个新的联系人
        private void createNewAddressList() {
            // Unlike the edit path, a new contact is also given the profile's name from the
            // launching intent.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/person");
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            save(intent);
        }

        // Builds one data row holding the MIME type, the value column and its type column, as the
        // contacts editor expects for entries passed in Insert.DATA.
        private void addDataRow(ArrayList<ContentValues> data, String mimeType, String valueColumn, String value, String typeColumn, int type) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.MIMETYPE, mimeType);
            row.put(valueColumn, value);
            row.put(typeColumn, type);
            data.add(row);
        }
    };
}
