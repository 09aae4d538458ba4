/*
 * Shows one contact's details, fetched from the server by id, and lets the user dial a number,
 * send email, open a chat, or copy the details into the device address book. onCreate calls
 * initdata, which starts the server request, and then ininView, which binds the views and wires
 * the clicks. The server callback stores the reply in userdata and posts QUERYOK to the handler,
 * which fills the text views. The address-book intents read their values back from those text
 * views, so they carry whatever was last displayed. A single OnClickAvoidForceListener routes
 * every click by view id.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 职务联系人资料界面
 */
public class LevelLinkInfoActivity extends BaseMSCActivity {
    //Title 返回
    private View returnButton;
   //保存至手机通讯录
    private View saveBtn;

    private TextView contactsName_tx;// 姓名

    private ImageView linkmanImg;//头像

    private TextView contact_detail_position;//职务

    private TextView contact_detail_mobile;//移动电话

    private TextView contact_detail_officetel;//办公电话

    private TextView contact_detail_homephone;//家庭电话

    private TextView contact_detail_email;//电子邮件

    private TextView contact_detail_organization;//单位

    private TextView  contact_detail_marquee;//跑马灯名字
    /**
     * Tappable rows that wrap the home, mobile, office phone and email texts; the click handler
     * matches on these row ids, not on the inner text views.
     */
    private View rel_contact_detail_homephone;

    private View rel_contact_detail_mobile;

    private View rel_contact_detail_officetel;

    private View rel_contact_email;


    private Button send_message;
    /**
     * Contact id from the "id" extra; it is sent as "id" in the getLevelUser request and preferred
     * as record_DB_ID when opening a chat.
     */
    private String pkid;
    /**
     * Value of the "relid" extra; it decides whether the chat button shows and is passed as
     * recordID to the chat screen.
     */
    private String relid;

    private String urlPath;

    //自定义Dailog
    private CustomDialog clearMsgDialog;
    /**
     * Written by the server callback and read only in the handler after a QUERYOK message, so the
     * callback sets it before it posts.
     */
    private Map<String,Object> userdata;

    /**
     * Message code the server callback sends to the handler to mean userdata is ready to display.
     */
    private final int QUERYOK=6666;

