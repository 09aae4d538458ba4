/*
 * Shows one contact's profile and lets the user text, dial, add or delete that contact. onCreate
 * picks one of two fill paths from the "flag" extra. One looks the contact up in the local
 * database and then refreshes it with a server query; the other reads a user map handed in by a
 * search screen. Server and cloud callbacks post numbered messages to mHandler, which updates the
 * views, starts other activities or chains the next request, such as friend deletion followed by
 * an address book refresh. A picked image is shrunk, saved, uploaded and then registered as the
 * current user's head image through the same handler.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.VertifyFriendActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.setting.FeedBackActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 功能描述： 联系人详细信息界面
 */
public class ContactDetailActivity extends BaseMSCActivity {

    private TextView nameTextView;

    private TextView typeTextView;//学生，教职工
    private ImageView linkmanImg;

    private TextView sexTextView;//性别

    private TextView schoolTextView;//学校
    private TextView orgTextView;//机构  教职工

    private View returnButton;
    private TextView deleteBtn;
    private ImageView sendMsg;
    private ImageView callPhone;

    private TextView telphoneNum;//电话号码
    private TextView fixedNum;//固定电话号码
    private TextView emailTextView;//邮箱

    /**
     * Id of the contact shown. It starts empty so the equals calls in the click handler never see
     * null. initSeacherData sets it from the map's userId; initDate sets it from the local row or
     * the "id" extra.
     */
    private String ID = "";

    private View basicInfoLayout;//基本信息模块
    private View bottomLayout;//其他菜单联系人详细信息

    /**
     * Local database row for the contact. Only initDate loads it, so it stays null on the search
     * path; code that builds the "p2p_" session id reads its ID.
     */
    private Contact cUser;
    /**
     * Message codes for mHandler; every callback in this class reports through one of these, and
     * each value must stay distinct because handleMessage switches on it.
     */
    private final static int WHAT_UPLOADFILE = 1000;
    private final static int WHAT_UPLOAD_HEAD_OK = 1001;
    private final static int WHAT_UPLOAD_HEAD_ERR = 1002;

    private final static int DELETE_FRIEND_OK = 1005;
    private final static int DELETE_FRIEND_ERR = 1006;
    private final static int UPDATE_CONTACT_OK = 1007;
    private final static int GET_OTHERINFO_OK = 1008;
    private final static int GET_OTHERINFO_ERR = 1009;

    /**
     * Handler codes for the lookup started by the add-friend button; they differ from the codes
     * above only in being instance fields.
     */
    private final int GET_CONTACT_INFO_OK = 1010;
    private final int GET_CONTACT_INFO_ERR = 1011;

    /**
     * May be null when the extra is absent; onCreate compares with the literal first, so null
     * falls to the search path.
     */
    private String flag = "";//由好友列表进入还是由搜索进入的标识，1为好友列表进入

