/*
 * Shows the signed-in user's profile and lets them edit its contact fields, personal tags and head
 * image. initview fills the views from DE.getGlobalVar values, and getOtherInfo fetches the fixed
 * telephone from the server. Server and cloud callbacks never touch views themselves; they post
 * Messages to mHandler, which updates the screen. A head image change runs from capture or gallery
 * pick, to a downscaled local copy, to uploadFile, to cloudClallBack, to WHAT_UPLOADFILE, to
 * setImageView, and ends in WHAT_REFLAS or WHAT_FAIL. The static flag records an edit, so leaving
 * through back or the top-left button sends modifyInfo.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonPhoneSetting;
import com.meltano.msc.mobilechinacreator.ui.activity.personal.PersonalEmailSettig;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.MyScrollView;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.PhotoDialog;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.UriToPathUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DictDataAccountDao;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MineInfoActivity extends BaseMSCActivity implements View.OnClickListener, TakePhoto.TakeResultListener, InvokeListener {
    public static List<String> listlabel = new ArrayList<String>();
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; both phone-setting
     * entry points share RQ_FLEX_TEL.
     */
    private final int RQ_FLEX_TEL = 10010;
    private final int REQUEST_CODE_CAPTURE_CAMEIA = 6666;
    /**
     * Message.what codes posted to mHandler and dispatched in handleMessage. IMG_GET is also the
     * gallery request code, but its handler case does nothing.
     */
    private static final int UPDATE_INFO_OK = 1200;
    private static final int UPDATE_INFO_ERROR = 1201;
    private static final int MODIFY_USER_TAGS_OK = 2001;
    private static final int MODIFY_USER_TAGS_ERR = 2002;
    private static final int IMG_GET = 111;
    private static final int WHAT_UPLOADFILE = 1000;
    private static final int GET_OTHERINFO_OK = 1008;
    private static final int GET_OTHERINFO_ERR = 1009;
    private static final int WHAT_REFLAS = 1001;
    private static final int WHAT_FAIL = 1002;
    private TextView email;
    private TakePhoto takePhoto;
    private TextView mynumber;
    private TextView mydepartment;
    private TextView mytype;
    private TextView topTitleTextView;
    private TextView offerTel;
    private TextView sex;
    private View returnButton;
    private View lin;
    private View pesonallabel;
    /**
     * Describe the image being uploaded. filetype is the upper-cased extension, headImg the
     * server-side path, and length the byte size as a decimal string. onActivityResult and
     * sendPhoto overwrite them on each pick.
     */
    private String filetype;
    private String newFilename;
    private String orgfilepath;
    private String headImg;
    private String headImg1;
    private String length;
    private ImageView linkmanImg;
    /**
     * Set to 0 once a picked or captured image has been written and its upload started. onPause
     * then broadcasts a home refresh and resets it to 1, so each upload triggers one broadcast.
     */
    private int ISSELECT = 1;
    /**
     * Static, so its value is shared by every instance and outlives this one. It is set when the
     * user opens an edit screen and cleared when a result or refresh intent comes back. Back
     * handling calls modifyInfo only while it is true.
     */
    private static boolean flag = false;
    /**
     * File path of the latest captured image. takeSuccess and the camera branch of
     * onActivityResult set it, and sendPhoto reads it, so it must be assigned before sendPhoto
     * runs.
     */
    private String path = "";
    /**
     * Tag choices, built in initData from dictionary rows, serialized to MultiSelectActivity,
     * replaced on result code 10003 and joined by getTags.
     */
    private ArrayList<Option> tagOptions = new ArrayList<Option>();
    private DisplayImageOptions options;

    {
        // Rounded-corner (radius 30) display settings with memory and disk caching, decoded as
        // RGB_565, which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.empty_photo)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnFail(R.drawable.empty_photo_load_err)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(30))
                .build();
    }


    private PhotoDialog dialog;
    /**
     * Evaluated once when the instance is built. takePictures uses it to choose a MediaStore Uri
     * over an app file, and onActivityResult uses it to choose how the captured path is found.
     */
    private boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;


    /**
     * Absolute path of the file created by takePictures below Android Q; onActivityResult reads it
     * back as the capture path.
     */
    private String mCameraImagePath;

    /**
     * Output Uri handed to the camera in takePictures; on Android Q and above, onActivityResult
     * turns it back into a file path.
     */
    private Uri mCameraUri;

    /**
     * Held only while TakePhoto waits on a runtime permission request, so
     * onRequestPermissionsResult can resume that call.
     */
    private InvokeParam invokeParam;

    /**
     * Handles the top-left back area and the fixed-telephone row; OnClickAvoidForceListener is
     * used for both.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View view) {
            int id = view.getId();
            if (id == R.id.common_top_left_layout) {
                // modifyInfo only starts an asynchronous request, and finish runs at once, so the
                // save result is never shown on this screen.
                if (flag) {
                    modifyInfo();
                }
                finish();
            } else if (id == R.id.offer_tel_lin) {
                Intent intent = new Intent(MineInfoActivity.this, PersonPhoneSetting.class);
                // The type string and current text go to PersonPhoneSetting. Its reply arrives
                // under RQ_FLEX_TEL, where a non-blank "flexTel" extra replaces offerTel.
                intent.setType("flexTel");
                intent.putExtra("phone", offerTel.getText().toString().trim());
                flag = true;
                startActivityForResult(intent, RQ_FLEX_TEL);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_info);
        getTakePhoto().onCreate(savedInstanceState);
        initData();
        initview();
        StatusBarUtil.setStatuBar(this);
        lin.setOnClickListener(this);
        pesonallabel.setOnClickListener(this);
        mynumber.setOnClickListener(this);
        email.setOnClickListener(this);

        // The receiver listens for this action to reload the head image; onDestroy unregisters it.
        IntentFilter myfilter = new IntentFilter("android.refreshtoheadimg.mineinfo");
        registerReceiver(MyAppBroadcastReceiver, myfilter);
    }


    /**
     * Turns dictionary rows with key "8" into Options, pre-selecting those named in the
     * comma-separated userTags value. If the query throws SQLException, the rows added so far stay
     * and the rest are skipped. If userTags is null, nothing is pre-selected.
     */
    private void initData() {
        try {
            List<DictDataAccount> list = DictDataAccountDao.queryDictDataAccount("8");
            String tagsStr = DE.getGlobalVar("userTags");
            for (DictDataAccount dictDataAccount : list) {
                Option option = new Option(dictDataAccount.getDictdataName(), dictDataAccount.getDictdataValue());
                if (null != tagsStr){
                    // A comma is added on both sides of the stored list so every entry matches
                    // whole. For example "math,art" becomes ",math,art,", which contains ",art,".
                    if (("," + tagsStr + ",").indexOf("," + option.getOptionName() + ",") != -1) {
                        option.setSelected(true);
                    }
                }
                tagOptions.add(option);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the head image from the headImg value. A path not starting with "http" gets
     * CloudEngine.getfileHostURL() prepended, so "/upload/a.png" becomes host + "/upload/a.png",
     * and a full URL is used as is. Clears flag afterwards.
     */
    private BroadcastReceiver MyAppBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction is compared directly; the filter registered in onCreate admits only this
            // action.
            if (intent.getAction().equals("android.refreshtoheadimg.mineinfo")) {
                Log.d("uuuu", "newintentimg");
                String image = StringUtil.Object2String(DE.getGlobalVar("headImg"));
                String imgUrl = image;
                if (!image.startsWith("http")) {
                    imgUrl = CloudEngine.getfileHostURL() + image;
                }
                BitmapUtils f = getImageFetcherInstance(MineInfoActivity.this);
                f.loadImage(MineInfoActivity.this, imgUrl, linkmanImg);
                flag = false;
            }
        }

    };

    /**
     * Runs before onRestart and onStart when the activity is brought back. setIntent at the end
     * makes the "email" and "phone" extras visible to onStart's getIntent. An "img" extra of "yes"
     * reloads the head image, and a "name" extra of "ok" only clears flag.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (null != intent && "yes".equals(intent.getStringExtra("img"))) {

            Log.d("uuuu", "newintentimg");
            String image = StringUtil.Object2String(DE.getGlobalVar("headImg"));
            String imgUrl = image;
            if (!image.startsWith("http")) {
                imgUrl = CloudEngine.getfileHostURL() + image;
            }
            getImageFetcherInstance(MineInfoActivity.this).loadImage(this, imgUrl, linkmanImg);
            flag = false;
        }
        if (null != intent && "ok".equals(intent.getStringExtra("name"))) {
            flag = false;
        }
        setIntent(intent);


    }

    /**
     * Copies any "email" or "phone" extra of the current intent into the views and clears flag.
     * The intent is kept, so the same extras are applied again on every start until a new intent
     * replaces them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent mCookieIntent = getIntent();
        if (mCookieIntent.getStringExtra("email") != null) {
            email.setText(mCookieIntent.getStringExtra("email"));
            flag = false;
        }
        if (mCookieIntent.getStringExtra("phone") != null) {
            mynumber.setText(mCookieIntent.getStringExtra("phone"));
            flag = false;
        }

    }

    /**
     * Binds views and fills them from DE.getGlobalVar. A null phone, email, dept or sex shows as
     * "". type "T" shows the first type label, and any other value, or null, shows the second. The
     * image URL is built as in the receiver. It ends with getOtherInfo, whose answer reaches
     * mHandler later.
     */
    private void initview() {
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        MyScrollView myscrillv = (MyScrollView) findViewById(R.id.contact_detail_myscrillview);
        myscrillv.setGestureDetector(super.mGestureDetector);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        topTitleTextView = (TextView) findViewById(R.id.common_title_view);
        lin = (View) findViewById(R.id.person_info_name_lin);
        linkmanImg = (ImageView) findViewById(R.id.img_personal_headimg);
        mynumber = (TextView) findViewById(R.id.edit_personal_mynumber);
        email = (TextView) findViewById(R.id.edit_personal_myemail);
        mydepartment = (TextView) findViewById(R.id.edit_personal_mydepartment);
        mytype = (TextView) findViewById(R.id.edit_personal_mytype);
        sex = (TextView) findViewById(R.id.edit_personal_sex);
        offerTel = (TextView) findViewById(R.id.edit_offer_tel);
        // 0 is View.VISIBLE.
        returnButton.setVisibility(0);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        pesonallabel = (View) findViewById(R.id.tv_personalinformation_label);
        topTitleTextView.setText("个人信息");
        mynumber.setText(DE.getGlobalVar("phone") == null ? "" : DE.getGlobalVar("phone").toString());
        email.setText(DE.getGlobalVar("email") == null ? "" : DE.getGlobalVar("email").toString());
        mydepartment.setText(DE.getGlobalVar("dept") == null ? "" : DE.getGlobalVar("dept").toString());
        if (DE.getGlobalVar("type") != null) {
            if (DE.getGlobalVar("type").equals("T"))
                mytype.setText("教职工");
            else
                mytype.setText("学生");
        } else {
            mytype.setText("学生");
        }
        sex.setText(DE.getGlobalVar("sex") != null ? DE.getGlobalVar("sex").toString() : "");
        String image = StringUtil.Object2String(DE.getGlobalVar("headImg"));
        String imgUrl = image;
        if (!image.startsWith("http")) {
            imgUrl = CloudEngine.getfileHostURL() + image;
        }
        Log.d("luxixi", imgUrl);
        BitmapUtils f = getImageFetcherInstance(this);
        f.loadImage(this, imgUrl, linkmanImg);
        findViewById(R.id.offer_tel_lin).setOnClickListener(onClickAvoidForceListener);
        getOtherInfo();
    }


    /**
     * With flag set, the back key starts modifyInfo and still passes the event to the default
     * handling, so the activity does not wait for the save.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)&&flag)
        {
            modifyInfo();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * cloudPams needs a "file" key (local path) and a "filename" key; a missing key throws
     * NullPointerException on toString. The remote name is "HEAD_IMG/" plus the file name, for
     * example "HEAD_IMG/pic_42123.5.JPG". This matches the "/upload/mobile_SC/HEAD_IMG/" path
     * stored in headImg.
     */
    protected void uploadFile(Map<String, Object> cloudPams) {
        String strFileHome = "HEAD_IMG";
        String strPathName = cloudPams.get("file").toString();
        String strFileName = cloudPams.get("filename").toString();
        String sourFile = strFileHome + "/" + strFileName;
        CloudEngine.writeFile(strPathName, sourFile, cloudPams, cloudClallBack);
    }

    /**
     * Adds the returned name under "url" when params is a Map, and posts WHAT_UPLOADFILE with arg1
     * 1 for success or 0 for failure. mHandler was created on the main thread, so handling happens
     * there whichever thread CloudEngine calls back on.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {
        public boolean cloudCallback(String http, Object params, String strNewFileName, boolean success, int arg3, String msg) {
            Message msg1 = Message.obtain();
            if (params instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) params;
                map.put("url", strNewFileName);
                msg1.obj = map;
            } else {
                msg1.obj = strNewFileName;
            }
            msg1.what = WHAT_UPLOADFILE;
            msg1.arg1 = success ? 1 : 0;
            mHandler.sendMessage(msg1);

            return true;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_editor:
                mytype.setEnabled(true);
                mynumber.setEnabled(true);
                mydepartment.setEnabled(true);
                email.setEnabled(true);
                linkmanImg.setEnabled(true);
                sex.setEnabled(true);
                pesonallabel.setEnabled(true);
                lin.setEnabled(true);
                email.setEnabled(true);
                break;
            // Opens the camera-or-gallery dialog. flag is set even if the user then cancels.
            case R.id.person_info_name_lin:
                dialog = new PhotoDialog(MineInfoActivity.this, onClickListener);
                dialog.show();
                flag = true;
                break;
            case R.id.edit_personal_mynumber:
                // The reply, carrying a "phone" extra, is handled under RQ_FLEX_TEL.
                Intent intent = new Intent(MineInfoActivity.this, PersonPhoneSetting.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                flag = true;
                startActivityForResult(intent, RQ_FLEX_TEL);
                break;
            case R.id.edit_personal_myemail:
                // Started without a result, so a new email reaches this screen only through an
                // "email" extra on a later intent, read in onStart.
                Intent intent2 = new Intent(MineInfoActivity.this, PersonalEmailSettig.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                flag = true;
                startActivity(intent2);
                break;
            case R.id.tv_personalinformation_label:
                // Sends the whole tagOptions list with selection state. Result code 10003, checked
                // after the request-code branches in onActivityResult, brings back the edited
                // list. Request code 0 matches none of the named branches, so it also passes
                // through TakePhoto's onActivityResult.
                Intent intent1 = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("options", tagOptions);
                intent1.putExtras(bundle);
                intent1.putExtra("title", "个人标签");
                intent1.setClass(MineInfoActivity.this,
                        MultiSelectActivity.class);
                startActivityForResult(intent1, 0);
                flag = true;
            default:
                break;
        }

    }


    /**
     * Asks queryUserInfo about the current user. A "user" entry that is not a Map makes the cast
     * throw, and that case is reported as GET_OTHERINFO_ERR, the same as a failed call.
     */
    private void getOtherInfo() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("query_user_id", DE.getUserId());
        params.put("user_id", DE.getUserId());
        ServerEngine.serverCall("queryUserInfo", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> map, boolean b, int i, String s1, Map<String, Object> map1) {
                Message msg = Message.obtain();
                if (b) {
                    try {
                        Map<String, Object> user = (Map<String, Object>) map.get("user");
                        msg.obj = user;
                        msg.what = GET_OTHERINFO_OK;
                    } catch (Exception e) {
                        msg.obj = "获取其他信息失败";
                        msg.what = GET_OTHERINFO_ERR;
                    }
                } else {
                    msg.obj = "获取其他信息失败";
                    msg.what = GET_OTHERINFO_ERR;
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    /**
     * Rejects a non-empty email failing isEmail or a non-empty phone failing isNumber, for example
     * "abc" or "138 0000" with its space; empty fields pass. The request itself carries the
     * DE.getGlobalVar values, not the text in the views. A "result" of true posts UPDATE_INFO_OK;
     * anything else posts UPDATE_INFO_ERROR.
     */
    private void modifyInfo() {

        if (email.getText() != null && email.getText().length() > 0 && !isEmail(email.getText().toString())) {
            ToastManager.getInstance(this).showToast("修改失败，请输入正确的邮箱地址！");
            return;
        }

        if (mynumber.getText() != null && mynumber.getText().length() > 0 && !isNumber(mynumber.getText().toString())) {
            ToastManager.getInstance(this).showToast("修改失败，请输入正确的号码！");
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SEX", StringUtil.Object2String(DE.getGlobalVar("sex")));
        params.put("DEPT", StringUtil.Object2String(DE.getGlobalVar("dept")));
        params.put("email", StringUtil.Object2String(DE.getGlobalVar("email")));
        params.put("TYPE", StringUtil.Object2String(DE.getGlobalVar("type")));
        params.put("phone", StringUtil.Object2String(DE.getGlobalVar("phone")));
        ServerEngine.serverCall("updateUserInfo", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String s, Map<String, Object> map, boolean b, int i, String s1, Map<String, Object> map1) {
                Message msg = Message.obtain();
                if (b) {
                    if ((Boolean) map.get("result")) {
                        msg.what = UPDATE_INFO_OK;
                        mHandler.sendMessage(msg);

                    } else {
                        msg.what = UPDATE_INFO_ERROR;
                        mHandler.sendMessage(msg);

                    }
                } else {
                    msg.what = UPDATE_INFO_ERROR;
                    mHandler.sendMessage(msg);
                }
                return true;
            }
        }, false);
    }

    /**
     * Created on the main thread, so each case below may touch views. It is the only place the
     * callbacks' results reach the UI.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UPDATE_INFO_OK:
                    closeProgress();
                    // Maps the shown type label back to its code: the first label gives "T", and
                    // anything else gives "S". MainActivity is then started with refresh "ok".
                    if (StringUtil.Object2String(mytype.getText()).equals("教职工")) {
                        DE.setGlobalVar("type", "T");
                    } else {
                        DE.setGlobalVar("type", "S");
                    }
                    Intent intent = new Intent(MineInfoActivity.this, MainActivity.class);
                    intent.putExtra("refresh", "ok");
                    startActivity(intent);
                    break;
                case UPDATE_INFO_ERROR:
                    closeProgress();
                    break;
                case MODIFY_USER_TAGS_OK:
                    // Stores the new selection in the same comma-joined format initData parses.
                    DE.setGlobalVar("userTags", getTags());
                    showToast("修改用户标签成功");
                    break;

                case MODIFY_USER_TAGS_ERR:
                    showToast("修改用户标签失败");
                    break;
                case IMG_GET:

                    break;
                case WHAT_UPLOADFILE: {
                    // The file is on the server; setImageView now records its path with
                    // updateHeadImg, whose outcome posts WHAT_REFLAS or WHAT_FAIL.
                    if (msg.arg1 == 1) {
                        setImageView(headImg);
                    } else {
                        sendEmptyMessage(WHAT_FAIL);
                    }
                    break;
                }
                case WHAT_REFLAS:
                    ToastManager.getInstance(MineInfoActivity.this).showToast("上传头像成功");
                    BitmapUtils f = getImageFetcherInstance(MineInfoActivity.this);
                    // Both outcomes reload host + headImg, so the view always shows whatever the
                    // server has under the new path.
                    f.loadImage(MineInfoActivity.this, CloudEngine.getfileHostURL() + headImg, linkmanImg);
                    break;
                case WHAT_FAIL:
                    ToastManager.getInstance(MineInfoActivity.this).showToast("上传头像失败");
                    BitmapUtils f1 = getImageFetcherInstance(MineInfoActivity.this);
                    f1.loadImage(MineInfoActivity.this, CloudEngine.getfileHostURL() + headImg, linkmanImg);
                    break;
                case GET_OTHERINFO_OK:
                    Map<String, Object> obj = ((Map<String, Object>) msg.obj);
                    String fixedTel = StringUtil.Object2String(obj.get("fixedTel"));
                    // Shows the placeholder text when fixedTel is empty; the rows are visible (0)
                    // only for type "T", and gone (8) otherwise.
                    offerTel.setText(StringUtil.isEmpty(fixedTel) ? "未设置" : fixedTel);
                    findViewById(R.id.offer_tel_lin).setVisibility((DE.getGlobalVar("type") != null && DE.getGlobalVar("type").equals("T")) ? 0 : 8);
                    findViewById(R.id.flexTel_li).setVisibility((DE.getGlobalVar("type") != null && DE.getGlobalVar("type").equals("T")) ? 0 : 8);
                    break;
                case GET_OTHERINFO_ERR:
                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Checks each character with Character.isDigit, which also accepts non-ASCII digits. "" and
     * "0123" return true, and "+86" returns false.
     */
    public static boolean isNumber(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact match against the two type labels; a null argument throws NullPointerException.
     */
    public static boolean usertype(String str) {
        if (str.equals("教职工") || str.equals("学生")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exact match against the two sex labels; a null argument throws NullPointerException.
     */
    public static boolean isSex(String str) {
        if (str.equals("男") || str.equals("女")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isEmail(String email) {
        if (null == email || "".equals(email)) return true;
        Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");

        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Buttons of PhotoDialog. Every path dismisses the dialog, whether permission is granted or
     * denied.
     */
    private OnClickAvoidForceListener onClickListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View view) {
            switch (view.getId()) {
                case R.id.mine_take_photo:
                    // Needs camera and storage permission. TakePhoto writes the capture to a new
                    // MediaStore entry and reports back through takeSuccess.
                    AndPermission.with(MineInfoActivity.this)
                            .runtime()
                            .permission("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    getTakePhoto().onPickFromCapture(createImageUri());
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    ToastManager.getInstance(MineInfoActivity.this).showToast("请授权相机权限后使用");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                }
                            }).start();
                    break;
                case R.id.mine_choose:
                    // Picks any image type; the result returns to onActivityResult under IMG_GET.
                    AndPermission.with(MineInfoActivity.this)
                            .runtime()
                            .permission("android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    Intent intent2 = new Intent(Intent.ACTION_PICK);
                                    intent2.setType("image/*");
                                    startActivityForResult(intent2, IMG_GET);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            })
                            .onDenied(new Action<List<String>>() {
                                @Override
                                public void onAction(List<String> permissions) {
                                    ToastManager.getInstance(MineInfoActivity.this).showToast("请授权存储权限后使用");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }
                            }).start();
                    break;
                case R.id.mine_cancel:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Inserts an empty row into the external images table when storage is mounted, or else into
     * the internal one, and returns its Uri as the capture target.
     */
    private Uri createImageUri() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
        }
    }


    /**
     * Creates an app-private picture file named by the "yyyyMMdd_HHmmss" timestamp, with no
     * extension. Returns null when that location is not mounted.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = timeStamp;
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }
        return tempFile;
    }

    /**
     * The request code chooses one branch. The result-code checks at the end then run for every
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
            // On Q and above the camera wrote to a content Uri, so a real path is looked up. Below
            // Q the path of the file created by takePictures is used.
            if (isAndroidQ) {
                path = UriToPathUtil.getRealPathFromUriAboveApi19(this, mCameraUri);
            } else {
                if (data != null) {
                    path = data.getStringExtra("result");
                }
                path = mCameraImagePath;
            }

            dialog.dismiss();
            // An empty path means nothing usable was captured, so no upload starts.
            if (!TextUtils.isEmpty(path)) {

                sendPhoto();
            }


        } else if (requestCode == RQ_FLEX_TEL) {
            if (null != data) {
                // Blank extras leave the existing text unchanged.
                if (!StringUtil.isBlank(data.getStringExtra("flexTel"))) {
                    offerTel.setText(data.getStringExtra("flexTel"));
                }
                if (!StringUtil.isBlank(data.getStringExtra("phone"))) {
                    mynumber.setText(data.getStringExtra("phone"));
                }
            }
        } else if (requestCode == IMG_GET) {
            if (resultCode == RESULT_OK) {
                try {
                    Uri tempUri = data.getData();
                    if (!tempUri.toString().startsWith("content://")) {
                        orgfilepath = URLDecoder.decode(tempUri.toString(), "UTF-8").replace("file:", "");
                        File file = new File(orgfilepath);
                        // Text after the last dot, upper-cased: "photo.jpg" gives "JPG".
                        filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
                        length = String.valueOf(file.length());
                    } else {
                        Cursor cursor = this.getContentResolver().query(tempUri, null, null, null, null);
                        try {
                            cursor.moveToFirst();
                            orgfilepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
                            length = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                        } finally {
                            cursor.close();
                        }
                    }
                    // Math.random() * Integer.MAX_VALUE is a double and is appended as text. User
                    // id "42" and a value of 123.5 give "pic_42123.5.JPG".
                    newFilename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
                    BitmapFactory.Options op = new BitmapFactory.Options();
                    op.inJustDecodeBounds = true;
                    Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath, 100, 100);
                    File target = new File(MSCApplication.DISK_PATH_MESSAGE);
                    FileOutputStream out = null;
                    try {
                        if (!target.exists()) {
                            target.mkdirs();
                        }
                        File mfiles = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
                        // Server path of the upload, built from the same file name that uploadFile
                        // sends under "HEAD_IMG/".
                        headImg = "/upload/mobile_SC/HEAD_IMG/" + newFilename;
                        Log.d("tag", headImg);
                        out = new FileOutputStream(mfiles);
                        // Only the extension "PNG" keeps PNG; any other extension is re-encoded as
                        // JPEG at quality 100.
                        if (bm.compress(filetype.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                                100, out)) {
                            out.flush();
                            ISSELECT = 0;
                            Map<String, Object> cloudPams = new HashMap<String, Object>();
                            cloudPams.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
                            cloudPams.put("filename", newFilename);
                            cloudPams.put("length", length);
                            uploadFile(cloudPams);
                            // The global is updated before the upload finishes, so anything
                            // reading headImg from now on sees the new path.
                            DE.setGlobalVar("headImg", headImg);
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastManager.getInstance(this).showToast(e.toString());
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            // Request codes not handled above, including TakePhoto's own, go to TakePhoto, which
            // ends in takeSuccess.
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }

        // result codes returned by the tag selection and settings screens
        if (resultCode == 1) {
            // The tag and settings screens return result code 1 when nothing needs saving.
            flag = false;
        } else if (resultCode == 10003) {
            tagOptions.clear();
            // Expects an "options" extra holding an ArrayList of Option; the list replaces
            // tagOptions entirely before being sent.
            Serializable serializable = data.getSerializableExtra("options");
            ArrayList<Option> optionList = (ArrayList<Option>) serializable;
            tagOptions.addAll(optionList);
            modifyUserTagsAsync();
            flag = false;
        }


    }

    /**
     * Fires the home refresh once per upload, then clears the marker so later pauses stay silent.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (ISSELECT == 0) {
            ISSELECT = 1;
            Intent intent = new Intent();
            intent.setAction("android.refreshtoheadimg.home");
            sendBroadcast(intent);
        }
    }

    /**
     * Sends only userTags to updateUserInfo. The progress shown here is closed in the callback,
     * before the result is posted to mHandler.
     */
    protected void modifyUserTagsAsync() {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("userTags", getTags());
        showProgress();
        ServerEngine.serverCall("updateUserInfo", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String theKeyword, Map<String, Object> data, boolean success, int code, String msg, Map<String, Object> params) {
                closeProgress();
                Message msg1 = Message.obtain();
                msg1.what = success ? MODIFY_USER_TAGS_OK : MODIFY_USER_TAGS_ERR;
                msg1.obj = success ? "设置用户标签成功" : msg;
                mHandler.sendMessage(msg1);
                return true;
            }
        }, false);
    }

    /**
     * Joins the names of selected options with commas and drops the trailing comma. Selecting
     * "math" and "art" gives "math,art", and selecting none gives "".
     */
    private String getTags() {
        StringBuffer sb = new StringBuffer();
        for (Option option : tagOptions) {
            if (option.isSelected()) {
                sb.append(option.getOptionName());
                sb.append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }


    public void takePictures() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            Uri photoURI = null;
            if (isAndroidQ) {
                photoURI = createImageUri();
            } else {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                if (photoFile != null) {
                    mCameraImagePath = photoFile.getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                }
            }
            mCameraUri = photoURI;
            if (mCameraUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
            }
        }
    }


    /**
     * Uploads the image at path the same way the gallery branch does, but takes the size from the
     * file. For "/x/IMG_1.jpeg" the type is "JPEG", so it is re-encoded as JPEG.
     */
    public void sendPhoto() {
        orgfilepath = path;
        File file = new File(orgfilepath);
        filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
        length = String.valueOf(file.length());

        newFilename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
        headImg = "/upload/mobile_SC/HEAD_IMG/" + newFilename;
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inJustDecodeBounds = true;
        Bitmap bm = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath, 100, 100);
        File target = new File(MSCApplication.DISK_PATH_MESSAGE);
        FileOutputStream out = null;
        try {
            if (!target.exists()) {
                target.mkdirs();
            }

            File mfiles = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
            headImg = "/upload/mobile_SC/HEAD_IMG/" + newFilename;
            Log.d("tag", headImg);
            out = new FileOutputStream(mfiles);
            if (bm.compress(filetype.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                ISSELECT = 0;
                Map<String, Object> cloudPams = new HashMap<String, Object>();
                cloudPams.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
                cloudPams.put("filename", newFilename);
                cloudPams.put("length", length);
                uploadFile(cloudPams);
                DE.setGlobalVar("headImg", headImg);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastManager.getInstance(this).showToast(e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Records the uploaded path with updateHeadImg. Success needs the call to succeed and "result"
     * to read "true". Below Q the global is set again to the same url. The outcome posts
     * WHAT_REFLAS or WHAT_FAIL.
     */
    private void setImageView(final String url) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("user_id", DE.getUserId());
        params.put("headImg", url);
        ServerEngine.serverCall("updateHeadImg", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String arg0, Map<String, Object> arg1,
                                          boolean success, int arg3, String arg4, Map<String, Object> arg5) {
                if (success && arg1.get("result") != null && arg1.get("result").toString().equals("true")) {
                    if (!isAndroidQ) {
                        DE.setGlobalVar("headImg", url);
                    }
                    mHandler.sendEmptyMessage(WHAT_REFLAS);
                } else {
                    mHandler.sendEmptyMessage(WHAT_FAIL);

                }
                return true;
            }
        }, false);
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        if (MyAppBroadcastReceiver != null)
            unregisterReceiver(MyAppBroadcastReceiver);
    }

    /**
     * Android calls this overload only for activities persisted across reboots. Both overloads
     * forward to TakePhoto so its pending capture state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        getTakePhoto().onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getTakePhoto().onSaveInstanceState(outState);
    }

    /**
     * Lazily built once. The implementation is bound through TakePhotoInvocationHandler with this
     * activity as InvokeListener, so its permission checks go through invoke.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Assigns path inside the test; a null result or an empty original path returns before
        // sendPhoto.
        if (result == null || TextUtils.isEmpty(path = result.getImage().getOriginalPath())) {
            return;
        }
        sendPhoto();

    }

    @Override
    public void takeFail(TResult result, String msg) {

    }

    @Override
    public void takeCancel() {

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }
}