    /**
     * Created as a field with no Looper argument, so it handles messages on the thread that built
     * the activity. QUERYOK is therefore processed after onCreate returns, once ininView has bound
     * every view.
     */
    Handler handle=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==QUERYOK){

                // Each optional field shows as an empty string when its key is missing, so a field
                // never keeps text from an earlier reply under a null key.
                contactsName_tx.setText(userdata.get("userName").toString());
                contact_detail_position.setText(userdata.get("position")==null?"":userdata.get("position").toString());
                contact_detail_mobile.setText(userdata.get("mobileTel")==null?"":userdata.get("mobileTel").toString());
                contact_detail_officetel.setText(userdata.get("officeTel")==null?"":userdata.get("officeTel").toString());
                contact_detail_homephone.setText(userdata.get("homeTel")==null?"":userdata.get("homeTel").toString());
                contact_detail_email.setText(userdata.get("email")!=null?userdata.get("email").toString():"" );
                // Names of 12 characters or fewer go in the plain organization view; longer ones
                // go in the marquee view and the other view is hidden. For example, a 15-character
                // name shows only in the marquee. When orgNames is missing, neither view's
                // visibility or text is changed.
                if (userdata.get("orgNames")!=null){
                    if (userdata.get("orgNames").toString().length() <= 12) {
                        contact_detail_organization.setVisibility(View.VISIBLE);
                        contact_detail_marquee.setVisibility(View.GONE);
                        contact_detail_organization.setText(userdata.get("orgNames").toString());
                    }else{
                        contact_detail_marquee.setVisibility(View.VISIBLE);
                        contact_detail_organization.setVisibility(View.GONE);
                        contact_detail_marquee.setText(userdata.get("orgNames").toString());

                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_levellinklnfo);
        // initdata runs before ininView, but the reply only reaches the views through the handler
        // queue, so the order is allowed.
        initdata();
        ininView();
    }

    /**
     * 初始化数据
     */
    private void initdata() {
        Intent intent = getIntent();
        pkid=intent.getStringExtra("id");
        relid=intent.getStringExtra("relid");
        urlPath=intent.getStringExtra("headimg");
        Map<String,Object> map=new HashMap<>();
        map.put("id",pkid);
        // The request carries only the id; the callback reads the "levelUser" map from the reply.
        ServerEngine.serverCall("getLevelUser", map, new ServerCallback() {
            @Override
            public boolean serverCallback(String callName, Map<String, Object> data, boolean isSuccess, int statusCode, String desc, Map<String, Object> params) {
                // The views are updated only when the call succeeds and returns data; on failure
                // no message is sent and the fields keep their layout defaults.
                if (data!=null&&isSuccess){
                    userdata= (Map<String, Object>) data.get("levelUser");
                    handle.sendEmptyMessage(QUERYOK);
                }
                return false;
            }
        });
    }

    private void ininView() {
        StatusBarUtil.setStatuBar(this);
        contactsName_tx=(TextView)findViewById(R.id.contactsName_tx);
        contact_detail_position=(TextView)findViewById(R.id.contact_detail_position);
        contact_detail_organization=(TextView)findViewById(R.id.contact_detail_organization);
        contact_detail_mobile=(TextView)findViewById(R.id.contact_detail_mobile);
        contact_detail_officetel=(TextView)findViewById(R.id.contact_detail_officetel);
        contact_detail_homephone=(TextView)findViewById(R.id.contact_detail_homephone);
        contact_detail_email=(TextView)findViewById(R.id.contact_email);
        rel_contact_detail_homephone=findViewById(R.id.rel_contact_detail_homephone);
        rel_contact_detail_mobile=findViewById(R.id.rel_contact_detail_mobile);
        rel_contact_detail_officetel=findViewById(R.id.rel_contact_detail_officetel);
        rel_contact_email=findViewById(R.id.rel_contact_email);
        contact_detail_marquee = (TextView) findViewById(R.id.contact_detail_marquee);
        send_message=(Button)findViewById(R.id.send_message);
        // The chat button is hidden when relid starts with "CY" or equals the logged-in user's id,
        // so it shows only for other users. relid is read directly here, so this needs the extra
        // to be present.
        if(relid.startsWith("CY"))
            send_message.setVisibility(View.GONE);
        else {
            send_message.setVisibility(View.VISIBLE);
            if(relid.equals(DE.getUserId()))
                send_message.setVisibility(View.GONE);
        }

        // Right-hand title action labelled "保存"; its click is handled under the
        // lin_common_right_function case, which opens the save dialog.
        saveBtn = WindowTitleUtil.getRightLayout(this,"保存");
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);//设置返回
        TextView commonTitle=(TextView)findViewById(R.id.common_title_view);
        linkmanImg=(ImageView)findViewById(R.id.img_pesonal_headimg);
        // The avatar is loaded from the URL passed in the "headimg" extra, not from the server
        // reply.
        getImageFetcherInstance(this).loadImage(this,urlPath,linkmanImg);
        commonTitle.setText("个人资料");
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        returnButton.setVisibility(View.VISIBLE);
        //自定义dialog
        View alterView= LayoutInflater.from(this).inflate(R.layout.layout_setting_bottom_dialog,null);
        clearMsgDialog=new CustomDialog(this);
        clearMsgDialog.setDialogView(alterView);
        clearMsgDialog.setDialogGravity(Gravity.CENTER);
        clearMsgDialog.setDialogLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView clearRencent=(TextView)alterView.findViewById(R.id.btn_clean);
        TextView clearWeek=(TextView)alterView.findViewById(R.id.btn_clean_week);
        TextView btnCancel=(TextView)alterView.findViewById(R.id.btn_cancel);
        clearRencent.setText("编辑联系人");
        clearWeek.setText("新建联系人");
        btnCancel.setText("取 消");
        alterView.findViewById(R.id.btn_clean_month).setVisibility(View.GONE);
        alterView.findViewById(R.id.btn_clean_image).setVisibility(View.GONE);
        alterView.findViewById(R.id.dioalg_title).setVisibility(View.GONE);
        // The dialog buttons, the back button, the four detail rows, the save action and the chat
        // button all share one listener, which tells them apart by id.
        clearRencent.setOnClickListener(onClickAvoidForceListener);
        clearWeek.setOnClickListener(onClickAvoidForceListener);
        btnCancel.setOnClickListener(onClickAvoidForceListener);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        rel_contact_detail_homephone.setOnClickListener(onClickAvoidForceListener);
        rel_contact_detail_mobile.setOnClickListener(onClickAvoidForceListener);
        rel_contact_detail_officetel.setOnClickListener(onClickAvoidForceListener);
        rel_contact_email.setOnClickListener(onClickAvoidForceListener);
        saveBtn.setOnClickListener(onClickAvoidForceListener);
        send_message.setOnClickListener(onClickAvoidForceListener);
    }

    private OnClickAvoidForceListener onClickAvoidForceListener=new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View view) {
            // Each dialog choice cancels the dialog after it starts its action, so the dialog does
            // not stay open when the user returns from the contacts screen.
            switch (view.getId()){
                case R.id.btn_clean:
                    //编辑联系人
                    editAddressList();
                    clearMsgDialog.cancel();
                    break;
                case R.id.btn_clean_week:
                    createNewAddressList();
                    clearMsgDialog.cancel();
                    break;
                case R.id.btn_cancel:
                    //取消
                    clearMsgDialog.cancel();
                    break;
                case R.id.common_top_left_layout:  //返回
                    finish();
                    break;
                case R.id.lin_common_right_function: //弹出  保存通讯录
                    clearMsgDialog.show();
                    break;
                case R.id.rel_contact_detail_homephone: //家庭电话调用系统拨打电话
                    // Dialing is attempted only when the number text is not blank after trimming.
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    if (contact_detail_homephone.getText() != null && contact_detail_homephone.getText().toString().trim().length() != 0) {
                        Intent iphone = new Intent(Intent.ACTION_DIAL);
                        Uri phoneData = Uri.parse("tel:" + contact_detail_homephone.getText().toString());
                        iphone.setData(phoneData);
                        startActivity(iphone);

                    }
                    break;
                case R.id.rel_contact_detail_mobile: //移动电话调用系统拨打电话
                    if (contact_detail_mobile.getText() != null && contact_detail_mobile.getText().toString().trim().length() != 0) {
                        Intent iphone = new Intent(Intent.ACTION_DIAL);
                        Uri phoneData = Uri.parse("tel:" + contact_detail_mobile.getText().toString());
                        iphone.setData(phoneData);
                        startActivity(iphone);
                    }
                    break;
                case R.id.rel_contact_detail_officetel: //办公电话调用系统拨打电话
                    if (contact_detail_officetel.getText() != null && contact_detail_officetel.getText().toString().trim().length() != 0) {
                        Intent iphone = new Intent(Intent.ACTION_DIAL);
                        Uri phoneData = Uri.parse("tel:" + contact_detail_officetel.getText().toString());
                        iphone.setData(phoneData);
                        startActivity(iphone);
                    }
                    break;
                case R.id.rel_contact_email: //电子邮件调用系统邮箱
                    if (contact_detail_email.getText() != null && contact_detail_email.getText().toString().trim().length() != 0) {
                        // ACTION_SENDTO with a mailto URI targets email apps, with the subject and
                        // body left empty for the user to fill in.
                        Intent intent=new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"+contact_detail_email.getText().toString()));
                        //邮件主题
                        intent.putExtra(Intent.EXTRA_SUBJECT,"");
                        //邮件正文
                        intent.putExtra(Intent.EXTRA_TEXT,"");
                        startActivity(intent);
                    }
                    break;
                case R.id.send_message: //开启聊天界面
                    // Opens a one-to-one chat with message type "2". record_DB_ID falls back to
                    // relid when pkid is null, and recordID is always relid.
                    Intent intent=new Intent();
                    intent.putExtra("sessionType","p2p");
                    intent.putExtra("messtype", "2");
                    intent.putExtra("record_DB_ID",pkid==null?relid:pkid);
                    intent.putExtra("recordID",relid);
                    intent.setClass(LevelLinkInfoActivity.this, MessageDetailViewActivity.class);
                    startActivity(intent);

                    break;
            }
        }
        //编辑联系人
        private void  editAddressList(){
            // ACTION_INSERT_OR_EDIT lets the user choose an existing contact to add these details
            // to. Each setType call replaces the previous type and clears the data URI set in the
            // constructor, so the intent ends up with only the raw_contact item MIME type and no
            // data URI.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT,
                    Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
            intent.setType("vnd.android.cursor.item/person");
            intent.setType("vnd.android.cursor.item/contact");
            intent.setType("vnd.android.cursor.item/raw_contact");

            // No NAME extra is added here, unlike createNewAddressList; only the phone numbers,
            // email, job title and company are supplied.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact_detail_mobile.getText()); // 手机号
            // The three numbers go in as primary mobile, secondary work, and tertiary home,
            // matching the labels on screen.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);


            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact_detail_email.getText());  // 邮箱
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);


            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact_detail_position.getText()); //   职位


            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact_detail_officetel.getText());  // 办公室电话
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);


            // The company is taken from whichever organization view the handler left showing. When
            // the plain view is GONE, the long name is in the marquee view.
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact_detail_organization.getVisibility() == View.GONE ? contact_detail_marquee.getText() : contact_detail_organization.getText()); //  工作单位
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, contact_detail_homephone.getText()); // 家庭电话
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            startActivity(intent);
        }
        //新建联系人
        private void createNewAddressList(){
            // ACTION_INSERT with a dir MIME type opens a new-contact form. As in editAddressList,
            // only the last setType value is kept.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/person");
            intent.setType("vnd.android.cursor.dir/contact");
            intent.setType("vnd.android.cursor.dir/raw_contact");

            // Name, numbers, email, job title and company are all copied from the text views, so
            // before the server reply arrives they hold the layout's default text.
            intent.putExtra(ContactsContract.Intents.Insert.NAME, contactsName_tx.getText());
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact_detail_mobile.getText()); // 手机号
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);


            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact_detail_email.getText());  // 邮箱
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);


            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, contact_detail_position.getText()); //   职位


            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, contact_detail_officetel.getText());  // 办公室电话
            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);


            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, contact_detail_organization.getVisibility() == View.GONE ? contact_detail_marquee.getText() : contact_detail_organization.getText()); //  工作单位
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, contact_detail_homephone.getText()); // 家庭电话
            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
            startActivity(intent);
        }

    };
}
