/*
 * Lets the user rename a group contact and, for groups whose ORG_TYPE is not "Chat", pick and
 * upload a new head image. The finish button validates the name and calls the server action
 * "updateGrpName". Picking an image scales it, saves a local copy, uploads it through CloudEngine,
 * and then calls "updateGrpHeadImg" with the path held in headImg. Every server and upload
 * callback posts to the single handler. After either change succeeds, the handler updates the
 * local message session and refreshes contacts, then returns the name and headImg to the caller
 * with result code 10011 and closes.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改（讨论组/群）名称和头像
 */
public class UpdateGroupNameActivity extends BaseMSCActivity{

    /**
     * Posted by the rename callback according to its success flag.
     */
    private static final int UPDATE_NAME_OK = 1001;
    private static final int UPDATE_NAME_ERR = 1002;
    /**
     * Passed to updataLoackContacts as the message to send once the contacts refresh succeeds; the
     * handler then returns the result and closes the screen.
     */
    private static final int OK_AFTER_MODEFY = 2001;
    /**
     * Sent when the contact refresh fails; the handler shows a message and the screen stays open.
     */
    private static final int UPDATA_CONTACTS_ERR = 2002;
    private View layoutGroupHeadImg;
    private ImageView ivGroupHeadImg;
    private IconsView iconsView;
    /**
     * Read from the "group" intent extra; initView dereferences it straight away, so the caller
     * must supply it.
     */
    private Contact currentGroup;
    private EditText etGroupName;
    /**
     * Set to 0 once a picked image has been saved and shown.
     */
    private int ISSELECT = 1;
    /**
     * Request code for the image picker, checked in onActivityResult.
     */
    private static final int IMG_GET = 111;
    /**
     * Absolute path of the picked image, resolved either from a file-style URI or from the
     * MediaStore DATA column.
     */
    private String orgfilepath;
    /**
     * Upper-cased extension of orgfilepath; it picks PNG or JPEG compression and ends newFilename.
     */
    private String filetype;
    private String newFilename;
    /**
     * Server-side path of the new head image, set before the upload starts; it is later sent to
     * updateGrpHeadImg, stored as sessionPic and returned to the caller, and stays null if no
     * image was picked.
     */
    private String headImg;
    /**
     * Byte size of the picked image as text, from File.length or the MediaStore SIZE column, sent
     * with the upload.
     */
    private String length;


