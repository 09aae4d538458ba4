/*
 * Runs one chat conversation: it finds or creates a MessageSession from the launching Intent,
 * shows that session's stored messages through MessageViewAdapter, and sends text, gallery
 * pictures, camera shots and recorded voice. Local storage is what the screen shows. Each send
 * first writes a pending row through the DAOs, and refreshList reloads the shared list from
 * MessageDao and passes a scroll target to mHandler. Server and upload callbacks post numbered
 * messages to mHandler, which refreshes, positions or toasts on the main thread. Media is uploaded
 * through CloudEngine first; dealAfterUploadMediaFile then swaps the pending row for a server send
 * that carries the returned URL.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.message;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.constant.Constant;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.DES;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.AddMemberContactActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.ContactDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupChatActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupDetailActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupListActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.publicnum.PublicNumInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.task.CreateScheduleActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.ImageAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.ItemMenuApapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.MainPagerAdapter;
import com.meltano.msc.mobilechinacreator.ui.adapter.MessageViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.base.HorizontalListView;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.ui.views.other.BottomPopupView;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.TextUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.download.DownloadFile;
import com.meltano.msc.mobilechinacreator.uitls.notice.NotificationUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.KeyBookDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Message;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSession;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.meltano.msc.mobilechinacreator.uitls.voice.Mp3Recorder;
import com.meltano.msc.mobilechinacreator.uitls.voice.VoicePlay;
import com.meltano.msc.pwdjni.StoreJNI;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 聊天主窗体
 */
public class MessageDetailViewActivity extends BaseMSCActivity implements BottomPopupView.OnPublicViewClick, MessageViewAdapter.OnAddButtonClickListner, TakePhoto.TakeResultListener, InvokeListener {
    /**
     * Message codes for mHandler, so that callbacks off the main thread can trigger list
     * refreshes, toasts and dialogs there. 1001 is the send result and 1000 is the finished
     * upload. The handler also handles the bare codes 7, 9, 10, 20 and 1200, which are described
     * at their cases.
     */
    private static final int WHAT_LISTVIEW_REFRESH = 1002;
    private static final int WHAT_MESSAGE_GET_MORR_ERR = 1003;
    private static final int WHAT_MESSAGE_GET_MORR_OK = 1004;
    private static final int WHAT_MESSAGE_SIGN_OK = 1005;
    private static final int WHAT_MESSAGE_SIGN_ERR = 1006;
    private static final int WHAT_MESSAGE_POST_DELAY = 1007;
    private static final int WHAT_STRANGER_OK = 1008;
    private static final int WHAT_STRANGER_ERR = 1009;
    private static final int ADD_SUCCESS = 1000008;
    private static final int ADD_FAIL = 1000009;
    private static final int WHAT_MESSAGE_SEND_RESULT = 1001;
    private static final int WHAT_UPLOADFILE = 1000;
    /**
     * Scroll targets that refreshList passes through and the handler matches by equality. TOP goes
     * to row 0, BOTTOM goes to the end and NO_CHANGER leaves the scroll alone. SPECIAL is turned
     * into the count of newly loaded rows before it is sent. Any other value is used as a plain
     * row index, so these four must stay outside the range of real positions.
     */
    private static final int LOAD_POSTION_NO_CHANGER = 100000;// 不需要位置改变
    private static final int LOAD_POSTION_TOP = -100003;
    private static final int LOAD_POSTION_BOTTOM = 1000001;
    private static final int LOAD_POSTION_SPECIAL = 1000002;// 特殊处理需要跳转尚未读取到的消息处
    /**
     * Same value as the handler's case 9; takePictures sends it to raise the camera-permission
     * notice.
     */
    private static final int PhotoPermission = 9;
    private TakePhoto takePhoto;
    /**
     * Row counts that refreshList adds to the number already shown. DEFAULT widens the window by
     * ten, REFRESH reloads exactly what is visible, and NEW_COME widens it by one for a message
     * that just arrived or was just written.
     */
    private static final int LOAD_MORE_SIZE_DEFAULT = 10;// 加载刷新个数默认
    private static final int LOAD_MORE_SIZE_REFRESH = 0;// 加载刷新个数默认
    private static final int LOAD_MORE_SIZE_NEW_COME = 1;// 加载刷新个数默认
    private ListView pullLoadListView;
    // 刷新类
    private PullToRefreshView mPullToRefresLayout;

    private EditText sendEditText;
    private Button sendButton;

    private Display ds;

    private VoicePlay voicePlay;//用于语音播放的录音

    private ClipboardManager cmb;

    private DisplayImageOptions options;

    //底部菜单
    private TextView topTitleTextView;
    /**
     * Created only for public sessions whose chat is enabled; handler case 1200 calls
     * createBottomView on it.
     */
    private BottomPopupView bottomPopupView;
    private ImageView msgSwitchBtn;
    private ImageView emojiBtn;
    private ImageView picSendBtn;
    private ImageView voice_message_type;
    private View backBtn;
    private View lin_right_info_btn;
    private ImageView right_info_btn;
    private View bottom_layout_person;
    private View bottom_layout_public;
    private ImageView line;

    private Button pressSpeakBtn;//按住说话
    private ViewPager iconShowViewPager;
    private LinearLayout bottomIndex;
    private View iconShowLayoutView;
    private MainPagerAdapter iconShowViewPagerAdapter;
    /**
     * Invocation kept by invoke while TakePhoto waits for a permission answer.
     */
    private InvokeParam invokeParam;

    private LinearLayout moreMenuLayoutView;// 点击“＋”号弹出来的菜单界面
    private LinearLayout layoutNotice;////更多页面的“发送通知”图标
    private LinearLayout layoutPhotos;////更多页面的“我的相册”图标
    private LinearLayout layoutShoot;////更多页面的“拍摄”图标
    private LinearLayout layoutTask;////更多页面的“任务”图标
    private LinearLayout layoutLocation;////更多页面的“位置”图标

    //长按
    private LinearLayout copy, share, collect, share_group, share_cloud, press_add_calendar;
    /**
     * Long-press action popup; its buttons all act on the msg field set by the long-press
     * listener.
     */
    private PopupWindow pw;
    private ImageView split, split5, split6;
    private Mp3Recorder mRecorder = null; //录音类

    /**
     * Key for every MessageDao and MessageSessionDao lookup on this screen. It is either passed in
     * directly or built as sessionType + "_" + recordID in initDataWhenUICreate.
     */
    private String sessionId = null;
    /**
     * Record ID from the Intent. It is used to create a missing session, as a fallback ID for the
     * contact-detail screen, and by PublicNumBroadcastReceiver before a session exists.
     */
    private String dbrecordDBPKID = null;
    private String dbrecordID = null;
    private static final int LOADCOUNT = 10;

    // 展示的消息列表集合
    private List<Message> list = new ArrayList<Message>();
    /**
     * Holds the same object as list. refreshList clears and refills that list in place, so the
     * handler only needs setDataList and notifyDataSetChanged, not a new adapter.
     */
    private MessageViewAdapter adapter;// 会话消息界面适配器
    /**
     * Message chosen by the latest long press; the popup's copy, share, calendar, cloud and
     * collect actions all read it.
     */
    private Message msg;

    /**
     * Current conversation, or null when initDataWhenUICreate could not find or create one; the
     * click listener returns early on null.
     */
    private MessageSession session = null;
    /**
     * Entry type from the Intent. "4" brings a ready session ID; "0", "1", "2" and "5" are
     * contact-based; anything else is treated as a public account. "1" also returns through
     * GroupChatActivity on back.
     */
    private String messtype = "";

    /**
     * Emoji per pager page. With the seven grid columns set in initIcon that makes three rows, and
     * the emoji click handler multiplies the page index by this value.
     */
    private int pageSize = 21;
    /**
     * Single-button notice dialog whose body is the content TextView; handler cases 7 and 9 fill
     * it for microphone and camera problems.
     */
    private CustomDialog ad;

    /**
     * Time of the last accepted tap on send, 0 until the first one; drives the two-second
     * throttle.
     */
    private long lastOnSendTime = 0L;

    /** 输入的敏感词 */
    private List<String> keyWords = null;
    /** 公众账号对象 */
    private PublicAccount pt = null;

    /**
     * REQUEST_CODE_CAPTURE_CAMEIA is a final field with no initializer, so it has to be assigned
     * here. 6666 keeps it apart from the 2000 and 3000 codes that onActivityResult handles.
     */
    public MessageDetailViewActivity() {
        REQUEST_CODE_CAPTURE_CAMEIA = 6666;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chating_list);
        //拍照初始化
        getTakePhoto().onCreate(savedInstanceState);
        StatusBarUtil.setStatuBar(this);
        isCanGuestReturn = false;
        // num restarts at zero so that, in by-time mode, only the first refreshList call after
        // creation lands on row 0.
        num = 0;
        // 初始化icon
        initIcon();
        flag = false;
        FrameLayout center = (FrameLayout) findViewById(R.id.message_center_linearlayout);
        pressSpeakBtn = (Button) findViewById(R.id.message_say);

        // Builds the shared notice dialog. Its cancel button is hidden and confirm goes to
        // onMenuClickListener, whose custom_confirm case cancels the dialog.
        ad = new CustomDialog(this);
        View view = getLayoutInflater().inflate(R.layout.common_custom, null);
        view.findViewById(R.id.custom_cancel).setVisibility(View.GONE);
        content = ((TextView) view.findViewById(R.id.custom_content));
        ((Button) view.findViewById(R.id.custom_confirm)).setOnClickListener(onMenuClickListener);
        ad.setContentView(view);
        emojiBtn = (ImageView) findViewById(R.id.emoji_pict_send);
        line = (ImageView) findViewById(R.id.emoji_pict_line);
        //初始化录音
        mRecorder = new Mp3Recorder();
        // The recorder gets mHandler, so volume changes and finished recordings come back as
        // handler cases 20 and 10. voicePlay is given the same handler.
        mRecorder.initRecodView(mHandler, center, pressSpeakBtn, this);
        voicePlay = new VoicePlay(null, mHandler, 0);

        sendButton = (Button) findViewById(R.id.message_send);
        sendEditText = (EditText) findViewById(R.id.message_content);