    /**
     * Chooses which server method getOtherInfo calls.
     */
    private boolean IsFromCampusInfo = false;//是不是从校园信息中进来

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_contact_detail);
        StatusBarUtil.setStatuBar(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        basicInfoLayout = findViewById(R.id.contact_basic_info_layout);
        bottomLayout = findViewById(R.id.contact_bottom_layout);

        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.common_title_view)).setText("个人资料");

        emailTextView = (TextView) findViewById(R.id.contact_Email);
        nameTextView = (TextView) findViewById(R.id.contactsName_tx);
        typeTextView = (TextView) findViewById(R.id.contacts_type);
        linkmanImg = (ImageView) findViewById(R.id.contact_head_image);

        sexTextView = (TextView) findViewById(R.id.contact_detail_sex);
        orgTextView = (TextView) findViewById(R.id.contact_detail_org);
        telphoneNum = (TextView) findViewById(R.id.contact_detail_telphoneNum);
        fixedNum = (TextView) findViewById(R.id.fixed_telphoneNum);

        schoolTextView = (TextView) findViewById(R.id.contact_detail_xueyuan);

        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        deleteBtn = (TextView) findViewById(R.id.delete_friend_btn);
        sendMsg = (ImageView) findViewById(R.id.send_notice);
        callPhone = (ImageView) findViewById(R.id.call_phone);

        returnButton.setVisibility(View.VISIBLE);

        MyScrollView scrollView = (MyScrollView) findViewById(R.id.contact_detail_scrolllayout);
        scrollView.setGestureDetector(mGestureDetector);

        returnButton.setOnClickListener(onClickAvoidForceListener);
        sendMsg.setOnClickListener(onClickAvoidForceListener);
        callPhone.setOnClickListener(onClickAvoidForceListener);
        findViewById(R.id.tvFeedback).setOnClickListener(onClickAvoidForceListener);
        findViewById(R.id.fixed_phone).setOnClickListener(onClickAvoidForceListener); //固定电话

        // Listens for contact change broadcasts so the screen closes when its contact's chat
        // session is reported; the receiver is removed in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ContactChangeMessage");
        registerReceiver(ContactChangeBroadcastReceiver, filter);

        flag = getIntent().getStringExtra("flag");

        // Read before initDate runs, because initDate ends in getOtherInfo, which uses this flag
        // to pick the server method.
        if (getIntent().getBooleanExtra("IsFromCampusInfo", false)) {
            IsFromCampusInfo = true;
        }

        // "1" means entry from the friend list and is filled from the local database. Any other
        // value, null included, reads a user map from the "bundle" extra. An SQLException from the
        // database lookup is only logged, leaving the screen unfilled.
        if ("1".equals(flag)) {
            try {
                initDate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            initSeacherData();//从搜索中进入
        }
    }

    /**
     * Fills the screen from the map under "map" in the "bundle" extra, with no database or server
     * access. The bundle and the map must both be present, or the lookups throw
     * NullPointerException.
     */
    private void initSeacherData() {
        Bundle bundle = getIntent().getBundleExtra("bundle");
        Map<String, Object> user = (HashMap<String, Object>) bundle.get("map");
        ID = StringUtil.Object2String(user.get("userId"));

        String headImgDefault = "http://images.example/fe/upload/default/defaultheadimg.png";
        String headImgPath = StringUtil.Object2String(user.get("headImg"));
        // An empty headImg falls back to the default image URL. Any non-empty value is loaded as
        // given, without the file host prefix the other paths add.
        String headimgURL = (TextUtils.isEmpty(headImgPath) == true ? headImgDefault : headImgPath);

        getImageFetcherInstance(getApplicationContext()).loadImage(this, headimgURL, linkmanImg);
        sexTextView.setText(StringUtil.Object2String(user.get("sex")));
        // Only type "T" counts as staff; any other value, a missing one included, is shown as a
        // student. Staff show the department in the organisation row, students in the school row.
        typeTextView.setText("T".equals(user.get("type")) ? "教职工" : "学生");
        nameTextView.setText(StringUtil.Object2String(user.get("userName")));

        if ("T".equals(user.get("type"))) {
            findViewById(R.id.contact_detail_xy_layout).setVisibility(View.GONE);
            findViewById(R.id.contact_detail_jg_layout).setVisibility(View.VISIBLE);
            orgTextView.setText(StringUtil.Object2String(user.get("dept")));
        } else {
            findViewById(R.id.contact_detail_xy_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.contact_detail_jg_layout).setVisibility(View.GONE);
            schoolTextView.setText(StringUtil.Object2String(user.get("dept")));
        }
        String email = StringUtil.Object2String(user.get("email"));

        // Empty values show the "未设置" placeholder, which the click handler later treats as no
        // number.
        emailTextView.setText(StringUtil.isEmpty(email) ? "未设置" : email);
        String phone=StringUtil.Object2String(user.get("phone")) ;
        boolean isShowPhone = true;

        // On this path the button always offers adding a friend. The click handler chooses its
        // action by comparing this exact text, so the label doubles as state.
        deleteBtn.setVisibility(View.VISIBLE);
        deleteBtn.setText("去加好友");
        deleteBtn.setBackgroundResource(R.drawable.shape_blue_btn);
        deleteBtn.setOnClickListener(onClickAvoidForceListener);

        // linkInfoState decides whether the phone is shown. "3" always shows it, "1" needs a
        // loaded contact whose REF_ID contains "Friend", and "2" needs one whose REF_ID contains
        // "usergrp"; anything else hides it. cUser is only loaded by initDate, so on this path
        // states "1" and "2" also hide it. For example, state "1" shows "保密" whatever the phone
        // value.
        if ("3".equals(user.get("linkInfoState"))) {
            // 总是显示手机号
        } else if ("1".equals(user.get("linkInfoState"))) {
            if (cUser == null || !cUser.REF_ID.contains("Friend")) {
                isShowPhone = false;
            }
        } else if ("2".equals(user.get("linkInfoState"))) {
            if (cUser == null || !cUser.REF_ID.contains("usergrp")) {
                isShowPhone = false;
            }
        } else {
            isShowPhone = false;
        }
        // A shown but empty phone reads "未设置" and a hidden one reads "保密"; both strings block the
        // SMS and dial buttons.
        telphoneNum.setText(isShowPhone == true ? (StringUtil.isEmpty(phone) ? "未设置" : phone) : "保密");
    }

    /**
     * Loads the contact from the local database by the "id" extra, trying the primary-key lookup
     * first and then the id lookup. SQLException from either lookup goes up to onCreate.
     */
    private void initDate() throws SQLException {
        cUser = ContactDao.getContactByPKId(getIntent().getStringExtra("id"));
        if (cUser == null) {
            cUser = ContactDao.getContactById(getIntent().getStringExtra("id"));
            // With no local row the screen closes, unless the intent type is "2". In that case it
            // carries on with only the raw id and leaves the profile fields for the server reply.
            if (cUser == null && !"2".equals(getIntent().getType())) {
                ToastManager.getInstance(this).showToast("未获取到更多详细信息！");
                finish();
                return;
            }
        }

        // Uses the row's ID when a row was found, otherwise the "id" extra, so the friend check
        // and the server calls below use the same id.
        ID = cUser != null ? cUser.ID : getIntent().getStringExtra("id");
        if (cUser != null) {
            nameTextView.setText(cUser.NAME == null ? "" : cUser.NAME);

            // Head image URL rule: null shows the bundled default face, and a value starting with
            // "http" is used as is. Any other non-empty value is appended to
            // CloudEngine.getfileHostURL(), so "a/b.png" becomes the file host URL followed by
            // "a/b.png". An empty string ends up with the default URL.
            if (cUser.HEAD_IMG == null) {
                linkmanImg.setImageResource(R.drawable.default_face);
            } else {
                String headImg = StringUtil.Object2String(cUser.HEAD_IMG);
                String headImgURL = (headImg.startsWith("http")) ? headImg
                        : CloudEngine.getfileHostURL() + headImg;
                String headImgDefault = "http://images.example/fe/upload/default/defaultheadimg.png";
                String headimgURL = (TextUtils.isEmpty(headImg) == true ? headImgDefault
                        : headImgURL);
                getImageFetcherInstance(this).loadImage(this, headimgURL, linkmanImg);
            }
            sexTextView.setText(cUser.SEX == null ? "" : cUser.SEX);

            typeTextView.setText("T".equals(cUser.TYPE) ? "教职工" : "学生");

            // Only one of the two department rows is hidden here; the other keeps the visibility
            // it has in the layout.
            if ("T".equals(cUser.TYPE)) {
                findViewById(R.id.contact_detail_xy_layout).setVisibility(View.GONE);
                orgTextView.setText(cUser.DEPT != null ? cUser.DEPT : "");

            } else {
                findViewById(R.id.contact_detail_jg_layout).setVisibility(View.GONE);
                schoolTextView.setText(cUser.DEPT != null ? cUser.DEPT : "");
            }
        }

        deleteBtn.setVisibility(View.VISIBLE);
        // The label records whether the contact is already a friend in the local database. The
        // click handler reads it back, so "删除好友" leads to deleteFriend and "去加好友" to the add flow.
        if (ContactDao.isMyFriend(ID) == true) {
            deleteBtn.setText("删除好友");
        } else {
            deleteBtn.setText("去加好友");
            deleteBtn.setBackgroundResource(R.drawable.shape_blue_btn);
        }
        deleteBtn.setOnClickListener(onClickAvoidForceListener);

        // Runs last so the server reply can overwrite the local values; it needs cUser, ID and
        // IsFromCampusInfo already set.
        getOtherInfo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 点击事件
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {

        // Dispatches clicks by view id. The dialing and messaging cases read back the number text
        // set by the fill paths and the server reply, not stored data.
        @Override
        public void onClickAvoidForce(View v) {

            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    finish();
                    break;

                case R.id.delete_friend_btn: {
                    // The label decides the action: "去加好友" starts a lookup that opens the friend
                    // verification screen, and any other label asks to delete the friend.
                    if ("去加好友".equals(deleteBtn.getText().toString()) == true) {

                        // Adding oneself is refused here, before any server call.
                        if (ID.equals(DE.getUserId())) {
                            ToastManager.getInstance(ContactDetailActivity.this).showToast("不能添加自己为好友");
                            return;
                        }

                        findContactById(ID);
                    } else {
                        deleteFriend(ID);
                    }
                    break;
                }
                case R.id.send_notice: {
                    String phoneNum = telphoneNum.getText().toString();
                    // Both placeholder strings mean there is no usable number. Any other text, for
                    // example a number written by the server reply, is passed to the SMS app
                    // through an smsto: URI.
                    if (!"未设置".equals(phoneNum) && !"保密".equals(phoneNum)) {
                        Uri uri = Uri.parse("smsto:" + phoneNum);
                        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                        startActivity(it);
                    } else {
                        ToastManager.getInstance(getApplicationContext())
                                .showToast("手机号码未设置");
                    }
                    break;
                }
                case R.id.call_phone: {
                    String phoneNum = telphoneNum.getText().toString();
                    if (!"未设置".equals(phoneNum) && !"保密".equals(phoneNum)) {
                        Uri uri = Uri.parse("tel:" + phoneNum);
                        // ACTION_DIAL only opens the dialer with the number filled in; placing the
                        // call is left to the user.
                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(it);
                    } else {
                        ToastManager.getInstance(getApplicationContext())
                                .showToast("手机号码未设置");
                    }
                    break;
                }
                // 联系人固定电话
                case R.id.fixed_phone: {
                    String fixedPhone = fixedNum.getText().toString();
                    // Only the "未设置" placeholder is checked. In the shown code, the fixed number
                    // is written only by the server reply, which sets either a number or that
                    // placeholder.
                    if (!"未设置".equals(fixedPhone)) {
                        Uri uri = Uri.parse("tel:" + fixedPhone);
                        Intent it = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(it);
                    } else {
                        ToastManager.getInstance(getApplicationContext())
                                .showToast("号码未设置");
                    }
                    break;
                }
                case R.id.tvFeedback:
                    startActivity(new Intent(ContactDetailActivity.this,FeedBackActivity.class)) ;//跳转至新页面
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Treats any successful result as a picked image, whatever the request code, and needs a data
     * URI. The image is shrunk, written to the message disk folder under a new name and handed to
     * uploadFile. Exceptions outside the save step are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                ContentResolver cr = this.getContentResolver();
                Cursor cursor = cr.query(uri, null, null, null, null);
                String imgPath;
                String fileSize;
                try {
                    // The first row describes the picked file. Its path and size columns must
                    // exist, or getColumnIndexOrThrow throws and the outer catch ends the flow;
                    // the finally closes the cursor either way.
                    cursor.moveToFirst(); //光标移至开头 获取图片路径
                    imgPath = cursor.getString(cursor
                            .getColumnIndexOrThrow(Images.Media.DATA));
                    fileSize = cursor.getString(cursor
                            .getColumnIndexOrThrow(OpenableColumns.SIZE));
                } finally {
                    cursor.close();
                }
                // The suffix is the text after the last dot, upper-cased, so "photo.jpg" gives
                // "JPG". Only "PNG" selects PNG output below; every other suffix gets JPEG.
                String fileSuffix = imgPath.substring(
                        imgPath.lastIndexOf(".") + 1).toUpperCase();
                // A random double is appended to the user id so that repeated uploads do not reuse
                // a file name.
                String newFileName = "pic_" + DE.getUserId()
                        + (Math.random() * Integer.MAX_VALUE) + "." + fileSuffix;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 设置为ture只获取图片大小
                options.inJustDecodeBounds = true;
                // This first decode fills only the dimensions into options; no pixels are loaded.
                BitmapFactory.decodeFile(imgPath, options);
                options.inJustDecodeBounds = false;
                // 按目标高度200像素计算压缩比例
                int ratio = (int) (options.outHeight / (float) 200);
                // The ratio is the height divided by 200 and truncated, so outHeight 1000 gives 5
                // and outHeight 150 gives 0. Zero is raised to 1, which keeps the image at full
                // size.
                if (ratio <= 0)
                    ratio = 1;
                options.inSampleSize = ratio;
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath,
                        options);
                // The folder is created if missing. mkdir creates only the last directory, so its
                // parent must already exist.
                File file = new File(MSCApplication.DISK_PATH_MESSAGE);
                try {
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File f = new File(MSCApplication.DISK_PATH_MESSAGE
                            + newFileName);
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                    // Quality 100 is requested for both formats. The finally closes the stream
                    // even when compress returns false or throws.
                    if (fileSuffix.equals("PNG")) {
                        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            fos.flush();
                            fos.close();
                        }
                    } else {
                        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                                fos)) {
                            fos.flush();
                            fos.close();
                        }
                    }
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.getInstance(this)
                            .showToast("发送失败，图片太大！");
                    return;
                }
                // The map carries the saved path, the new name and the size string from the query.
                // uploadFile uses the first two, and the same map comes back as the callback tag.
                Map<String, Object> imgMap = new HashMap<>();
                imgMap.put("file",
                        MSCApplication.DISK_PATH_MESSAGE + newFileName);
                imgMap.put("filename", newFileName);
                imgMap.put("length", fileSize);
                uploadFile(imgMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the file under the cloud key "HEAD_IMG/" plus the file name, e.g.
     * "HEAD_IMG/pic_x.JPG". The map itself is the tag, so the callback can add the resulting URL
     * to it. imgMap must contain "file" and "filename", or toString throws.
     */
    protected void uploadFile(Map<String, Object> imgMap) {
        final String filePath = imgMap.get("file").toString(); //文件绝对路径
        final String key = "HEAD_IMG/" + imgMap.get("filename").toString();
        final Object tag = imgMap;
        CloudEngine.writeFile(filePath, key, tag, cloudClallBack);
    }

    /**
     * Receives the upload result and forwards it to mHandler; the true it returns goes back to
     * CloudEngine.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        @Override
        public boolean cloudCallback(String key, Object tag, String error,
                                     boolean success, int code, String msg) {
            // A failed upload is posted as WHAT_UPLOAD_HEAD_ERR; code is not looked at, and every
            // other result is posted as WHAT_UPLOADFILE. The value passed in error is stored under
            // "url".
            if (!success) {
                mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_ERR);
                return true;
            }
            // The tag map from uploadFile becomes the message payload, so the WHAT_UPLOADFILE case
            // reads the URL from that same map.
            Message message = Message.obtain();
            if (tag instanceof Map) {
                Map<String, Object> tempMap = (Map<String, Object>) tag;
                tempMap.put("url", error);
                message.obj = tempMap;
            } else {
                message.obj = error;
            }
            message.what = WHAT_UPLOADFILE;
            mHandler.sendMessage(message);
            return true;
        }
    };
    /**
     * Created while the activity is constructed, so it is bound to the looper of that thread. The
     * callbacks post here so that toasts, view changes and new activities run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The uploaded URL, or "" when absent, is sent to the server as the current user's
                // new head image.
                case WHAT_UPLOADFILE: {
                    Map<String, Object> tempMap = (Map<String, Object>) msg.obj;
                    String url = tempMap.get("url") == null ? "" : tempMap.get(
                            "url").toString();
                    setImageView(url);
                }
                break;
                // Reads the head image just stored by setImageView, prefixes it with the file host
                // when it does not start with "http", and shows it in this screen's head image
                // view.
                case WHAT_UPLOAD_HEAD_OK: {
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("上传头像成功");
                    String headIMg = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                    Log.d("DE.getGlobalVar", DE.getGlobalVar("headImg"));
                    String headImgURL = (headIMg.startsWith("http")) ? headIMg : CloudEngine.getfileHostURL() + headIMg;
                    getImageFetcherInstance(ContactDetailActivity.this).loadImage(ContactDetailActivity.this,
                            headImgURL, linkmanImg);
                }
                break;
                case WHAT_UPLOAD_HEAD_ERR:
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("上传头像失败");
                    break;
                // Removal on the server is followed by local cleanup and an address book refresh,
                // which reports UPDATE_CONTACT_OK or DELETE_FRIEND_ERR.
                case DELETE_FRIEND_OK:
                    deleteLoackContacts();
                    break;
                case DELETE_FRIEND_ERR:
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("删除好友失败");
                    break;
                // Broadcasts session id "-1" on the action from DE.getMessageBroadcastName. It
                // then starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes activities
                // above an existing MainActivity in the task, and finishes this screen.
                case UPDATE_CONTACT_OK: {
                    ToastManager.getInstance(ContactDetailActivity.this).showToast("删除好友成功");
                    String action = DE.getMessageBroadcastName();
                    Intent intent = new Intent(action);
                    intent.putExtra("sessionId", "-1");
                    sendBroadcast(intent);
                    Intent i = new Intent(ContactDetailActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
                break;
                // Overwrites what the fill paths wrote with the server values. The phone is shown
                // whenever present, with no linkInfoState rule. Sex and dept replace the text only
                // when non-empty, but the staff or student branch below writes dept again, empty
                // or not.
                case GET_OTHERINFO_OK: {
                    Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
                    String phone = StringUtil.Object2String(resultMap.get("phone"));
                    String email = StringUtil.Object2String(resultMap.get("email"));
                    String sex = StringUtil.Object2String(resultMap.get("sex"));
                    String dept = StringUtil.Object2String(resultMap.get("dept"));
                    String headImg = StringUtil.Object2String(resultMap.get("headImg"));
                    String telphone = StringUtil.Object2String(resultMap.get("type"));// 教学工or学生
                    String fixedNumStr = StringUtil.Object2String(resultMap.get("fixedTel"));

                    fixedNum.setText(StringUtil.isEmpty(fixedNumStr)? "未设置" : fixedNumStr); //赋值固定电话
                    telphoneNum.setText(StringUtil.isEmpty(phone)? "未设置" : phone);
                    emailTextView.setText(StringUtil.isEmpty(email) ? "未设置" : email);

                    if (!StringUtil.isEmpty(sex))
                        sexTextView.setText(sex);
                    if (!StringUtil.isEmpty(dept))
                        orgTextView.setText(dept);
                    nameTextView.setText(StringUtil.Object2String(resultMap.get("userName")));
                    // The value read from "type" decides staff ("T") or student. Unlike the fill
                    // paths, both department rows get an explicit visibility here.
                    typeTextView.setText("T".equals(telphone) ? "教职工" : "学生"); // 学生、教职工
                    if ("T".equals(telphone)) { // 教职工
                        findViewById(R.id.contact_detail_xy_layout).setVisibility(View.GONE);
                        findViewById(R.id.contact_detail_jg_layout).setVisibility(View.VISIBLE);
                        orgTextView.setText(dept);
                    } else { // 学生
                        findViewById(R.id.contact_detail_jg_layout).setVisibility(View.GONE);
                        findViewById(R.id.contact_detail_xy_layout).setVisibility(View.VISIBLE);
                        schoolTextView.setText(dept);
                    }


                    // A blank head image shows the bundled face; otherwise the same http or
                    // file-host rule as initDate applies.
                    if (StringUtil.isBlank(headImg)) {
                        linkmanImg.setImageResource(R.drawable.default_face);
                    } else {
                        String headImgURL = (headImg.startsWith("http")) ? headImg
                                : CloudEngine.getfileHostURL() + headImg;
                        getImageFetcherInstance(ContactDetailActivity.this).loadImage(ContactDetailActivity.this, headImgURL, linkmanImg);
                    }

                }
                break;
                // msg.obj is the fixed error string set by getOtherInfo's callbacks.
                case GET_OTHERINFO_ERR: {
                    ToastManager.getInstance(ContactDetailActivity.this).showToast((String) msg.obj);
                }
                break;
                // The looked-up user map goes to VertifyFriendActivity in a bundle under "map",
                // with flag "2". findContactById built it as a HashMap, so the Serializable cast
                // holds.
                case GET_CONTACT_INFO_OK: {
                    closeProgress();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("map", (Serializable) msg.obj);
                    Intent intent = new Intent(ContactDetailActivity.this, VertifyFriendActivity.class);
                    intent.putExtra("flag", "2");
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                }
                break;
                case GET_CONTACT_INFO_ERR: {
                    closeProgress();
                    ToastManager.getInstance(ContactDetailActivity.this).showToast((String) msg.obj);
                }
                break;
            }
        }
    };

    /**
     * Registers url as the current user's head image through updateHeadImg; user_id comes from
     * DE.getUserId, not from the contact. Success needs isSuccess and a "result" equal to "true".
     * The global headImg is set before WHAT_UPLOAD_HEAD_OK is posted because that case reads it
     * back.
     */
    private void setImageView(final String url) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", DE.getUserId());
        map.put("headImg", url);
        // The progress shown here is closed at the start of the callback on both outcomes.
        showProgress();
        ServerEngine.serverCall("updateHeadImg", // methodName
                map, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String methodName,
                                                  Map<String, Object> resultMap, boolean isSuccess, int errCode,
                                                  String msg, Map<String, Object> info) {
                        closeProgress();
                        if (isSuccess && resultMap.get("result") != null
                                && resultMap.get("result").toString().equals("true")) {
                            DE.setGlobalVar("headImg", url);
                            mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_OK);
                        } else {
                            mHandler.sendEmptyMessage(WHAT_UPLOAD_HEAD_ERR);
                        }
                        return true;
                    }
                }, false);
    }

    /**
     * 获取联系人其他信息,邮箱，电话，部门，
     */
    private void getOtherInfo() {
        // Both keys carry the contact's id, taken from the local row when one is loaded and
        // otherwise from the "id" extra.
        String id = getIntent().getStringExtra("id");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("query_user_id", cUser != null ? cUser.ID : id);
        map.put("user_id", cUser != null ? cUser.ID : id);
        // The two branches differ only in the server method: queryUserById when opened from campus
        // info, queryUserInfo otherwise. Both post the "user" map as GET_OTHERINFO_OK or a fixed
        // error string as GET_OTHERINFO_ERR.
        if (!IsFromCampusInfo) {
            ServerEngine.serverCall("queryUserInfo", // methodName
                    map, new ServerCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public boolean serverCallback(String methodName,
                                                      Map<String, Object> resultMap, boolean isSuccess,
                                                      int errCode, String msg, Map<String, Object> info) {
                            Message m = Message.obtain();
                            if (isSuccess) { // sucess
                                try {
                                    // The cast is unchecked and does not test the map's contents.
                                    // The catch turns exceptions such as a null resultMap into the
                                    // error message.
                                    m.obj = (Map<String, Object>) resultMap.get("user");
                                    m.what = GET_OTHERINFO_OK;
                                } catch (Exception e) {
                                    m.obj = "获取其他信息失败";
                                    m.what = GET_OTHERINFO_ERR;
                                }
                            } else {
                                m.obj = "获取其他信息失败";
                                m.what = GET_OTHERINFO_ERR;
                            }
                            mHandler.sendMessage(m);
                            return true;
                        }
                    }, false);
        } else {
            ServerEngine.serverCall("queryUserById", // methodName
                    map, new ServerCallback() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public boolean serverCallback(String methodName,
                                                      Map<String, Object> resultMap, boolean isSuccess,
                                                      int errCode, String msg, Map<String, Object> info) {
                            Message m = Message.obtain();
                            if (isSuccess) { // sucess
                                try {
                                    m.obj = (Map<String, Object>) resultMap.get("user");
                                    m.what = GET_OTHERINFO_OK;
                                } catch (Exception e) {
                                    m.obj = "获取其他信息失败";
                                    m.what = GET_OTHERINFO_ERR;
                                }
                            } else {
                                m.obj = "获取其他信息失败";
                                m.what = GET_OTHERINFO_ERR;
                            }
                            mHandler.sendMessage(m);
                            return true;
                        }
                    }, false);
        }
    }


	/*
     * 查询未添加好友信息
	 */

    private void findContactById(String id) {
        // Asks queryUserInfo for the user by id only, without the user_id key that getOtherInfo
        // adds. The progress shown here is closed by the two GET_CONTACT_INFO handler cases.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("query_user_id", id);
        showProgress();
        ServerEngine.serverCall("queryUserInfo", // methodName
                map, new ServerCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean serverCallback(String methodName,
                                                  Map<String, Object> resultMap, boolean isSuccess,
                                                  int errCode, String msg, Map<String, Object> info) {
                        Message m = Message.obtain();
                        if (isSuccess) { // sucess
                            try {
                                Map<String, Object> map = (Map<String, Object>) resultMap.get("user");
                                Map<String, Object> user = new HashMap<String, Object>();
                                // Copying into a new HashMap gives a payload known to be
                                // Serializable for the bundle in the handler. A missing "user"
                                // entry makes putAll throw NullPointerException, which the catch
                                // turns into GET_CONTACT_INFO_ERR.
                                user.putAll(map);
                                m.what = GET_CONTACT_INFO_OK;
                                m.obj = user;
                            } catch (Exception e) {
                                m.what = GET_CONTACT_INFO_ERR;
                                m.obj = "查询联系人失败";
                            }
                        } else {
                            m.what = GET_CONTACT_INFO_ERR;
                            m.obj = "查询联系人失败";
                        }
                        mHandler.sendMessage(m);
                        return true;
                    }
                }, false);
    }

    /**
     * 删除好友
     */
    protected void deleteFriend(final String id) {
        // Nothing is sent until the user confirms, and cancel does nothing. On confirm, delFriend
        // is called with friend_id while a progress indicator shows.
        ConfirmDialog dialog = new ConfirmDialog(this,
                getResources().getString(R.string.hint), getResources()
                .getString(R.string.drop_friend_message),
                new OnClickOKListener() {
                    @Override
                    public void doOK() {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("friend_id", id);
                        showProgress();
                        ServerEngine.serverCall("delFriend", map,
                                new ServerCallback() {
                                    @Override
                                    public boolean serverCallback(
                                            String methodName,
                                            Map<String, Object> resultMap,
                                            boolean isSuccess, int errCode,
                                            String msg, Map<String, Object> info) {
                                        closeProgress();
                                        Message m = Message.obtain();
                                        // A null map or a missing "result" reads as "false".
                                        // Success needs isSuccess, a map and a result whose text
                                        // is exactly "true". This local flag hides the field of
                                        // the same name.
                                        String flag = (resultMap == null || resultMap
                                                .get("result") == null) ? "false"
                                                : resultMap.get("result")
                                                .toString();
                                        if (isSuccess && resultMap != null
                                                && "true".equals(flag)) { // sucess
                                            m.what = DELETE_FRIEND_OK;
                                        } else {
                                            m.what = DELETE_FRIEND_ERR;
                                        }
                                        mHandler.sendMessage(m);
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

    /**
     * Needs cUser loaded, since "p2p_" plus its ID names the chat session with this contact. The
     * local session is deleted first; an SQLException there is only logged, so the address book
     * refresh still runs.
     */
    private void deleteLoackContacts() {
        String sessionId = "p2p_" + cUser.ID;
        try {
            MessageSessionDao.deleteMessageSession(sessionId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // The address book version is stored under the real user id followed by
        // "AddressBookVersion"; a missing value is sent as "0".
        String str = DE.getGlobalVar(DE.getUserRealId()
                + "AddressBookVersion");
        map.put("AddressBookVersion", str == null ? "0" : str);
        ServerEngine.serverCall("refreshAdBook",
                map, new ServerCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public boolean serverCallback(String methodName,
                                                  Map<String, Object> resultMap, boolean isSuccess,
                                                  int errCode, String msg, Map<String, Object> info) {
                        Message m = Message.obtain();
                        if (isSuccess) { // 返回正确值
                            try {
                                // The "txl" map from the reply is written into the local contacts
                                // through the data engine. Any exception there reports
                                // DELETE_FRIEND_ERR even though the server deletion already
                                // succeeded.
                                Map<String, Object> map = (Map<String, Object>) resultMap
                                        .get("txl");
                                DE.getDataEngine()
                                        .updateLocalDBContacts(map, true, null,
                                                null);
                                m.what = UPDATE_CONTACT_OK;
                            } catch (Exception e) {
                                m.what = DELETE_FRIEND_ERR;
                            }
                        } else {
                            m.what = DELETE_FRIEND_ERR;
                        }
                        mHandler.sendMessage(m);
                        return true;
                    }
                }, false);
    }

    /**
     * Closes this screen when a broadcast's "sessionID" extra equals the "p2p_" session id of the
     * loaded contact. Broadcasts without that extra, or for other sessions, are ignored.
     */
    private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sessionID = intent.getStringExtra("sessionID");
            // 从搜索进入时没有本地联系人
            if (cUser == null) {
                return;
            }
            String sessionId = "p2p_" + cUser.ID;
            if (sessionID != null && sessionID.equals(sessionId)) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded and a failure is only logged.
        try {
            unregisterReceiver(ContactChangeBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

}