    /**
     * WHAT_UPLOADFILE means the cloud upload succeeded, WHAT_REFLAS means the server accepted the
     * new head image, and WHAT_FAIL means either step failed.
     */
    private static final int WHAT_UPLOADFILE = 3000;
    private static final int WHAT_REFLAS = 3001;
    private static final int WHAT_FAIL = 3002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_group_name);
        // Must run before initView, which reads currentGroup.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initData() {
        Intent intent=getIntent();
        currentGroup = (Contact)intent.getSerializableExtra("group");
    }

    public void initView() {
        TextView tv_title = (TextView) findViewById(R.id.common_title_view);
        tv_title.setText("修改头像与名称");
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etGroupName = (EditText) findViewById(R.id.et_group_name);
        etGroupName.setText(currentGroup.NAME);
        ivGroupHeadImg = (ImageView) findViewById(R.id.iv_group_head_img);
        iconsView = (IconsView) findViewById(R.id.view_icons);
        layoutGroupHeadImg = findViewById(R.id.layout_group_head_img);
        // "Chat" groups show member icons from the local database with no picker; every other type
        // shows a single clickable head image.
        if("Chat".equals(currentGroup.ORG_TYPE)){
            iconsView.setVisibility(View.VISIBLE);
            layoutGroupHeadImg.setVisibility(View.GONE);
            try {
                // On SQLException the icons stay unset, but the screen still opens.
                currentGroup.headImages = ContactDao.getChatIcons(currentGroup.ID);
                iconsView.setImageIcons(currentGroup.headImages);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            TextView tvTitle=(TextView)findViewById(R.id.common_title_view);
            tvTitle.setText("修改讨论组名称");
        }else{
            getImageFetcherInstance(this).loadImage(this,currentGroup.HEAD_IMG,ivGroupHeadImg);
            ivGroupHeadImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(
                        Intent.ACTION_PICK, null);
                    intent.setType("image/*");
                    startActivityForResult(intent, IMG_GET);
                }
            });
        }

        View tvFinsh = WindowTitleUtil.getRightLayout(this, "完成");
        tvFinsh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String groupName = etGroupName.getText().toString();
                // Accepts lengths 1 to 10: an empty name or an 11-character one shows the toast
                // and sends nothing.
                if(groupName.length()==0||groupName.length()>10){
                    ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("群名称需要2-10个字符");
                    return;
                }
                updateGrpNameAsync(groupName);
            }
        });

    }

    /**
     * 修改群名称
     */
    private void updateGrpNameAsync(final String groupName) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", currentGroup.ID);
        params.put("groupName", groupName);
        // The result is forwarded to the handler rather than acted on here. The handler was
        // created while the activity was constructed, so its messages are handled on the main
        // thread.
        ServerEngine.serverCall("updateGrpName", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String domain,
                                          Map<String, Object> resultMaps, boolean isSuccess,
                                          int result_code, String result_desc,
                                          Map<String, Object> parmaMaps) {

                Message msg = Message.obtain();
                msg.what = isSuccess?UPDATE_NAME_OK:UPDATE_NAME_ERR;
                msg.obj=resultMaps;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    /**
     * The one dispatcher for every asynchronous result; the server and upload callbacks only post
     * here, and all view and database work for those results happens in these cases.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case UPDATE_NAME_OK:
                    ToastManager.getInstance(getApplicationContext()).showToast("修改群名称成功");
                    try {
                        // Group sessions use the id "p2g_" plus the group ID. The stored title is
                        // updated first, and the screen closes only after the contacts refresh
                        // succeeds. If a SQLException is thrown, no refresh runs and the screen
                        // stays open.
                        MessageSession session = MessageSessionDao.queryMsgSessionById("p2g_"+currentGroup.ID);
                        session.title = etGroupName.getText().toString();
                        session.update_time=new Date();
                        MessageSessionDao.updateMessageSession(session);
                        updataLoackContacts(OK_AFTER_MODEFY,msg);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case UPDATE_NAME_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("修改群名称失败");
                    break;

                // Returns the edited name and headImg to the caller with result code 10011.
                case OK_AFTER_MODEFY://成功修改完成
                    Intent intent=new Intent();
                    intent.putExtra("groupName", etGroupName.getText().toString());
                    intent.putExtra("headImg", headImg);
                    setResult(10011, intent);
                    finish();
                    break;
                // Uses the headImg field built before the upload, not the "url" placed in msg.obj
                // by the upload callback.
                case WHAT_UPLOADFILE:


                    setImageView(headImg);
                    break;
                // Stores headImg as the session picture, then follows the same refresh-then-close
                // path as a rename.
                case WHAT_REFLAS:
                    ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("上传头像成功");
                    try {
                        MessageSession msgSession= MessageSessionDao.queryMsgSessionById("p2g_"+currentGroup.ID);
                        msgSession.sessionPic=headImg;
                        msgSession.update_time=new Date();
                        MessageSessionDao.updateMessageSession(msgSession);
                        updataLoackContacts(OK_AFTER_MODEFY,msg);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case WHAT_FAIL:
                    ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("上传头像失败");
                    break;
                case UPDATA_CONTACTS_ERR:
                    ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("更新通讯录失败");
                    break;
            }
            return true;
        }
    });

    /**
     * 重新更新群头像
     */
    private void setImageView(String headImg) {
        // Tells the server the group's new head image path; the result becomes WHAT_REFLAS or
        // WHAT_FAIL.
        Map<String,Object> param=new HashMap<String,Object>();
        param.put("groupId", currentGroup.ID);
        param.put("headImg", headImg);

        ServerEngine.serverCall("updateGrpHeadImg", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String domain, Map<String, Object> data, boolean result,
                                          int code, String desc, Map<String, Object> params) {
                if(result){
                    handler.sendEmptyMessage(WHAT_REFLAS);
                }else{
                    handler.sendEmptyMessage(WHAT_FAIL);
                }
                return true;
            }
        },false);
    }
    /**
     * 从服务器刷新通讯录并更新本地数据库,成功后发送what指定的消息
     */
    private void updataLoackContacts(final int what, final Message msg) {
        // 通讯录同步
        final String userid = DE.getUserRealId();
        Map<String, Object> params = new HashMap<String, Object>();
        // The version is stored per user under the key userid plus "AddressBookVersion". For
        // example, user "u1" reads "u1AddressBookVersion"; if it has never been stored, "0" is
        // sent.
        String addressBookVersion = DE.getGlobalVar(userid
                + "AddressBookVersion");
        if (addressBookVersion == null) {
            addressBookVersion = "0";
        }
        params.put("AddressBookVersion", addressBookVersion);
        // On success the "txl" map from the reply is written to the local contacts and the
        // caller's what is sent. A server failure or any exception while writing sends
        // UPDATA_CONTACTS_ERR instead, so the screen is not closed.
        ServerEngine.serverCall("refreshAdBook", params, new ServerCallback() {

            @SuppressWarnings("unchecked")
            @Override
            public boolean serverCallback(String domain,
                                          Map<String, Object> resultMaps, boolean isSuccess,
                                          int result_code, String result_desc,
                                          Map<String, Object> parmaMaps) {
                Message message = Message.obtain();
                if (isSuccess) {
                    try {
                        DE.getDataEngine().updateLocalDBContacts((Map<String, Object>) resultMaps.get("txl"), true,
                            null, null);
                        message.what = what;
                    } catch (Exception e) {
                        message.what = UPDATA_CONTACTS_ERR;
                    }
                } else {
                    message.what = UPDATA_CONTACTS_ERR;
                }
                handler.sendMessage(message);
                return true;
            }
        }, false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code is ignored.
        if (requestCode == IMG_GET && resultCode == RESULT_OK) {
            try {
                Uri originalUri = data.getData();
                if (!originalUri.toString().startsWith("content://")) {
                    orgfilepath = URLDecoder.decode(originalUri.toString(),"UTF-8").replace("file:", "");
                    File file = new File(orgfilepath);
                    filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
                    length = String.valueOf(file.length());
                } else {
                    // Only the first row is read, and the cursor is closed in finally even if a
                    // column is missing.
                    Cursor cursor = getContentResolver().query(originalUri, null, null, null, null);
                    try {
                        cursor.moveToFirst();
                        orgfilepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        filetype = orgfilepath.substring(orgfilepath.lastIndexOf(".") + 1).toUpperCase();
                        length = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                    } finally {
                        cursor.close();
                    }
                }
                // The random double is appended as text. For example, user id "42" and a value of
                // 1.5E9 give "pic_421.5E9.PNG", so the name can contain exponent notation.
                newFilename = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + filetype;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                Bitmap mBitIcon = null;
                // The decoded bitmap, not the original file, is what gets saved locally and
                // uploaded.
                mBitIcon = BitmapUtils.decodeSampledBitmapFromFile(orgfilepath, 100, 100);
                FileOutputStream fos = null;
                FileInputStream fis = null;
                // Creates the local message directory if it does not exist, before the copy is
                // written into it.
                File savefile = new File(MSCApplication.DISK_PATH_MESSAGE);
                try {
                    if (!savefile.exists()) {
                        savefile.mkdirs();
                    }
                    File file = new File(MSCApplication.DISK_PATH_MESSAGE + newFilename);
                    // Mirrors the upload target "HEAD_IMG/" plus newFilename built in uploadFile,
                    // so both refer to the same file name.
                    headImg = "/upload/mobile_SC/HEAD_IMG/" +newFilename;
                    Log.d("tag", headImg);
                    fos = new FileOutputStream(file);
                    // Saves as JPEG unless the extension is exactly "PNG", at quality 100 in both
                    // cases.
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    if (filetype.equals("PNG")) {
                        format = Bitmap.CompressFormat.PNG;
                    }
                    // Only a successful compress leads to the preview and the upload. The saved
                    // file is read back for the preview, so what is shown matches what is sent. If
                    // compress returns false, nothing is uploaded and no message is shown.
                    if (mBitIcon.compress(format, 100, fos)) {//把位图的内容写到指定的图片文件中去。
                        fos.flush();
                        fis = new FileInputStream(file);
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        this.ivGroupHeadImg.setImageBitmap(bitmap);
                        ISSELECT = 0;
                        Map<String, Object> filemap = new HashMap<String, Object>();
                        filemap.put("file", MSCApplication.DISK_PATH_MESSAGE + newFilename);
                        filemap.put("filename", newFilename);
                        filemap.put("length", length);
                        uploadFile(filemap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("发送失败，图片太大！");
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastManager.getInstance(UpdateGroupNameActivity.this).showToast("选择图片失败");
            }
        }
    }

    /**
     * 上传文件
     */
    protected void uploadFile(Map<String, Object> filemap) {
        // The local path comes from "file" and the remote target is "HEAD_IMG/" plus "filename".
        // The same map is handed to CloudEngine and comes back to the callback as parmaMap.
        String filename = filemap.get("file").toString();
        String targetFile = "HEAD_IMG/" + filemap.get("filename").toString();
        CloudEngine.writeFile(filename, targetFile, filemap, cloudClallBack);

    }
    /**
     * 上传附件回调
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        // When the original map comes back, the upload result is added to it under "url" and the
        // map is posted. Otherwise the result string itself becomes msg.obj.
        @SuppressWarnings("unchecked")
        @Override
        public boolean cloudCallback(String domain, Object parmaMap,
                                     String result, boolean result_flag, int code, String desc) {
            Message msg = Message.obtain();

            Map<String, Object> map = null;
            if (parmaMap instanceof Map) {
                map = (Map<String, Object>) parmaMap;
                map.put("url", result);
                msg.obj = map;
            } else {
                msg.obj = result;
            }
            // Only a successful upload leads to the server head image update with the path built
            // before the upload; a failed one shows the failure message.
            msg.what = result_flag ? WHAT_UPLOADFILE : WHAT_FAIL;
            handler.sendMessage(msg);
            return true;
        }
    };
}