        backBtn = WindowTitleUtil.getLeftBackLayout(this);
        lin_right_info_btn = findViewById(R.id.lin_common_right_function);
        right_info_btn = (ImageView) findViewById(R.id.iv_add);
        backBtn.setVisibility(View.VISIBLE);
        bottom_layout_public = findViewById(R.id.message_operate_for_public);
        bottom_layout_person = findViewById(R.id.message_operate_for_person);
        topTitleTextView = (TextView) findViewById(R.id.common_title_view);
        pullLoadListView = (ListView) findViewById(R.id.load_listView);
        msgSwitchBtn = (ImageView) findViewById(R.id.switch_message_type);
        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.message_center_pull_push_layout);
        picSendBtn = (ImageView) findViewById(R.id.message_pict_send);

        lin_right_info_btn.setVisibility(View.VISIBLE);
        voice_message_type = (ImageView) findViewById(R.id.voice_message_type);
        right_info_btn.setImageResource(R.drawable.contacts_info_icon);
        right_info_btn.setVisibility(View.VISIBLE);
        sendEditText.addTextChangedListener(textWatcher);

        // Touching the input closes the emoji pager and the more menu. Returning false lets the
        // EditText still handle the touch. moreMenuLayoutView is only assigned by initMenu further
        // down, which works because touches arrive after onCreate returns.
        sendEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                iconShowLayoutView.setVisibility(View.GONE);
                moreMenuLayoutView.setVisibility(View.GONE);
                return false;
            }
        });

        // Send stays hidden until textWatcher sees text.
        sendButton.setVisibility(View.GONE);
        emojiBtn.setOnClickListener(onClickAvoidForceListener);
        lin_right_info_btn.setOnClickListener(onClickAvoidForceListener);
        backBtn.setOnClickListener(onClickAvoidForceListener);
        sendButton.setOnClickListener(onClickAvoidForceListener);
        msgSwitchBtn.setOnClickListener(onClickAvoidForceListener);
        picSendBtn.setOnClickListener(onClickAvoidForceListener);
        cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        voice_message_type.setOnClickListener(onClickAvoidForceListener);
        // Popup items all share onClickAvoidForceListener, which tells them apart by view ID.
        View popupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_long_press, null);
        copy = (LinearLayout) popupView.findViewById(R.id.press_copy);
        share = (LinearLayout) popupView.findViewById(R.id.press_share);
        press_add_calendar = (LinearLayout) popupView.findViewById(R.id.press_add_calendar);
        collect = (LinearLayout) popupView.findViewById(R.id.press_collect);
        share_cloud = (LinearLayout) popupView.findViewById(R.id.press_share_cloud);
        share_group = (LinearLayout) popupView.findViewById(R.id.press_share_group);
        split = (ImageView) popupView.findViewById(R.id.image_split1);
        split5 = (ImageView) popupView.findViewById(R.id.image_split5);
        split6 = (ImageView) popupView.findViewById(R.id.image_split6);
        copy.setOnClickListener(onClickAvoidForceListener);
        share.setOnClickListener(onClickAvoidForceListener);
        collect.setOnClickListener(onClickAvoidForceListener);
        share_group.setOnClickListener(onClickAvoidForceListener);
        share_cloud.setOnClickListener(onClickAvoidForceListener);
        press_add_calendar.setOnClickListener(onClickAvoidForceListener);
        ds = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Popup width is 80% of the screen, e.g. 1080 px gives 864 px; height wraps the content.
        pw = new PopupWindow((int) (dm.widthPixels * .8), ViewGroup.LayoutParams.WRAP_CONTENT);
        pw.setContentView(popupView);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // A non-null background is what lets setOutsideTouchable dismiss the popup on outside taps
        // on older Android versions.
        pw.setBackgroundDrawable(new BitmapDrawable());
        if (pw.isShowing()) {
            pw.dismiss();
        }
        // Restores window opacity to 1 through backgroundAlpha whenever the popup closes.
        pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });

        // The adapter also gets this screen as its add-button listener, which leads to
        // onAddButtonClick and the signMass call.
        adapter = new MessageViewAdapter(this, getImageFetcherInstance(this), this);
        adapter.setOnAddButtonClickListner(this);
        pullLoadListView.setDrawSelectorOnTop(true);
        adapter.setDataList(list);
        pullLoadListView.setAdapter(adapter);
        pullLoadListView.setOnItemClickListener(onItemClickAvoidForceListener);
        pullLoadListView.setOnItemLongClickListener(onItemLongClickListener);
        // Only pulling down is enabled. The header refresh clears isInit, so from then on an empty
        // history answer does show its toast.
        mPullToRefresLayout.setEnablePullTorefresh(true);
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                isInit = false;
                pullToRefresh();
            }
        });
        // All three receivers are unregistered in onDestroy. The first listens on the action name
        // returned by DE.getMessageBroadcastName().
        IntentFilter filter = new IntentFilter(DE.getMessageBroadcastName());
        registerReceiver(MessageMainBroadcastReceiver, filter);
        IntentFilter filter1 = new IntentFilter("ContactChangeMessage");
        registerReceiver(ContactChangeBroadcastReceiver, filter1);
        IntentFilter filter2 = new IntentFilter("PUBLICNUM_STATE_UPDATE");
        registerReceiver(PublicNumBroadcastReceiver, filter2);
        // Exceptions from session setup are only logged; the screen still finishes building its
        // menu and permissions.
        try {
            initDataWhenUICreate(getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initMenu();
        // Storage permission gates getMediaPicUri, which fills the recent-photo strip; a denial
        // only shows a toast.
        AndPermission.with(this).runtime().permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).onGranted(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                getMediaPicUri();
            }
        }).onDenied(new Action<List<String>>() {
            @Override
            public void onAction(List<String> data) {
                ToastManager.getInstance(MessageDetailViewActivity.this).showToast("请授权存储权限后使用");
            }
        }).start();
        // 第一次进入该会话页面，需要加载网络仓库
        // isInit stays set until the user pulls, so the answer to this load shows no toast. A
        // screen whose session could not be made has no history to ask for.
        if (isInit && session != null) {
            pullToRefresh();
        }
    }

    /**
     * 下拉刷新事件
     */
    private void pullToRefresh() {
        // Compares stored rows with shown rows. With 25 stored and 10 shown, 15 local rows remain,
        // so ten more are read from the database. Once every stored row is shown, the server is
        // asked for older history instead.
        int messageCount = MessageDao.queryMsgCountBySeesion(sessionId);
        int size = list == null ? 0 : list.size();
        boolean anyHistory = (messageCount - size) > 0;
        if (!anyHistory) {
            // Looks for the first shown message that is neither pending nor failed. A row with no
            // isSucceed value or with "true" qualifies; "wait" and "false" are skipped. firstMsg
            // stays null when nothing qualifies.
            Message firstMsg = null;
            for (Message msg : list) {
                // 获取第一个发送成功的消息
                if (msg.getValue("isSucceed") != null) {
                    if (!"true".equals(msg.getValue("isSucceed"))) {
                        continue;
                    }
                }
                firstMsg = msg;
                break;
            }
            queryHistoryMessage(firstMsg);
        } else {
            refreshList(LOAD_POSTION_SPECIAL, LOAD_MORE_SIZE_DEFAULT);
        }
    }

    /**
     * 查询历史消息
     */
    private void queryHistoryMessage(Message msg) {
        // The history request is made from the current user's side; the receiver and message type
        // come from the session.
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("receiverId", session.oppositeId);
        content.put("messageType", session.sessionType);
        content.put("senderId", DE.getUserId());
        // The timestamp is the session's stored update time, or now when there is none, written as
        // 17 digits from year to milliseconds. If the lookup throws, the request goes out without
        // a timestamp.
        try {
            Date updateTime = MessageDao.queryMessageUpdateTimeBySessionId(session.sess_id);
            if (updateTime != null) {
                content.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(updateTime));
            } else {
                content.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
            }
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        ServerEngine.serverCall("queryHisMessage", content, new ServerCallback() {
            @Override
            public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int code, String codeMsg, Map<String, Object> inParam) {
                // Each returned map is written through
                // MessageSessionDao.updataDBwithSQLiteStatement, the same routine used for locally
                // created messages, so fetched history ends up in the rows that refreshList reads.
                if (isOk) {
                    List<Map<String, Object>> messages = (List<Map<String, Object>>) backParam.get("msg");
                    if (messages != null) {
                        for (int i = 0; i < messages.size(); i++) {
                            Map<String, Object> map = (Map<String, Object>) messages.get(i);
                            try {
                                MessageSessionDao.updataDBwithSQLiteStatement(map);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    android.os.Message msg = android.os.Message.obtain();
                    // A missing or empty list uses the error code. The handler then reloads ten
                    // rows at the top and shows obj, unless this is the first automatic load. A
                    // non-empty list uses the OK code, whose handler ignores obj and keeps the
                    // previously first message in view.
                    if (messages == null || messages.size() == 0) {
                        msg.what = WHAT_MESSAGE_GET_MORR_ERR;
                    } else {
                        msg.what = WHAT_MESSAGE_GET_MORR_OK;
                    }
                    msg.obj = "已经没有更多历史消息了！";
                    mHandler.sendMessage(msg);
                } else {
                    android.os.Message msg = android.os.Message.obtain();
                    msg.what = WHAT_MESSAGE_GET_MORR_ERR;
                    msg.obj = "获取历史消息错误！";
                    mHandler.sendMessage(msg);
                }
                return false;
            }
        });
    }

    /**
     * 查询陌生人或者陌生公众号
     *
     * @param oppositeId
     */
    protected void queryStrangerFriend(String oppositeId) {
        showProgress("正在获取该陌生人信息...");
        // Used when the session is flagged stranger "1": it fetches the user, stores them, and
        // rewrites the session's title and picture.
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("query_user_id", oppositeId);
        showProgress();
        ServerEngine.serverCall("queryUserInfo", content, new ServerCallback() {
            @Override
            public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int errCode, String errMsg, Map<String, Object> inParam) {
                android.os.Message msg = android.os.Message.obtain();
                if (isOk) {
                    if (backParam.get("user") != null) {
                        try {
                            // Stranger contacts are stored under an organisation with PK
                            // "stranger_" plus the current user ID. That organisation is created
                            // the first time it is needed, before the contact is inserted.
                            Contact contact = ContactDao.getContactByPKId("stranger_" + DE.getUserId());
                            if (contact == null) {
                                ContactDao.insertStrangerOrg();
                            }
                            Map<String, Object> user = (Map<String, Object>) backParam.get("user");
                            ContactDao.insertStrangerContactFromNet(user);
                            session.title = StringUtil.Object2String(user.get("userName"));
                            session.sessionPic = StringUtil.Object2String(user.get("headImg"));
                            // Setting stranger to "0" stops initDataWhenUICreate from querying
                            // again the next time this session opens. The ContactChangeMessage
                            // broadcast carries no sessionID, so this screen's own receiver
                            // ignores it.
                            session.putValue("stranger", "0");
                            MessageSessionDao.updateMessageSession(session);
                            session.refresh();
                            MessageFragment.refreshNow = true;
                            msg.what = WHAT_STRANGER_OK;
                            Intent intent = new Intent("ContactChangeMessage");
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            msg.what = WHAT_STRANGER_ERR;
                            e.printStackTrace();
                        }
                    } else {
                        msg.what = WHAT_STRANGER_ERR;
                    }
                } else {
                    msg.what = WHAT_STRANGER_ERR;
                }
                // Every failure path, including a reply with no user, ends in WHAT_STRANGER_ERR,
                // which closes this screen.
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * 查询陌生人或者陌生公众号
     *
     * @param oppositeId
     */
    protected void queryStrangerPublic(String oppositeId) {
        showProgress("正在获取该陌生公众号信息...");
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("appId", oppositeId);
        showProgress();
        ServerEngine.serverCall("getAppById", content, new ServerCallback() {
            @Override
            public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int errCode, String errMsg, Map<String, Object> inParam) {
                android.os.Message msg = android.os.Message.obtain();
                if (isOk) {
                    // Same flow as queryStrangerFriend but for a public account. The app map is
                    // stored through PublicAccountDao, and two app-refresh broadcasts are sent
                    // afterwards.
                    if (backParam.get("app") != null) {
                        try {
                            Map<String, Object> content = (Map<String, Object>) backParam.get("app");
                            PublicAccountDao.insertPublicAccount(content);
                            session.title = StringUtil.Object2String(content.get("appName"));
                            session.sessionPic = StringUtil.Object2String(content.get("headImg"));
                            session.putValue("stranger", "0");
                            MessageSessionDao.updateMessageSession(session);
                            session.refresh();
                            MessageFragment.refreshNow = true;
                            msg.what = WHAT_STRANGER_OK;
                            sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
                            sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                        } catch (Exception e) {
                            msg.what = WHAT_STRANGER_ERR;
                            e.printStackTrace();
                        }
                    } else {
                        msg.what = WHAT_STRANGER_ERR;
                    }
                } else {
                    msg.what = WHAT_STRANGER_ERR;
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * 页面数据初始化特殊加工
     *
     * @param intent
     * @throws Exception
     */
    private synchronized void initDataWhenUICreate(Intent intent) throws Exception {
        // Runs for the first Intent and again for any later one from onNewIntent, so each call
        // overwrites the session fields.
        messtype = intent.getStringExtra("messtype");
        // isbytime switches to date mode. refreshList then loads the messages for date instead of
        // a row window, and onResume stops reloading.
        if (intent.getBooleanExtra("isbytime", false)) {
            IsByTime = true;
            date = (Date) intent.getSerializableExtra("date");
        }
        if (intent.getBooleanExtra("IsFromCampusInfo", false)) {
            IsFromCampusInfo = true;
        }
        if ("4".equals(messtype)) {
            // 获取session集合里面的数据
            sessionId = intent.getStringExtra("sessionId");
            if (sessionId != null) {
                session = MessageSessionDao.queryMsgSessionById(sessionId);
            }
        } else {
            dbrecordDBPKID = intent.getStringExtra("record_DB_ID");
            String sess_type = intent.getStringExtra("sessionType");
            dbrecordID = intent.getStringExtra("recordID");
            // Builds the session key from Intent extras, e.g. sessionType "p2p" and recordID "u7"
            // give "p2p_u7".
            sessionId = sess_type + "_" + dbrecordID;
            session = MessageSessionDao.queryMsgSessionById(sessionId);
            // A missing session is created only when both record IDs are present. Otherwise
            // session stays null and the restartApp branch below runs.
            if (session == null && StringUtil.isBlank(dbrecordDBPKID) == false && StringUtil.isBlank(dbrecordID) == false) {
                String headImg = null;
                String sessionName = null;
                String isActive = null;
                // For contact types, a missing contact returns at once, skipping restartApp and
                // leaving session null. A contact whose ID contains "usergrp" and whose
                // IS_ACTIVATED is "0" gets an inactive session.
                if (("0".equals(messtype) || "1".equals(messtype) || "2".equals(messtype) || "5".equals(messtype))) {
                    Contact contact = ContactDao.getContactByPKId(dbrecordDBPKID);
                    if (contact == null) {
                        return;
                    }
                    headImg = StringUtil.Object2String(contact.HEAD_IMG);
                    sessionName = StringUtil.Object2String(contact.NAME);
                    isActive = "1";
                    if (contact.ID.contains("usergrp") && "0".equals(contact.IS_ACTIVATED)) {
                        isActive = "0";
                    }
                } else {
                    // Any other messtype is looked up as a public account. pt is kept so that
                    // onPause can reset its badge.
                    PublicAccount pt = PublicAccountDao.getPublicAccountById(dbrecordDBPKID);
                    this.pt = pt;
                    headImg = StringUtil.Object2String(pt.headImg);
                    sessionName = StringUtil.Object2String(pt.appName);
                    isActive = "1";
                }
                // The new session starts with empty preview text, the current time and no extra
                // values.
                session = MessageSessionDao.insertMessageSeesion2DB(sessionId, sess_type, dbrecordID, sessionName, "", headImg, isActive, new Date(), null);
            }
        }
        // Opening a session clears its badge, marks it current in MSCApplication and cancels all
        // notifications, then sets the title and adapter.
        if (session != null) {
            session.badgeNumber = 0;
            MSCApplication.getInstance().currentSessionId = session.sess_id;
            NotificationUtils.cancelAllNotification(MessageDetailViewActivity.this);
            MessageSessionDao.updateMessageSession(session);
            session.refresh();
            topTitleTextView.setText(this.session.title);
            adapter.setMessageSession(this.session);
            adapter.setDataList(list);
            msgSwitchBtn.setBackgroundResource(R.drawable.btn_chatting_setmode_keyboard_selector);
            // Session IDs containing "PUB" are public accounts. disableChat "1" hides the whole
            // input area; otherwise BottomPopupView loads the account menu and reports back
            // through handler case 1200.
            if (session.sess_id.contains("PUB")) {
                PublicAccount pt = PublicAccountDao.getPublicAccountById(session.oppositeId);
                this.pt = pt;
                if (pt != null && "1".equals(pt.disableChat)) {
                    this.findViewById(R.id.message_bottom_operate_layout).setVisibility(View.GONE);
                } else {
                    bottom_layout_public.setVisibility(View.VISIBLE);
                    bottom_layout_person.setVisibility(View.GONE);
                    bottomPopupView = new BottomPopupView(this, session.oppositeId, mHandler, this, (ViewGroup) findViewById(R.id.message_operate_for_public), screenWidth);
                    msgSwitchBtn.setBackgroundResource(R.drawable.btn_mmfooter_listtotexticon_selector);
                }
                adapter.setPublicId(session.oppositeId);
            } else if (sessionId.equals("cmd_system")) {
                right_info_btn.setVisibility(View.INVISIBLE);
                mPullToRefresLayout.setEnablePullTorefresh(false);
                this.findViewById(R.id.message_bottom_operate_layout).setVisibility(View.GONE);
            } else if (sessionId.equals("cmd_outerSystem")) {
                right_info_btn.setVisibility(View.INVISIBLE);
                mPullToRefresLayout.setEnablePullTorefresh(false);
                this.findViewById(R.id.message_bottom_operate_layout).setVisibility(View.GONE);
            }
            // A session still flagged stranger "1" fetches its profile; the initial refresh below
            // runs either way.
            if ("1".equals(session.getValue("stranger"))) {
                if (session.sess_id.contains("PUB")) {
                    queryStrangerPublic(session.oppositeId);
                } else {
                    queryStrangerFriend(session.oppositeId);
                }
            }
            // First load shows the newest ten rows and scrolls to the bottom.
            refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_DEFAULT);
        } else {
            // Reached only when no session could be loaded. The contact-missing return above does
            // not get here.
            restartApp();
        }
    }

    /**
     * 上传后服务器返回信息后的特殊处理
     *
     * @param isOk
     * @param url
     * @param inParam
     * @throws SQLException
     */
    private void dealAfterUploadMediaFile(boolean isOk, String url, Map<String, Object> inParam) throws SQLException {
        // Second stage of a media send, run on the main thread from handler case WHAT_UPLOADFILE.
        // On success, the placeholder row named by waitSendId is deleted and a real send goes out
        // with the uploaded URL as its text. inParam is reused for that send, so its waitSendId is
        // replaced by the new row's ID.
        if (inParam == null) {
            return;
        }
        String objId = (String) inParam.get("waitSendId");
        // 结果需要到数据库查找状态
        Message msg = MessageDao.queryMsgByID(objId, sessionId);
        if (isOk) {
            MessageDao.deleteMessageById(objId);
            // 把消息发送到服务器
            sendMesaage2Service(msg.mediaType, url, inParam);
            // The local file is copied into the media cache under the URL, so that
            // Message.getMediaFile(url), as used by playVoice, can find it without downloading.
            if (inParam.get("file") != null) {
                InputStream data = null;
                try {
                    data = new FileInputStream(new File(inParam.get("file").toString()));
                    Message.saveMediaFile(url, DownloadFile.input2byte(data));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // 由发送异常的图标显示发送失败
            MessageDao.updataMessageAddOtherInfo(msg, "isSucceed", "false", new Date());
            // On failure the placeholder stays, marked "false". Its text is still blank, which is
            // how the long-press handler tells an unfinished upload from a failed send.
            inParam.remove("isSucceed");
            refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_REFRESH);
        }
    }

    /**
     * 对象UI消息上屏
     *
     * @param content
     * @param mediaType
     * @throws SQLException
     */
    private String generateMediaMessageForUI(Map<String, Object> content, String mediaType) throws SQLException {
        // Writes a pending placeholder row before any upload, so the message can appear at once.
        // update_time is the adapter's last item time, or now when the adapter has none.
        Date sendTime = null;// 获取一个最后的消息时间作为显示时间
        sendTime = adapter.getLastItemTime();
        if (sendTime == null) {
            sendTime = new Date();
        }
        if (content == null) {
            content = new HashMap<String, Object>();
        }
        content.put("isSucceed", "wait");
        Map<String, Object> contentTmp = new HashMap<String, Object>();
        contentTmp.put("content", content);
        // 该处的id即表示的waitSendId
        String prepareSendID = DE.getUserId() + "_" + session.oppositeId + "_" + session.sessionType + Math.random() * Integer.MAX_VALUE;
        contentTmp.put("id", prepareSendID);
        content.put("senderId", DE.getUserId());
        content.put("receiverId", session.oppositeId);
        content.put("messageType", session.sessionType);
        content.put("mediaType", mediaType);
        // Text stays empty until the upload returns the URL.
        content.put("text", "");
        content.put("waitSendId", prepareSendID);
        content.put("update_time", sendTime);
        if (session.sessionType.equals("p2g")) {
            content.put("groupId", session.oppositeId);
        }
        // Stored wrapped as {id, content}, the same shape as server history. A storage error is
        // logged and the ID is still returned.
        try {
            MessageSessionDao.updataDBwithSQLiteStatement(contentTmp);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Voice placeholders skip this refresh. Picture placeholders show at once by widening the
        // window by one.
        if (!mediaType.equals("audio")) {
            refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_NEW_COME);
        }
        return prepareSendID;
    }

    /**
     * 文件上传
     *
     * @param inParam
     */
    protected void uploadFile(final Map<String, Object> inParam) {
        // Uploads the local file under "test/" plus the generated name and passes inParam along
        // with the request. Needs the "file" and "filename" keys.
        CloudEngine.writeFile(inParam.get("file").toString(), "test/" + inParam.get("filename").toString(), inParam, cloudClallBack);
    }

    /**
     * Only packs the upload result into a WHAT_UPLOADFILE message. When param is a map, the URL is
     * added to it. arg1 is 1 for success and arg2 carries the code.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {
        @Override
        public boolean cloudCallback(String callId, Object param, String url, boolean retCode, int code, String message) {
            android.os.Message mess = android.os.Message.obtain(mHandler, WHAT_UPLOADFILE);
            if (param instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) param;
                map.put("url", url);
                mess.obj = map;
            } else {
                mess.obj = url;
            }
            mess.arg1 = retCode ? 1 : 0;
            mess.arg2 = code;
            mess.sendToTarget();
            return true;
        }
    };

    /**
     * 发送消息到服务端
     *
     * @param mediaType
     * @param text
     * @param extra
     */
    private void sendMesaage2Service(String mediaType, String text, Map<String, Object> extra) {
        // 发送文本检测关键字
        if (mediaType.equals("text")) {
            // Keywords load on the first text send. The key book for the stored version is
            // decrypted with the key from StoreJNI and parsed as a JSON list. If that yields
            // nothing, a keyword refresh is requested without a callback and this message goes out
            // unchecked. keyWords stays null, so the next send tries again.
            if (keyWords == null) {
                String encryptKey = KeyBookDao.queryKeyBooksById(DE.getGlobalVar(DE.getUserId() + "keyBookVersion"));
                String keyString = DES.decryptDES(encryptKey, StoreJNI.stringFromJNI());
                keyWords = (List<String>) DE.fromJson(keyString, List.class);
                // 如果为空，从服务器获取敏感词
                if (keyWords == null) {
                    ServerEngine.serverCall("queryKewordsList", new HashMap<String, Object>(), null);
                }
                if (keyWords != null) {
                    // A match on any keyword shows a toast and returns before anything is stored,
                    // so the text remains in the input for editing.
                    for (String keyWord : keyWords) {
                        if (keyWord != null && text.contains(keyWord)) {
                            ToastManager.getInstance(MessageDetailViewActivity.this).showToast("'" + keyWord + "'为敏感词，请更改后再发送！ ");
                            return;
                        }
                    }
                }
            } else {
                for (String keyWord : keyWords) {
                    if (keyWord != null && text.contains(keyWord)) {
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("'" + keyWord + "'为敏感词，请更改后再发送！ ");
                        return;
                    }
                }
            }
        }
        // 发送之后对结果进行更新操作
        ServerCallback serverCallback = sendCallBack;
        Date sendTime = null;
        sendTime = adapter.getLastItemTime();
        if (sendTime == null) {
            sendTime = new Date();
        }
        // Non-text sends reuse the caller's map, so file, filename and length from an upload or
        // retry stay on the stored row.
        if (extra == null) {
            extra = new HashMap<String, Object>();
        }
        // Stored with isSucceed "wait" until sendCallBack rewrites it to "true" or "false".
        extra.put("isSucceed", "wait");

        Map<String, Object> contentTmp = new HashMap<String, Object>();
        contentTmp.put("content", extra);
        String prepareSendID = DE.getUserId() + "_" + session.oppositeId + "_" + session.sessionType + Math.random() * Integer.MAX_VALUE;
        contentTmp.put("id", prepareSendID);

        extra.put("senderId", DE.getUserId());
        extra.put("waitSendId", prepareSendID);

        extra.put("receiverId", session.oppositeId);
        extra.put("messageType", session.sessionType);
        extra.put("mediaType", mediaType);
        extra.put("text", text);

        if (session.sessionType.equals("p2g")) {
            extra.put("groupId", session.oppositeId);
        }

        extra.put("update_time", sendTime);
        // DE.sendMediaMessage gets the whole {id, content} record and sendCallBack; the callback
        // finds the row again by the waitSendId in inParam.
        DE.sendMediaMessage((HashMap<String, Object>) contentTmp, serverCallback);

        // The input is cleared after every send that passes the keyword check, including media
        // sends and retries.
        if (sendEditText.getText() != null) {
            sendEditText.getText().clear();
        }
    }

    // 输入框按键监听
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text swaps the plus button for send. Empty text brings the plus back, except in
            // a public session with a menu, where the plus stays hidden.
            if (s.length() > 0) {
                int lineHeight = sendEditText.getLineHeight();
                int dd = sendEditText.getLayoutParams().height;
                sendButton.setVisibility(View.VISIBLE);
                picSendBtn.setVisibility(View.GONE);
                Log.d("", "TextHeight->" + sendEditText.getHeight());
                return;
            } else {
                if (session.sess_id.contains("PUB") && IsHaveMenu) {
                    picSendBtn.setVisibility(View.GONE);
                } else {
                    picSendBtn.setVisibility(View.VISIBLE);
                }
                sendButton.setVisibility(View.GONE);
                return;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * 消息发送回调函数
     */
    private ServerCallback sendCallBack = new ServerCallback() {
        @Override
        public boolean serverCallback(String functionName, Map<String, Object> backParam, boolean isOk, int retCode, String errorMsg, Map<String, Object> inParam) {
            // Success needs both isOk and a "result" of "true"; anything else marks the row
            // failed. If no row is found by waitSendId, the method ends without sending the
            // refresh message.
            try {
                String contactType = "false";
                if (backParam != null && backParam.get("result") != null) {
                    contactType = backParam.get("result").toString();
                }
                Message message = MessageDao.queryMsgByID(inParam.get("waitSendId").toString(), sessionId);
                if (message == null) {
                    return false;
                }
                message.state = "true";
                if (isOk && "true".equals(contactType)) {
                    Map<String, Object> sendContent = new HashMap<String, Object>();
                    sendContent.put("isSucceed", "true");
                    sendContent.put("sendTime", backParam.get("sendTime"));
                    Date sendTime = null;
                    // The server's send time replaces the local one and becomes the session's
                    // update time. The session preview becomes a voice label, the message text or
                    // a picture label depending on media type; other types keep the old preview.
                    sendTime = DateUtil.getServceiTime(backParam.get("sendTime"));
                    MessageDao.updataMessageAddOtherInfo(message, sendContent, sendTime);
                    session.update_time = sendTime;
                    if ("audio".equals(message.mediaType.trim())) {
                        session.text = "{语音}";
                    } else if ("text".equals(message.mediaType)) {
                        session.text = StringUtil.Object2String(message.text);
                    } else if ("picture".equals(message.mediaType.trim())) {
                        session.text = "{图片}";
                    }
                    MessageSessionDao.updateMessageSession(session);
                } else {
                    MessageDao.updataMessageAddOtherInfo(message, "isSucceed", "false", new Date());
                }
                message.refresh();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Every reply that found its row reloads the visible rows and scrolls to the bottom.
            mHandler.sendEmptyMessage(WHAT_MESSAGE_SEND_RESULT);
            return false;
        }
    };
    /**
     * Day to show in by-time mode, from the Intent's date extra.
     */
    private Date date;
    /**
     * Adapter of the recent-photo strip; picDataList and the selection map are pushed into it
     * after each change.
     */
    private ImageAdapter imgadapter;
    /**
     * 0=查看所有消息,1=按时间查看消息
     */
    public boolean IsByTime = false;
    /**
     * 校园资讯查看更多过来的
     */
    public boolean IsFromCampusInfo = false;
    /**
     * Horizontal strip of recent photos filled from getMediaPicUri.
     */
    private HorizontalListView gvMembers;
    /**
     * Body text of the notice dialog ad.
     */
    private TextView content;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                case WHAT_LISTVIEW_REFRESH:
                    // obj is the target computed by refreshList: either a sentinel or a row index.
                    final int selectPostion = (Integer) msg.obj;
                    mPullToRefresLayout.onRefreshComplete();
                    closeProgress();
                    adapter.setDataList(list);
                    adapter.notifyDataSetChanged();
                    // post is this handler's own post, so the runnable runs after messages already
                    // queued. The target it re-sends is therefore applied once more after the list
                    // has taken the new data.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            android.os.Message msgTime = android.os.Message.obtain();
                            msgTime.obj = selectPostion;
                            msgTime.what = WHAT_MESSAGE_POST_DELAY;
                            mHandler.sendMessage(msgTime);
                        }
                    });
                    // 刷新后立即定位一次，延迟消息到达后再定位一次
                case WHAT_MESSAGE_POST_DELAY:
                    // An empty list is left unpositioned. BOTTOM aims at list.size(), one past the
                    // last index. SPECIAL has already become a row count, e.g. 10 puts row 10, the
                    // former first message, at the top.
                    int selection = (Integer) msg.obj;
                    if (list != null && list.size() > 0) {
                        if (selection == LOAD_POSTION_TOP) {
                            pullLoadListView.setSelection(0);
                        } else if (selection == LOAD_POSTION_BOTTOM) {
                            pullLoadListView.setSelection(list.size());
                        } else if (selection != LOAD_POSTION_NO_CHANGER) {
                            pullLoadListView.setSelection(selection);
                        }
                    }
                    break;
                case WHAT_UPLOADFILE:
                    // arg1 carries the upload result; obj is the request map, to which
                    // cloudClallBack added "url".
                    boolean retCode = msg.arg1 == 1 ? true : false;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> inParam = (Map<String, Object>) msg.obj;
                    try {
                        dealAfterUploadMediaFile(retCode, inParam.get("url").toString(), inParam);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case WHAT_MESSAGE_SEND_RESULT:
                    mPullToRefresLayout.onRefreshComplete();
                    // 重新加载到最新的数据库里面
                    refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_REFRESH);
                    break;
                case WHAT_MESSAGE_GET_MORR_ERR:
                    mPullToRefresLayout.onRefreshComplete();
                    // An empty or failed history answer still reloads ten rows, positioned at the
                    // top. The toast is skipped during the first automatic load.
                    refreshList(LOAD_POSTION_TOP, LOAD_MORE_SIZE_DEFAULT);
                    if (!isInit) {
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast(msg.obj);
                    }
                    break;
                case WHAT_MESSAGE_GET_MORR_OK:
                    mPullToRefresLayout.onRefreshComplete();
                    // After new history is stored, ten more rows are read and the view keeps the
                    // former first message in place.
                    refreshList(LOAD_POSTION_SPECIAL, LOAD_MORE_SIZE_DEFAULT);
                    break;
                case WHAT_MESSAGE_SIGN_OK:
                    // No break: a successful sign reloads the rows and then falls into the error
                    // case, so both outcomes close the progress and toast obj.
                    refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_REFRESH);
                case WHAT_MESSAGE_SIGN_ERR:
                    closeProgress();
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast(msg.obj);
                    break;
                case ADD_FAIL:
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("收藏失败");
                    break;
                case ADD_SUCCESS:
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("收藏成功");
                    break;
                case WHAT_STRANGER_OK:
                    closeProgress();
                    // Shows the title written by the stranger lookup.
                    topTitleTextView.setText(session.title);
                    break;
                case WHAT_STRANGER_ERR:
                    closeProgress();
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("未获取到该陌生人/公众号信息！");
                    // A stranger whose profile cannot be fetched is not shown; the screen closes.
                    finish();
                    break;
                case 20:
                    // 录音音量变化
                    mRecorder.updateVolumeUI(msg.arg1);
                    break;
                case 1200:
                    // 公众号底部菜单加载结果
                    if (msg.arg1 == 0) {
                        bottomPopupView.createBottomView();
                        msgSwitchBtn.setVisibility(View.VISIBLE);
                        IsHaveMenu = true;
                    } else {
                        if (msg.arg2 == -1) {
                            ToastManager.getInstance(MessageDetailViewActivity.this).showToast("获取底部菜单失败！");
                        }
                        bottom_layout_public.setVisibility(View.GONE);
                        bottom_layout_person.setVisibility(View.VISIBLE);
                        msgSwitchBtn.setBackgroundResource(R.drawable.btn_chatting_setmode_keyboard_selector);
                        picSendBtn.setVisibility(View.VISIBLE);
                        IsHaveMenu = false;
                    }
                    break;
                case 7:
                    // Microphone notice; it is cancelable, so back dismisses it.
                    ad.setCancelable(true);
                    content.setText(" 麦克风没有声音，可能录音权限被被禁止，请到设置-应用程序-示例应用-权限管理中打开!");
                    ad.show();
                    break;
                case 9:
                    ad.setCancelable(true);
                    content.setText(" 无法初始化相机，可能拍摄权限被被禁止，请到设置-应用程序-示例应用-权限管理中打开!");
                    ad.show();
                    // flag becomes true in onPause, in onActivityResult for the camera code and in
                    // takeSuccess. If one of those ran before this message is handled, the notice
                    // closes right after showing.
                    if (flag) {
                        ad.dismiss();
                    }
                    break;
                case 10:
                    // 录音结束，生成语音消息并上传
                    if (msg.arg1 == 3 && mRecorder.getIsSend()) {
                        if (msg.arg2 < 1 || msg.arg2 == 0) {
                            ToastManager.getInstance(MessageDetailViewActivity.this).showToast("录音必须超过一秒");
                            return;
                        }
                        if (msg.arg2 > 20) {
                            ToastManager.getInstance(MessageDetailViewActivity.this).showToast("录音不能超过20秒");
                            return;
                        }
                        Map<String, Object> params = new HashMap<String, Object>();
                        String filePath = ((File) msg.obj).getAbsolutePath();
                        String fileName = ((File) msg.obj).getName();
                        params.put("file", filePath);
                        params.put("filename", fileName);
                        params.put("length", msg.arg2);
                        String id = "";
                        // The placeholder row is written first and its ID is put in params, so
                        // dealAfterUploadMediaFile can replace that row when the upload returns.
                        // If the write throws, the ID stays empty.
                        try {
                            id = generateMediaMessageForUI(params, "audio");
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        params.put("waitSendId", id);
                        uploadFile(params);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * True once this screen has been paused or a camera result has arrived; it closes the
     * camera-permission notice in case 9.
     */
    private boolean flag;

    /**
     * True until the first pull-down; while it is true, WHAT_MESSAGE_GET_MORR_ERR skips its toast.
     */
    private boolean isInit = true;

    /**
     * Whether the public account's bottom menu loaded. Handler case 1200 sets it, and the switch
     * button and textWatcher read it.
     */
    private boolean IsHaveMenu = true;

    /**
     * Counts refreshList calls since onCreate; in by-time mode only the first call positions at
     * row 0.
     */
    private int num = 0;

    /**
     * 注册广播接收
     */
    private BroadcastReceiver MessageMainBroadcastReceiver = new BroadcastReceiver() {
        // Every broadcast on this action widens the window by one and scrolls to the bottom; no
        // session filter is applied.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 加载高刷新通知刷新到达位置的消息
            refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_NEW_COME);
        }
    };
    /**
     * Reloads pt so that the badge reset in onPause writes the current row. Before a session
     * exists, the Intent's record ID is the lookup key.
     */
    private BroadcastReceiver PublicNumBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (session == null) {
                try {
                    pt = PublicAccountDao.getPublicAccountById(dbrecordDBPKID);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    pt = PublicAccountDao.getPublicAccountById(session.oppositeId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when sessionID matches this screen. businessId "updateGrpName" reloads and
            // shows the new group name; any other businessId closes the screen. Broadcasts without
            // a sessionID are ignored.
            String id = intent.getStringExtra("sessionID");
            String name = intent.getStringExtra("businessId");
            if ("updateGrpName".equals(name)) {
                if (id != null && sessionId.equals(id)) {
                    try {
                        MessageSession session = MessageSessionDao.queryMsgSessionById(id);
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("该群组名称被修改为：" + session.title);
                        topTitleTextView.setText(session.title);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (id != null && sessionId.equals(id)) {
                    finish();
                }
            }
        }
    };

    /**
     * 长按监听
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Keeps the pressed message in msg for the popup actions. Returning true at the end
            // stops the press from also firing the item click.
            msg = list.get(position);

            if ("text".equals(msg.mediaType.trim())) {
                split6.setVisibility(View.GONE);
                share_cloud.setVisibility(View.GONE);
                // A failed text is resent at once instead of opening the popup: its row is deleted
                // and a fresh send is made with the same text.
                if ("false".equals(msg.getValue("isSucceed"))) {
                    String text = msg.text;
                    try {
                        MessageDao.deleteMessageById(msg.ID);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    sendMesaage2Service("text", text, null);
                } else {
                    // Copying needs platform API level 14 or higher; lower levels only get a
                    // toast.
                    if (DE.getSDKVersionNumber() >= 14) {
                        copy.setVisibility(View.VISIBLE);

                        split.setVisibility(View.VISIBLE);

                        press_add_calendar.setVisibility(View.VISIBLE);

                        split5.setVisibility(View.VISIBLE);
                        collect.setVisibility(View.VISIBLE);
                        // Collect is hidden when the title shows the system-message session name.
                        if (topTitleTextView.getText().toString().equals("系统消息")) {
                            collect.setVisibility(View.GONE);
                        }
                        pw.showAtLocation(itemView, Gravity.CENTER, 0, 0);
                    } else {
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("您的手机系统版本不支持该复制操作！");
                    }
                }
            } else {
                if ("false".equals(msg.getValue("isSucceed"))) {
                    // Failed media with blank text never finished uploading. Its stored file info
                    // is uploaded again, with the row's own ID as waitSendId. Non-blank text holds
                    // the uploaded URL, so only the server send is repeated, with the file details
                    // copied over.
                    if (StringUtil.isBlank(msg.text)) {
                        msg.putValue("waitSendId", msg.ID);
                        uploadFile(msg.getOtherInfoContentMap());
                    } else {
                        String text = msg.text;
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("file", msg.getValue("file"));
                        params.put("filename", msg.getValue("filename"));
                        params.put("length", msg.length);
                        try {
                            MessageDao.deleteMessageById(msg.ID);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        sendMesaage2Service(msg.mediaType, text, params);
                    }
                } else {
                    // Sent media offers share and collect. Cloud share is hidden for voice, and
                    // copy and calendar are only for text.
                    split6.setVisibility(View.VISIBLE);
                    share_cloud.setVisibility(View.VISIBLE);

                    if ("text".equals(msg.mediaType.trim())) {
                    }
                    if ("audio".equals(msg.mediaType.trim())) {
                        split6.setVisibility(View.GONE);
                        share_cloud.setVisibility(View.GONE);
                    }
                    copy.setVisibility(View.GONE);
                    split.setVisibility(View.GONE);
                    press_add_calendar.setVisibility(View.GONE);
                    split5.setVisibility(View.GONE);
                    pw.showAtLocation(itemView, Gravity.CENTER, 0, 0);
                }

            }

            return true;
        }

    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // A new Intent re-runs session setup on this same instance; errors are only logged.
            initDataWhenUICreate(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Group-list entries ("1") go back through GroupChatActivity with FLAG "CHANGE"
                // before the screen closes.
                if ("1".equals(messtype)) {
                    Intent intent = new Intent(this, GroupChatActivity.class);
                    intent.putExtra("FLAG", "CHANGE");
                    startActivity(intent);
                }
                finishActivity();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void playVoice(View view, Message msg) {
        // 播放音频
        if ("audio".equals(msg.mediaType.trim())) {
            File file = Message.getMediaFile(msg.text);
            if (file != null && file.exists()) {
                voicePlay.startPlay(file.getAbsolutePath());
            } else {
                String file2 = "" + msg.getValue("file");
                File file3 = null;
                if (!StringUtil.isBlank(file2)) {
                    file3 = new File(file2);
                }
                if (file3 != null && file3.exists()) {
                    voicePlay.startPlay(file2);
                } else {
                    voicePlay.startPlay(msg);
                }
            }
        }
    }

    @Override
    protected void onFlingClosed() {
        finishActivity();
    }

    private void finishActivity() {
        // Checks the top task. With more than one activity, the screen just closes and asks
        // MessageFragment to reload. When it is the only one, MainActivity is started first, so
        // leaving the chat does not leave the app.
        ActivityManager manager = ((ActivityManager) this.getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
        if (taskList != null && taskList.get(0).numActivities > 1) {
            MessageFragment.refreshNow = true;
            finish();
        } else {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * File of the latest camera shot: takePictures sets it, takeSuccess overwrites it, and
     * sendPhoto and the camera result read it.
     */
    private String path = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2000 comes back from GroupDetailActivity with the group name; 3000 brings a picked image
        // from DevicePhotoActivity.
        if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("name");
                topTitleTextView.setText(name);
            }
        } else if (requestCode == 3000) {
            if (resultCode == RESULT_OK) {
                sendImg(data.getData(), data);
            }
        }
        // Every code other than the camera one, 2000 and 3000 included, is also handed to
        // TakePhoto for its own capture results. The camera result is sent only if the file at
        // path has data.
        if (requestCode == REQUEST_CODE_CAPTURE_CAMEIA) {
            flag = true;
            ad.dismiss();
            if (new File(path).length() != 0) {
                sendPhoto(Uri.fromFile(new File(path)));
            }
        } else {
            getTakePhoto().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void sendImg(Uri uri, Intent data) {
        String sendUrl = uri.toString();
        // Reads the file path and byte size from the media store row. The extension is the part
        // after the last dot, upper-cased; e.g. "a.png" gives "PNG".
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        String extName = path.substring(path.lastIndexOf(".") + 1).toUpperCase();
        String length = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        cursor.close();
        // Upload name is "pic_" plus the user ID, a random double and the extension.
        String fileName = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + extName;
        // 判断是否需要压缩
        Map<String, Object> params = new HashMap<String, Object>();
        // With a needResize extra, the image is decoded down toward 300x300 and rewritten at
        // quality 100 into the message folder, as PNG for PNG sources and JPEG otherwise; that
        // copy is uploaded. A write error toasts and returns before any placeholder exists.
        if (data.getStringExtra("needResize") != null) {
            Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, 300, 300);
            try {
                File file = new File(MSCApplication.DISK_PATH_MESSAGE);
                if (!file.exists()) {
                    file.mkdir();
                }
                file = new File(MSCApplication.DISK_PATH_MESSAGE + fileName);

                FileOutputStream out = new FileOutputStream(file);
                try {
                    if (bitmap.compress(extName.equals("PNG") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                        out.flush();
                    }
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastManager.getInstance(MessageDetailViewActivity.this).showToast("发送失败，图片获取失败！");
                return;
            }
            params.put("file", MSCApplication.DISK_PATH_MESSAGE + fileName);
        } else {
            params.put("file", path);
        }
        // A bounds-only decode reads width and height without allocating pixels. It always reads
        // the original path, so a resized upload still reports the original dimensions, and length
        // stays the original byte size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("imgWidth", width);
        detail.put("imgHeight", height);
        params.put("detail", DE.toJson(detail));
        params.put("uri", sendUrl);
        params.put("filename", fileName);
        params.put("length", length);
        // Placeholder first, then upload, the same order as for voice messages.
        String prepareID = "";
        try {
            prepareID = generateMediaMessageForUI(params, "picture");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        params.put("waitSendId", prepareID);
        uploadFile(params);
    }

    public void sendPhoto(Uri uri) {
        // uri is only recorded as text; the file read and uploaded is the one at path, and length
        // is its size in bytes. Names always end in ".jpg".
        String sendUrl = uri.toString();

        String fileName = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + ".jpg";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("file", path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("imgWidth", width);
        detail.put("imgHeight", height);
        params.put("detail", DE.toJson(detail));
        params.put("uri", sendUrl);
        params.put("filename", fileName);
        params.put("length", new File(path).length());
        String prepareID = "";
        try {
            prepareID = generateMediaMessageForUI(params, "picture");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        params.put("waitSendId", prepareID);
        uploadFile(params);
    }

    @Override
    public void onPublicClick(Map<String, Object> menu) {
        // Menu type "click" reports a CLICK event with the menu key and expects no reply. "view"
        // opens the URL in WebActivity, with a missing url becoming the text "null". Other types
        // do nothing.
        if (menu.get("type").equals("click")) {
            Map<String, Object> content = new HashMap<String, Object>();
            content.put("eventType", "CLICK");
            content.put("eventKey", menu.get("key"));
            content.put("senderId", DE.getUserId());
            content.put("publicId", session.oppositeId);
            ServerEngine.serverCall("sendEvent", content, null, false);
        } else if (menu.get("type").equals("view")) {
            Intent intentMain = new Intent(MessageDetailViewActivity.this, WebActivity.class);
            intentMain.putExtra("url", "" + menu.get("url"));
            intentMain.putExtra("publicId", adapter.getPublicId());
            startActivity(intentMain);
        }
    }

    /**
     * Requests storage permission and returns picDataList as it stands. onPostExecute then builds
     * the photo strip adapter from that list and the shared selection map.
     */
    class Asynctask extends AsyncTask<Void, Void, List<String>> {

        @Override
        protected List<String> doInBackground(Void... voids) {
            AndPermission.with(MessageDetailViewActivity.this)
                    .runtime()
                    .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            getMediaPicUri();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> data) {
                            ToastManager.getInstance(MessageDetailViewActivity.this).showToast("请授权存储权限后使用");
                        }
                    })
                    .start();
            return picDataList;
        }

        @Override
        protected void onPostExecute(List<String> list) {
            super.onPostExecute(list);
            imgadapter = new ImageAdapter(MessageDetailViewActivity.this, bitmapUtils.getInstance(getApplicationContext()));
            imgadapter.setData(list, map);
            gvMembers.setAdapter(imgadapter);
        }
    }

    /**
     * 发送消息通知重新刷新列表数据
     *
     * @param position 起始位置
     * @param size 新增加载的个数
     */
    private synchronized void refreshList(final int position, final int size) {
        // The window is the shown count plus size, capped at the stored total. With 25 stored and
        // 10 shown, size 10 gives 20; with 20 shown it gives 25. Rows from MessageDao are added in
        // reverse order. For SPECIAL the target becomes the number of added rows, e.g. 20 - 10 =
        // 10.
        num++;
        final int t = position;// 设置临时刷新位置
        final int count = size;// 设置临时刷新个数
        int messageCounts = MessageDao.queryMsgCountBySeesion(sessionId);// 消息总量
        int currentCounts = 0;// 拿出当前所有的值
        currentCounts = list.size();

        final int totalCountTmp = currentCounts + count;
        final int more10 = messageCounts - totalCountTmp;
        final int totalCount = more10 >= 0 ? totalCountTmp : messageCounts;

        try {
            // list is emptied before the query, so a storage error leaves it empty and the handler
            // shows an empty chat. In by-time mode the window arithmetic is not used and every
            // message for date is loaded.
            list.clear();
            List<Message> messagesTmp = null;
            // 消息详情
            if (IsByTime) {
                messagesTmp = MessageDao.queryMessageByDateAndSessionId(date, sessionId);
            } else {
                // 加载刷新数据
                messagesTmp = MessageDao.queryMessageBySessionId(sessionId, 0, totalCount);
            }
            for (int i = messagesTmp.size() - 1; i >= 0; i--) {
                list.add(messagesTmp.get(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        int moveCount = t;
        // In by-time mode the first refresh after onCreate lands on row 0; later refreshes use the
        // passed target.
        if (IsByTime && num == 1) {
            moveCount = 0;
        } else if (t == LOAD_POSTION_SPECIAL) {
            moveCount = totalCount - currentCounts;// 可见范围
        }

        android.os.Message msg = android.os.Message.obtain();
        msg.obj = moveCount;
        msg.what = WHAT_LISTVIEW_REFRESH;
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen closes the more menu. Outside by-time mode it also reloads the
        // rows on screen and jumps to the bottom, picking up messages stored while away.
        if (moreMenuLayoutView.getVisibility() == View.VISIBLE) {
            moreMenuLayoutView.setVisibility(View.GONE);
        }
        if (!IsByTime) {
            refreshList(LOAD_POSTION_BOTTOM, LOAD_MORE_SIZE_REFRESH);
        }
        // The simple class name is recorded as the current activity in MSCApplication; onStop
        // clears it again.
        String calssName = this.getClass().getSimpleName();
        MSCApplication.getInstance().currentAcivity = calssName;
    }

    @Override
    protected void onStart() {
        super.onStart();
        readMessage();
    }

    private void readMessage() {
        try {
            // Collects what MessageDao.queryMessageByState returns for state "false" in this
            // session and reports it in a readMessages call; the reply is ignored. Runs in both
            // onStart and onStop.
            List<String> status = MessageDao.queryMessageByState(sessionId, "false");
            Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put("MSGS", status);
            map3.put("user_id", DE.getUserId());
            ServerEngine.serverCall("readMessages", map3, new ServerCallback() {
                @Override
                public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int code, String codeMsg, Map<String, Object> inParam) {
                    return false;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
        // Clears the current-activity mark, reports read messages once more and cancels the notice
        // dialog.
        MSCApplication.getInstance().currentAcivity = "";
        super.onStop();
        readMessage();
        ad.cancel();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, and the catch absorbs
        // that. sessionId and by-time mode are reset afterwards.
        try {
            unregisterReceiver(MessageMainBroadcastReceiver);
            unregisterReceiver(ContactChangeBroadcastReceiver);
            unregisterReceiver(PublicNumBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sessionId = null;
        IsByTime = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // flag is set first, so a pending camera-permission notice closes. The stored session's
        // badge is zeroed, and for public accounts pt's badge is zeroed too, followed by
        // HOME_APP_MESSAGE_BROADCAST.
        flag = true;
        super.onPause();
        MessageFragment.refreshNow = true;
        try {
            MessageSession ms = MessageSessionDao.queryMsgSessionById(sessionId);
            if (ms != null) {
                ms.badgeNumber = 0;
                MessageSessionDao.updateMessageSession(ms);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ad.cancel();
        if (pt != null) {
            pt.badge = 0;
            try {
                PublicAccountDao.updatePublicAccount(pt);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            sendBroadcast(new Intent("HOME_APP_MESSAGE_BROADCAST"));
        }
    }

    /**
     * 初始化表情显示窗口
     */
    private void initIcon() {
        iconShowViewPager = (ViewPager) findViewById(R.id.icon_show_viewpager);
        iconShowLayoutView = findViewById(R.id.icon_show_viewpager_layout);
        bottomIndex = (LinearLayout) findViewById(R.id.bottomIndex);

        iconShowViewPagerAdapter = new MainPagerAdapter(this);
        iconShowViewPagerAdapter.setTypeFlag(2);
        ArrayList<View> views = new ArrayList<View>();
        // 填充的视图个数，向上取整
        int bottomCount = Constant.getEmoji().size() / pageSize;
        // Rounds up: 50 emoji at 21 per page give 2 full pages plus 8, so 3 pages; 42 give exactly
        // 2; none give 0 pages.
        if (Constant.getEmoji().size() != 0 && pageSize * bottomCount < Constant.getEmoji().size()) {
            bottomCount += 1;
        }
        // 填充视图
        for (int i = 0; i < bottomCount; i++) {
            LinearLayout layoutTmp = new LinearLayout(this);
            GridView gridViewTmp = new GridView(this);
            int countNow = pageSize;
            // Only a short last page gets fewer cells, e.g. 50 - 21 * 2 = 8 on page index 2; full
            // pages use pageSize.
            if (pageSize * bottomCount > Constant.getEmoji().size() && i == bottomCount - 1) {
                countNow = Constant.getEmoji().size() - pageSize * i;
            }
            // 每次循环时对标识符进行赋值
            gridViewTmp.setTag("RetainHeight" + i);

            // Each grid gets the whole emoji list along with its start offset pageSize * i and its
            // cell count.
            gridViewTmp.setAdapter(new ItemMenuApapter(this, Constant.getEmoji(), pageSize * i, countNow));
            gridViewTmp.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridViewTmp.setGravity(Gravity.CENTER);
            // 设置GirdView列宽
            gridViewTmp.setColumnWidth(500);
            // 此属性为设置图标在view内四周的局边距
            gridViewTmp.setPadding(10, 10, 10, 10);
            gridViewTmp.setNumColumns(7);
            // 设置GirdView 各列之间高度间隔
            gridViewTmp.setVerticalSpacing(10);
            // 设置GirdView 各列之间宽度间隔
            gridViewTmp.setHorizontalSpacing(10);
            // 此属性为点击后消除背景
            gridViewTmp.setSelector(new ColorDrawable(Color.TRANSPARENT));
            // 设置表情点击监听
            gridViewTmp.setOnItemClickListener(onGirdItemClickAvoidForceListener);
            gridViewTmp.setHorizontalScrollBarEnabled(false);// 水平滚动条不显示
            layoutTmp.setHorizontalScrollBarEnabled(false);
            layoutTmp.setGravity(Gravity.CENTER);
            layoutTmp.addView(gridViewTmp, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams
                    .MATCH_PARENT));
            views.add(layoutTmp);
        }
        // 设置界面资源适配器
        iconShowViewPagerAdapter.setPagerAdapterDate(views, bottomCount, iconShowViewPager, bottomIndex);
        iconShowViewPager.setAdapter(iconShowViewPagerAdapter);
        iconShowViewPager.setOnPageChangeListener(iconShowViewPagerAdapter);
        iconShowViewPager.setCurrentItem(0, false);
        iconShowViewPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddButtonClick(final String massId, final String msgId) {
        // Signs for mass message massId. On a "true" result the local row msgId gets signState
        // "1". Either outcome reaches the handler as WHAT_MESSAGE_SIGN_OK or
        // WHAT_MESSAGE_SIGN_ERR, with the text to toast in obj.
        showProgress();
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("massId", massId);
        ServerEngine.serverCall("signMass", content, new ServerCallback() {
            @Override
            public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int errCode, String errMsg, Map<String, Object> inParam) {
                android.os.Message msg = android.os.Message.obtain();
                if (isOk) {
                    try {
                        String contactType = "false";
                        if (backParam != null && backParam.get("result") != null) {
                            contactType = backParam.get("result").toString();
                        }
                        if (backParam != null && "true".equals(contactType)) {
                            Message message = MessageDao.queryMsgByID(msgId);
                            MessageDao.updataMessageAddOtherInfo(message, "signState", "1", null);
                            message.refresh();
                            msg.obj = "签收成功！";
                            msg.what = WHAT_MESSAGE_SIGN_OK;
                        } else {
                            msg.what = WHAT_MESSAGE_SIGN_ERR;
                            msg.obj = "签收失败！";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.what = WHAT_MESSAGE_SIGN_ERR;
                        msg.obj = "签收失败！";
                    }
                } else {
                    msg.what = WHAT_MESSAGE_SIGN_ERR;
                    msg.obj = "签收失败！";
                }
                mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

    /**
     * 图标监听
     */
    private AdapterView.OnItemClickListener onGirdItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Turns the page-local cell into an index over the whole emoji list, e.g. page 2, cell
            // 4 gives 2 * 21 + 4 = 46.
            int positionTemp = iconShowViewPager.getCurrentItem() * pageSize + position;
            String iconname = ((ItemMenuApapter) parent.getAdapter()).getItem(positionTemp);
            int cursor = sendEditText.getSelectionStart();
            Editable editable = sendEditText.getText();
            // The last cell of each grid deletes: six characters before the cursor when at least
            // six precede it, otherwise one, and nothing at position 0. Other cells insert what
            // TextUtil.generIcon builds for the icon name at the cursor.
            if (position == ((ItemMenuApapter) parent.getAdapter()).getCount() - 1) {
                if (cursor > 5) {
                    editable.delete(cursor - 6, cursor);
                } else if (cursor > 0) {
                    editable.delete(cursor - 1, cursor);
                }
            } else {
                editable.insert(cursor, TextUtil.generIcon(MessageDetailViewActivity.this, iconname));
            }
        }

    };

    /**
     * 消息点击监听，点击语音消息时播放
     */
    private AdapterView.OnItemClickListener onItemClickAvoidForceListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            // Only person and group chat rows are passed on; playVoice itself acts only on audio.
            Message msg = list.get(position);
            String messageType = msg.messageType;
            if ("p2g".equals(messageType) || "p2p".equals(messageType)) {
                playVoice(itemView, list.get(position));
            }
        }
    };

    /**
     * 所有事件监听，包括 标题栏、编辑框、发送、图片
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            // Every button here needs a session, so taps before one exists do nothing.
            if (session == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.lin_common_right_function:// 点击右边
                    // The info target depends on the session kind. Groups open GroupInfoActivity
                    // and public accounts open PublicNumInfoActivity. "usergrp" sessions open
                    // GroupDetailActivity for result 2000, which returns a new name. Anything else
                    // opens the contact, with the ID falling back from the DB record ID to the
                    // record ID, the opposite ID, then empty.
                    if ("p2g".equals(session.sessionType)) {
                        Intent intent = new Intent();
                        intent.putExtra("groupId", session.oppositeId);
                        intent.putExtra("sessionId", sessionId);
                        intent.setClass(MessageDetailViewActivity.this, GroupInfoActivity.class);
                        MessageDetailViewActivity.this.startActivity(intent);
                    } else if (session.sess_id.contains("PUB")) {
                        Intent intent = new Intent();
                        intent.putExtra("public_id", session.oppositeId);
                        intent.putExtra("sessionId", sessionId);
                        intent.setClass(MessageDetailViewActivity.this, PublicNumInfoActivity.class);
                        MessageDetailViewActivity.this.startActivity(intent);
                    } else if (session.sess_id.contains("usergrp")) {
                        Intent intent = new Intent();
                        intent.putExtra("groupid", session.oppositeId);
                        intent.setClass(MessageDetailViewActivity.this, GroupDetailActivity.class);
                        MessageDetailViewActivity.this.startActivityForResult(intent, 2000);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("IsFromCampusInfo", IsFromCampusInfo);
                        intent.putExtra("id", dbrecordDBPKID != null ? dbrecordDBPKID : dbrecordID != null ? dbrecordID : session.oppositeId != null ? session.oppositeId : "");
                        intent.putExtra("flag", "1");
                        intent.setClass(MessageDetailViewActivity.this, ContactDetailActivity.class);
                        MessageDetailViewActivity.this.startActivity(intent);
                    }
                    break;
                case R.id.message_send:// 点击发送按钮
                    long curTime = System.currentTimeMillis();
                    // Two-second throttle: after a send at 0 ms, a tap at 1,500 ms only toasts and
                    // one at 2,500 ms goes through. The time is recorded before the blank check,
                    // so a blank attempt also restarts the window.
                    if (0 != lastOnSendTime && Math.abs(curTime - lastOnSendTime) <= 2000L) {
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("消息发送太快，请您休息一下!");
                        return;
                    }
                    lastOnSendTime = curTime;
                    if (StringUtil.isBlank(sendEditText.getText().toString())) {// 发送信息为空
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("不能发送空消息!");
                    } else {
                        String contentTmp = sendEditText.getText().toString();
                        sendMesaage2Service("text", contentTmp, null);
                        // The same text is also published through MqttUtil after the send call
                        // returns.
                        MqttUtil.getInstance(MessageDetailViewActivity.this).publish(contentTmp);
                    }
                    break;
                case R.id.message_pict_send:// 点击更多按钮
                    iconShowLayoutView.setVisibility(View.GONE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (moreMenuLayoutView.getVisibility() == View.VISIBLE) {
                        moreMenuLayoutView.setVisibility(View.GONE);
                    } else {
                        imm.hideSoftInputFromWindow(sendEditText.getWindowToken(), 0); //强制隐藏键盘
                        // 根据不同信息类型进行显示不同的功能选项
                        if (session.sessionType.equals("p2p")) {
                            moreMenuLayoutView.setVisibility(View.VISIBLE);
                            layoutNotice.setVisibility(View.GONE);
                            layoutTask.setVisibility(View.VISIBLE);
                        } else {
                            moreMenuLayoutView.setVisibility(View.VISIBLE);
                            layoutNotice.setVisibility(View.VISIBLE);
                            layoutTask.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case R.id.emoji_pict_send:// 点击表情按钮
                    moreMenuLayoutView.setVisibility(View.GONE);
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    //如果图片显示界面处于隐藏状态，则显示图片布局，使输入的表情生效
                    if (iconShowLayoutView.getVisibility() == View.VISIBLE) {
                        imm1.showSoftInput(sendEditText, InputMethodManager.SHOW_FORCED);//如果键盘隐藏则显示
                        iconShowLayoutView.setVisibility(View.GONE);
                    } else {
                        imm1.hideSoftInputFromWindow(sendEditText.getWindowToken(), 0); //强制隐藏键盘
                        iconShowLayoutView.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.switch_message_type:
                    // Public sessions with a menu toggle between the menu bar and the text bar.
                    // Other sessions toggle between press-to-talk and the keyboard, clearing any
                    // typed text when switching to voice.
                    if (session.sess_id.contains("PUB") && IsHaveMenu) {
                        if (bottom_layout_person.getVisibility() == View.VISIBLE) {
                            bottom_layout_public.setVisibility(View.VISIBLE);
                            bottom_layout_person.setVisibility(View.GONE);
                            msgSwitchBtn.setBackgroundResource(R.drawable.btn_mmfooter_listtotexticon_selector);
                            moreMenuLayoutView.setVisibility(View.GONE);
                            voice_message_type.setVisibility(View.GONE);
                            iconShowLayoutView.setVisibility(View.GONE);
                        } else {
                            bottom_layout_public.setVisibility(View.GONE);
                            bottom_layout_person.setVisibility(View.VISIBLE);
                            msgSwitchBtn.setBackgroundResource(R.drawable.btn_mmfooter_texttolisticon_selector);
                            pressSpeakBtn.setVisibility(View.GONE);
                            voice_message_type.setVisibility(View.VISIBLE);
                            sendEditText.setVisibility(View.VISIBLE);
                            emojiBtn.setVisibility(View.VISIBLE);
                        }
                    } else {
                        voice_message_type.setVisibility(View.GONE);
                        if (pressSpeakBtn.getVisibility() != View.VISIBLE) {
                            sendEditText.setVisibility(View.GONE);
                            line.setVisibility(View.GONE);
                            sendEditText.setText("");
                            sendButton.setVisibility(View.GONE);
                            emojiBtn.setVisibility(View.GONE);
                            iconShowLayoutView.setVisibility(View.GONE);
                            moreMenuLayoutView.setVisibility(View.GONE);
                            pressSpeakBtn.setVisibility(View.VISIBLE);
                            msgSwitchBtn.setBackgroundResource(R.drawable.btn_chatting_setmode_voice_selector);

                        } else {
                            line.setVisibility(View.VISIBLE);
                            sendEditText.setVisibility(View.VISIBLE);
                            sendButton.setVisibility(View.GONE);
                            emojiBtn.setVisibility(View.VISIBLE);
                            pressSpeakBtn.setVisibility(View.GONE);
                            msgSwitchBtn.setBackgroundResource(R.drawable.btn_chatting_setmode_keyboard_selector);
                        }
                    }
                    break;
                case R.id.voice_message_type:// 切换语音/文字输入
                    if (pressSpeakBtn.getVisibility() != View.VISIBLE) {
                        pressSpeakBtn.setVisibility(View.VISIBLE);
                        sendEditText.setVisibility(View.GONE);
                        emojiBtn.setVisibility(View.GONE);
                    } else {
                        pressSpeakBtn.setVisibility(View.GONE);
                        sendEditText.setVisibility(View.VISIBLE);
                        emojiBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.common_top_left_layout:// 点击返回键
                    if ("1".equals(messtype)) {
                        Intent intent = new Intent(MessageDetailViewActivity.this, GroupChatActivity.class);
                        intent.putExtra("FLAG", "CHANGE");
                        startActivity(intent);
                    }
                    finishActivity();
                    break;
                case R.id.press_copy:
                    // msg is the message saved by the long press.
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("已成功复制到剪贴板！");
                    cmb.setText(msg.text.toString());
                    pw.dismiss();
                    break;
                case R.id.press_share:
                    // The add-member screen is told this is a message forward and receives the
                    // whole message as a Serializable extra.
                    DE.setAddMemberType("messageTransfer");
                    Intent intent = new Intent(MessageDetailViewActivity.this, AddMemberContactActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("message", msg);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    pw.dismiss();
                    break;
                case R.id.press_share_group:
                    Intent intent2 = new Intent(MessageDetailViewActivity.this, GroupListActivity.class);
                    intent2.putExtra("title", "消息转发");
                    Bundle bundle2 = new Bundle();
                    bundle2.putSerializable("message", msg);
                    intent2.putExtras(bundle2);
                    startActivity(intent2);
                    pw.dismiss();
                    break;
                case R.id.press_add_calendar:
                    Intent intent1 = new Intent(MessageDetailViewActivity.this, CreateScheduleActivity.class);
                    // Opens the schedule editor prefilled with the message text.
                    intent1.putExtra("AddToCalendar", msg.text.toString());
                    startActivity(intent1);
                    break;
                case R.id.press_share_cloud:
                    try {
                        // The sender is looked up into sendName; only text and picture messages
                        // continue to doShare.
                        sendName = ContactDao.getContactById(msg.senderId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    //分享到云
                    if ("text".equals(msg.mediaType.trim())) {
                        doShare(true);
                    }
                    if ("picture".equals(msg.mediaType.trim())) {
                        doShare(false);
                    }
                    pw.dismiss();
                    break;
                case R.id.press_collect:
                    // Favorite request with the type always sent as "p2p". Media messages add
                    // length and their text, which holds the uploaded URL, as url. A failed call
                    // or an empty reply toasts failure.
                    Map<String, Object> content = new HashMap<String, Object>();
                    content.put("senderId", msg.senderId);
                    content.put("messageType", "p2p");
                    content.put("mediaType", msg.mediaType);
                    if (!"text".equals(msg.mediaType.trim())) {
                        content.put("length", msg.length);
                        content.put("url", msg.text);
                    }
                    content.put("content", msg.text);
                    ServerEngine.serverCall("addFavoMessage", content, new ServerCallback() {

                        @Override
                        public boolean serverCallback(String callID, Map<String, Object> backParam, boolean isOk, int code, String codeMsg, Map<String, Object> inParam) {
                            if (!isOk || backParam == null) {
                                mHandler.sendEmptyMessage(ADD_FAIL);
                            } else {
                                mHandler.sendEmptyMessage(ADD_SUCCESS);
                            }
                            return false;
                        }
                    });
                    pw.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更多菜单及提示框按钮监听
     */
    private View.OnClickListener onMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_more_photos:
                    // 发送照片
                    moreMenuLayoutView.setVisibility(View.GONE);
                    // The picked image comes back in onActivityResult under code 3000.
                    Intent i = new Intent();
                    i.setClass(MessageDetailViewActivity.this, DevicePhotoActivity.class);
                    startActivityForResult(i, 3000);
                    break;
                case R.id.layout_more_location:
                    // 发送位置
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("功能尚未开放，敬请期待!");
                    break;
                case R.id.layout_more_shoot:
                    // TakePhoto captures into a new media-store row from createImageUri, and the
                    // result arrives in takeSuccess.
                    getTakePhoto().onPickFromCapture(createImageUri());
                    break;
                case R.id.layout_more_notice:
                    // Notice sending is offered only when the global open_notice value is "true".
                    if (DE.getGlobalVar("open_notice") != null && DE.getGlobalVar("open_notice").equals("true")) {
                        Intent intent = new Intent();
                        intent.putExtra("groupId", session.oppositeId);
                        intent.putExtra("type", "p2g");
                        intent.putExtra("sessionId", sessionId);
                        intent.setClass(MessageDetailViewActivity.this, sendNotificationActivity.class);
                        MessageDetailViewActivity.this.startActivity(intent);
                    } else {
                        ToastManager.getInstance(MessageDetailViewActivity.this).showToast("功能尚未开放，敬请期待!");
                    }
                    break;
                case R.id.layout_more_tasks:
                    // 任务
                    ToastManager.getInstance(MessageDetailViewActivity.this).showToast("功能尚未开放，敬请期待!");
                    break;
                case R.id.more_menu_sendnums:
                    // Each selected photo ID is rebuilt into a media URI and sent with an empty
                    // Intent, so no resize happens. Photos go out in HashMap iteration order, not
                    // tap order, and each selection is cleared as it is sent.
                    Iterator<Map.Entry<String, Boolean>> iters = map.entrySet().iterator();
                    while (iters.hasNext()) {
                        Map.Entry<String, Boolean> entry = iters.next();
                        if (entry.getValue()) {
                            Uri sendUri = Uri.parse("content://media/external/images/media/" + entry.getKey());
                            Intent intent222 = new Intent();
                            sendImg(sendUri, intent222);
                            entry.setValue(false);
                            more_menu_send.setVisibility(View.GONE);
                            layout_menu_down.setVisibility(View.VISIBLE);
                            imgadapter.setData(picDataList, map);
                            imgadapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case R.id.more_menu_cancel:
                    // Clears every selection and restores the default bar.
                    Iterator<Map.Entry<String, Boolean>> iters1 = map.entrySet().iterator();
                    while (iters1.hasNext()) {
                        Map.Entry<String, Boolean> entry = iters1.next();
                        entry.setValue(false);
                        more_menu_send.setVisibility(View.GONE);
                        layout_menu_down.setVisibility(View.VISIBLE);
                        imgadapter.setData(picDataList, map);
                        imgadapter.notifyDataSetChanged();
                    }
                    break;
                case R.id.custom_confirm:
                    ad.cancel();
                    break;
                default:
                    break;
            }
        }
    };

    private void initMenu() {
        transverse_line = this.findViewById(R.id.transverse_line);
        gvMembers = (HorizontalListView) this.findViewById(R.id.gv_members);
        moreMenuLayoutView = (LinearLayout) this.findViewById(R.id.layout_more_menu);
        layoutPhotos = (LinearLayout) this.findViewById(R.id.layout_more_photos);
        layoutLocation = (LinearLayout) this.findViewById(R.id.layout_more_location);
        layoutShoot = (LinearLayout) this.findViewById(R.id.layout_more_shoot);
        layoutNotice = (LinearLayout) this.findViewById(R.id.layout_more_notice);
        layoutTask = (LinearLayout) this.findViewById(R.id.layout_more_tasks);

        layoutPhotos.setOnClickListener(onMenuClickListener);
        layoutTask.setOnClickListener(onMenuClickListener);
        layoutLocation.setOnClickListener(onMenuClickListener);
        layoutShoot.setOnClickListener(onMenuClickListener);
        layoutNotice.setOnClickListener(onMenuClickListener);

        more_menu_send = this.findViewById(R.id.more_menu_send);
        layout_menu_down = this.findViewById(R.id.layout_menu_down);
        more_menu_sendnums = (TextView) this.findViewById(R.id.more_menu_sendnums);
        more_menu_cancel = (TextView) this.findViewById(R.id.more_menu_cancel);
        more_menu_cancel.setOnClickListener(onMenuClickListener);
        more_menu_sendnums.setOnClickListener(onMenuClickListener);
        gvMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View resultView, int position, long id) {
                // The strip item is a media URI, and its last path segment is the ID key that
                // getMediaPicUri stored, e.g. ".../media/42" gives "42". After the toggle the
                // count is rebuilt: any selection shows the send bar with the count, and none
                // restores the default bar and line.
                String POSITIONPATH = (String) parent.getItemAtPosition(position);
                String ID = POSITIONPATH.substring(POSITIONPATH.lastIndexOf("/") + 1);
                if (map.get(ID)) {
                    map.put(ID, false);
                } else {
                    map.put(ID, true);
                }
                imgadapter.setData(picDataList, map);
                imgadapter.notifyDataSetChanged();

                int count = 0;
                more_menu_send.setVisibility(View.GONE);
                layout_menu_down.setVisibility(View.VISIBLE);
                transverse_line.setVisibility(View.VISIBLE);
                Iterator<Map.Entry<String, Boolean>> iters = map.entrySet().iterator();
                while (iters.hasNext()) {
                    Map.Entry<String, Boolean> entry = iters.next();
                    if (entry.getValue()) {

                        transverse_line.setVisibility(View.GONE);
                        layout_menu_down.setVisibility(View.GONE);
                        more_menu_send.setVisibility(View.VISIBLE);
                        count++;
                        more_menu_sendnums.setText("发送图片(" + count + ")");
                    }
                }

            }
        });
    }

    private View transverse_line;
    private View more_menu_send;
    private View layout_menu_down;
    private TextView more_menu_sendnums;
    private TextView more_menu_cancel;

    /**
     * Request code for the camera-intent path; assigned in the constructor.
     */
    private final int REQUEST_CODE_CAPTURE_CAMEIA;
    /**
     * Up to 20 recent image URIs for the strip, filled by getMediaPicUri.
     */
    private List<String> picDataList = new ArrayList<String>();
    /**
     * Media ID string to selected flag, one entry per photo in picDataList.
     */
    private HashMap<String, Boolean> map = new HashMap<String, Boolean>();

    private void getMediaPicUri() {
        String[] projection = {MediaStore.Images.ImageColumns._ID};
        // Newest images come first by descending _ID, and the loop stops after 20 entries. Each ID
        // is added unselected.
        final Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.ImageColumns._ID + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                Uri uri = Uri.parse("content://media/external/images/media/" + id);
                picDataList.add(uri.toString());
                map.put(id + "", false);
                if (picDataList.size() == 20) {
                    break;
                }
            }
            cursor.close();
        }
    }

    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // Created once and wrapped by TakePhotoInvocationHandler with this screen as listener,
            // so the library's permission checks go through invoke before a capture runs.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        if (null != result) {
            // The original path becomes path. The steps then match the camera result in
            // onActivityResult: set flag, close the notice, and send if the file has data.
            path = result.getImage().getOriginalPath();
            if (!TextUtils.isEmpty(path)) {
                flag = true;
                ad.dismiss();
                if (new File(path).length() != 0) {
                    sendPhoto(Uri.fromFile(new File(path)));
                }
            }
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }

    public void takePictures() {
        // Camera-intent path. The shot is written to a file in the message folder named by the
        // current milliseconds and handled in onActivityResult under REQUEST_CODE_CAPTURE_CAMEIA.
        // The permission notice is queued unless flag is already set, and case 9 closes it again
        // if flag turns true first.
        String state = Environment.getExternalStorageState();// 获取内存卡状态
        if (state.equals(Environment.MEDIA_MOUNTED)) {// 判断状态是否正确
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);// 建立意图
            File file = new File(MSCApplication.DISK_PATH_MESSAGE);
            if (!file.exists()) {
                file.mkdir();
            }
            path = MSCApplication.DISK_PATH_MESSAGE + System.currentTimeMillis() + ".jpg";
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
            // 保存在某个路径下
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // 设置该视频的质量是高质量还是低质量
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);// 开启意图
            if (!flag) {
                mHandler.sendEmptyMessage(PhotoPermission);// 发送消息
            }
        } else {
            ToastManager.getInstance(this).showToast("请确认已经插入SD卡");

        }
    }

    // 被分享消息的发送者
    private Contact sendName;

    private void doShare(boolean isText) {
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle,
     * android.os.PersistableBundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Both overloads pass the bundle to TakePhoto so it can save its state; onCreate hands the
        // restored bundle back through getTakePhoto().onCreate.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@linkplain InvokeListener}事件监听
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Asks TakePhoto's PermissionManager about the method being invoked. On WAIT the call is
        // kept in invokeParam until the permission answer arrives.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * 创建并返回临时图片Uri
     */
    private Uri createImageUri() {
        // Inserts an empty image row into external storage when it is mounted, otherwise into
        // internal storage, and returns its URI for the capture.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
        return getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, new ContentValues());
    }
}
