/*
 * Shows the details of one public account loaded from the local database by the "public_id" extra,
 * and lets the user subscribe or unsubscribe, turn message receiving on or off, view history, and
 * clear stored messages. onCreate fills the views from the PublicAccount and wires every clickable
 * view to one click listener. That listener starts server calls whose callbacks update the
 * PublicAccount, save it through PublicAccountDao, and post result codes to mHandler, which shows
 * toasts and flips the checkbox. Subscription changes also send refresh broadcasts and then move
 * to the message screen or back to MainActivity.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageHistoryActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * The screen state lives in publicAccount, which onCreate must load before any click can reach the
 * listener. Its subscribe and receive flags are flipped only after the server reports success.
 */
public class PublicNumInfoActivity extends BaseMSCActivity {

    private View returnButton;

    /**
     * These four codes are the only ones mHandler acts on. Each server callback sends exactly one
     * of them, carrying the toast text in msg.obj.
     */
    private final static int WHAT_SET_SUBSCRIBE_OK = 1000;
    private final static int WHAT_SET_SUBSCRIBE_ERR = 1001;
    private final static int WHAT_SET_RECEIVE_OK = 1002;
    private final static int WHAT_SET_RECEIVE_ERR = 1003;

    private TextView topTitleTextView, app_Name, app_Info, app_version,
            app_creator, app_time;
    private ImageView app_Pic,app_pic_offcial;
    private Button publicStatu;
    private CheckBox chekboxMessage;
    /**
     * Stays null only long enough for onCreate to finish the activity. Every later use assumes a
     * loaded account.
     */
    private PublicAccount publicAccount = null;
    private View checkMessage, checkMessageHistory, reciverMessage, clearMessage;
    private CustomDialog clearMsgDialog = null;
    /**
     * Kept as an empty string rather than null when the "sessionId" extra is missing, because it
     * is passed straight to the message delete calls.
     */
    private String sessionId = "";
    private ImageView img_line1,img_line2;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.empty_photo)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .showImageOnFail(R.drawable.empty_photo_load_err).cacheInMemory(true)
            .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(30)).build();
    /**
     * Handles only the codes updateAppHomeStatus sends: 0 shows "added to home page" and 1 shows
     * "adding to home page failed".
     */
    private Handler addHomeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ToastManager.getInstance(PublicNumInfoActivity.this).showToast("添加首页成功");
                    break;
                case 1:
                    ToastManager.getInstance(PublicNumInfoActivity.this).showToast("添加首页失败");
                    break;
            }
            return true;
        }
    });
    /**
     * Created with no Looper during construction, so it is bound to the thread that builds the
     * activity. Server callbacks hand their results here as result codes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SET_RECEIVE_OK:
                    // Flips the checkbox instead of reading publicAccount. It matches the account
                    // because both start equal in onCreate and the receive callback flips
                    // isReceive just before sending this code.
                    chekboxMessage.setChecked(!chekboxMessage.isChecked());
                    sendBroadcast(new Intent("PUBLICNUM_STATE_UPDATE"));
                // WHAT_SET_RECEIVE_OK has no break, so after the flip and broadcast it falls into
                // the shared toast below. All four codes therefore show msg.obj as a toast.
                case WHAT_SET_SUBSCRIBE_OK:
                case WHAT_SET_SUBSCRIBE_ERR:
                case WHAT_SET_RECEIVE_ERR:
                    ToastManager.getInstance(PublicNumInfoActivity.this).showToast(
                            StringUtil.Object2String(msg.obj));
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_public_num);
        StatusBarUtil.setStatuBar(this);
        // A missing extra becomes "", so sessionId is never null.
        sessionId = (this.getIntent().getStringExtra("sessionId") == null ? "" : this.getIntent().getStringExtra("sessionId").toString());
        final String publicid = this.getIntent().getStringExtra("public_id");
        try {
            // A SQLException is only printed. It leaves publicAccount null, which the next check
            // treats the same as an unknown id.
            this.publicAccount = PublicAccountDao.getPublicAccountById(publicid);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Finishes before any view lookup, so none of the fields below are set for a missing
        // account.
        if (this.publicAccount == null) {
            ToastManager.getInstance(PublicNumInfoActivity.this).showToast("未获取到该应用的相关信息，可能已经停用或者处于调试中！");
            this.finish();
            return;
        }
        this.topTitleTextView = (TextView) this.findViewById(R.id.common_title_view);
        this.app_Name = (TextView) this.findViewById(R.id.app_name);
        this.app_Info = (TextView) this.findViewById(R.id.app_info);
        this.app_Pic = (ImageView) this.findViewById(R.id.app_pic);
        this.app_version = (TextView) this.findViewById(R.id.app_version);
        this.app_creator = (TextView) this.findViewById(R.id.app_creator);
        this.app_time = (TextView) this.findViewById(R.id.app_time);
        this.publicStatu = (Button) this.findViewById(R.id.see_public);
        this.chekboxMessage = (CheckBox) this.findViewById(R.id.chkbox_message);
        this.app_pic_offcial = (ImageView) this.findViewById(R.id.app_pic_offcial);
        this.img_line1 = (ImageView) this.findViewById(R.id.img_line1);
        this.img_line2 = (ImageView) this.findViewById(R.id.img_line2);
        this.checkMessageHistory = this.findViewById(R.id.check_message_history);
        this.checkMessage = this.findViewById(R.id.check_message);
        this.reciverMessage = this.findViewById(R.id.reciver_message);
        this.clearMessage = this.findViewById(R.id.clear_message_layout);
        this.findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        // Seeds the checkbox from the stored receive flag. Later toggles in mHandler depend on
        // this starting match.
        this.chekboxMessage.setChecked(this.publicAccount.isReceive());
        // Unsubscribed accounts hide the message, receive and clear rows with their divider lines.
        // Since GONE views get no clicks, the clear dialog is never needed and is not built in
        // that case.
        if (!this.publicAccount.isSubscribeStatus()) {
            this.checkMessage.setVisibility(View.GONE);
            this.reciverMessage.setVisibility(View.GONE);
            this.clearMessage.setVisibility(View.GONE);
            this.img_line1.setVisibility(View.GONE);
            this.img_line2.setVisibility(View.GONE);
        } else {
            // 显示底部弹出的selectlive的对话框
            View view = LayoutInflater.from(this).inflate(
                    R.layout.layout_setting_bottom_dialog, null);
            // Built only for subscribed accounts. The listener calls show() and cancel() on it
            // only from views that exist in this case.
            this.clearMsgDialog = new CustomDialog(this);
            this.clearMsgDialog.setDialogView(view);
            this.clearMsgDialog.setDialogGravity(Gravity.BOTTOM);
            this.clearMsgDialog.setDialogLayout(-1, -2);
            TextView tv = (TextView) view.findViewById(R.id.dioalg_title);
            tv.setText("请选择需要清除的消息时段");
            view.findViewById(R.id.btn_clean_image).setVisibility(View.GONE);
            // All the dialog's buttons share the activity's click listener. They are told apart by
            // view id in onClickAvoidForce.
            view.findViewById(R.id.btn_clean).setOnClickListener(
                    this.onClickAvoidForceListener);
            view.findViewById(R.id.btn_cancel).setOnClickListener(
                    this.onClickAvoidForceListener);
            view.findViewById(R.id.btn_clean_week).setOnClickListener(
                    this.onClickAvoidForceListener);
            view.findViewById(R.id.btn_clean_month).setOnClickListener(
                    this.onClickAvoidForceListener);
        }
        // The account name is used both as the window title and as the name line.
        this.topTitleTextView.setText(this.publicAccount.appName);
        this.app_Name.setText(this.publicAccount.appName);
        this.app_Info.setText(this.publicAccount.funcDesc);
        this.app_version.setText("当前版本："
                + StringUtil.Object2String(this.publicAccount.getValue("appVersion")));
        this.app_time.setText("更新时间： "
                + StringUtil.Object2String(this.publicAccount.getValue("appVersionTime")));
        // Only a null publisher hides the line. Any other value is shown after the "publisher:"
        // label.
        if (this.publicAccount.getValue("publisher") == null) {
            this.app_creator.setVisibility(View.GONE);
        } else {
            this.app_creator.setText("发布者："
                    + StringUtil.Object2String(this.publicAccount.getValue("publisher")));
        }
        this.getImageFetcherInstance(this).loadImage(this, this.publicAccount.headImg, this.app_Pic);
        // The debug and official markers appear only when the stored value is exactly the string
        // "1". Any other value, including null, hides them.
        findViewById(R.id.app_debug_mode).setVisibility("1".equals(this.publicAccount.getValue("debugMode")) ? View.VISIBLE : View.GONE);
        findViewById(R.id.app_office_type).setVisibility("1".equals(this.publicAccount.getValue("isOfficial")) ? View.VISIBLE : View.GONE);
        this.app_pic_offcial.setVisibility("1".equals(this.publicAccount.getValue("isOfficial")) ? View.VISIBLE : View.GONE);
        this.publicStatu.setText(this.publicAccount.isSubscribeStatus() ? "取消关注"
                : "添加应用");

        // Subscribed accounts skip this check, so the button always stays enabled for
        // unsubscribing.
        if ("1".equals(this.publicAccount.getValue("debugMode")) && !this.publicAccount.isSubscribeStatus()) {
            // The debug user list is comma-separated. For example, "u1,u2" with USER_REALID "u2"
            // matches on the second entry and leaves the button usable.
            String[] debugUser = StringUtil.Object2String(this.publicAccount.getValue("debugUser")).split(",");
            boolean isMine = false;
            String user_realid = DE.getGlobalVar("USER_REALID");
            for (int i = 0; i < debugUser.length; i++) {
                if (debugUser[i].equals(user_realid)) {
                    isMine = true;
                    break;
                }
            }
            // A user not in the list cannot subscribe to a debugging app. The button is disabled
            // and given the unclickable background and text.
            if (!isMine) {
                this.publicStatu.setEnabled(false);
                this.publicStatu.setText("应用调试中，不能添加");
                this.publicStatu.setBackgroundResource(R.drawable.btn_unclickable_bg);
            }
        }
        this.publicStatu.setOnClickListener(this.onClickAvoidForceListener);
        this.returnButton.setOnClickListener(onClickAvoidForceListener);
        this.checkMessage.setOnClickListener(this.onClickAvoidForceListener);
        this.publicStatu.setOnClickListener(this.onClickAvoidForceListener);
        this.reciverMessage.setOnClickListener(this.onClickAvoidForceListener);
        this.checkMessageHistory.setOnClickListener(this.onClickAvoidForceListener);
        this.clearMessage.setOnClickListener(this.onClickAvoidForceListener);
    }

    /**
     * All clicks on this screen and its clear dialog are dispatched here by view id. Ids that do
     * not match any case are ignored.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    PublicNumInfoActivity.this.finish();
                    break;
                case R.id.see_public:
                    // Despite the name, this either subscribes or unsubscribes, depending on the
                    // current status.
                    PublicNumInfoActivity.this.getAppUnsubscribe();
                    break;
                case R.id.check_message:
                    PublicNumInfoActivity.this.finish();
                    break;
                case R.id.reciver_message:
                    // Sends the opposite of what the checkbox shows: checked sends "0" to stop
                    // receiving, and unchecked sends "1". The checkbox itself is changed only
                    // after the server agrees, through mHandler.
                    PublicNumInfoActivity.this.reciverMessage(chekboxMessage.isChecked() ? "0" : "1");
                    break;
                case R.id.check_message_history:
                    Intent intent = new Intent();
                    intent.putExtra("publicId", publicAccount.appId);
                    intent.setClass(PublicNumInfoActivity.this, MessageHistoryActivity.class);
                    PublicNumInfoActivity.this.startActivity(intent);
                    break;
                case R.id.clear_message_layout:
                    // Reachable only when subscribed, because the clear row is hidden and the
                    // dialog is left null otherwise.
                    PublicNumInfoActivity.this.clearMsgDialog.show();
                    break;
                case R.id.btn_clean:
                    try {
                        // Deletes the whole session for sessionId and sets
                        // MessageFragment.refreshNow so the message list reloads. On SQLException
                        // only the failure toast is shown.
                        MessageSessionDao.deleteMessageSession(PublicNumInfoActivity.this.sessionId);
                        MessageFragment.refreshNow = true;
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空所有消息成功！", 0);
                    } catch (SQLException e) {
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空所有消息失败！", 0);
                        e.printStackTrace();
                    }
                    PublicNumInfoActivity.this.clearMsgDialog.cancel();

                    break;
                case R.id.btn_clean_week:
                    try {
                        // Deletes this session's messages older than the date from
                        // DateUtil.getDateOneWeekAge. Success and failure each show their own
                        // toast.
                        MessageDao.deleteMessageByTime(DateUtil.getDateOneWeekAge(), PublicNumInfoActivity.this.sessionId);
                        MessageFragment.refreshNow = true;
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空一周前消息成功！", 0);
                    } catch (SQLException e) {
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空一周前消息失败！", 0);
                        e.printStackTrace();
                    }
                    // Every clear option closes the dialog afterwards, whether the delete worked
                    // or not.
                    PublicNumInfoActivity.this.clearMsgDialog.cancel();
                    break;
                case R.id.btn_clean_month:
                    try {
                        // Same as the week option, but the cutoff comes from
                        // DateUtil.getDateOneMonthAge.
                        MessageDao.deleteMessageByTime(DateUtil.getDateOneMonthAge(), PublicNumInfoActivity.this.sessionId);
                        MessageFragment.refreshNow = true;
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空一个月前消息成功！", 0);
                    } catch (SQLException e) {
                        ToastManager.getInstance(PublicNumInfoActivity.this).showToast("清空一个月前消息失败！", 0);
                        e.printStackTrace();
                    }
                    PublicNumInfoActivity.this.clearMsgDialog.cancel();

                    break;
                case R.id.btn_cancel:
                    PublicNumInfoActivity.this.clearMsgDialog.cancel();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Calls "unsubscribe" when currently subscribed and "subscribe" otherwise. The progress
     * indicator shown here is closed first thing in the callback, on success or failure.
     */
    protected void getAppUnsubscribe() {

        Map<String, Object> param = new HashMap<String, Object>();
        final String applyId = this.publicAccount.appId;
        param.put("userId", DE.getUserId());
        param.put("publicId", applyId);
        this.showProgress();
        // The action is chosen from the status before the call. Until the server replies, nothing
        // on the account changes.
        ServerEngine.serverCall(this.publicAccount.isSubscribeStatus() ? "unsubscribe"
                : "subscribe", param, new ServerCallback() {

            @Override
            public boolean serverCallback(String type, Map<String, Object> result,
                                          boolean success, int code, String info,
                                          Map<String, Object> properties) {
                PublicNumInfoActivity.this.closeProgress();
                final Message msg = Message.obtain();
                // Success needs both the success flag and a "result" value whose text is
                // exactly "true". Anything else is reported as a failure.
                if (success && result.get("result") != null
                        && result.get("result").toString().equals("true")) {
                    // The toast text is picked before the status flip below, so a successful
                    // unsubscribe reports removal and a successful subscribe reports adding.
                    msg.obj = PublicNumInfoActivity.this.publicAccount.isSubscribeStatus() ? "移除成功"
                            : "添加成功";
                    msg.what = WHAT_SET_SUBSCRIBE_OK;
                    PublicNumInfoActivity.this.mHandler.sendMessage(msg);
                    // Still the old status here. When it was subscribed, this is an unsubscribe,
                    // so the local session is deleted and the home flag is cleared.
                    if (PublicNumInfoActivity.this.publicAccount.isSubscribeStatus()) {
                        try {
                            MessageSessionDao.deleteMessageSession(PublicNumInfoActivity.this.sessionId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Clears the home flag locally, on the server through
                            // updateAppHomeStatus with "0" (which shows no toast), and saves it.
                            // The account is saved again after the flip below.
                            PublicNumInfoActivity.this.publicAccount.setIsHome("0");
                            PublicNumInfoActivity.this.updateAppHomeStatus(PublicNumInfoActivity.this.publicAccount.getAppId(), "0");
                            PublicAccountDao.updatePublicAccount(PublicNumInfoActivity.this.publicAccount);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A new subscription always starts with message receiving turned on.
                        PublicNumInfoActivity.this.publicAccount.setIsReceive(true);
                    }
                    // The subscribe status is flipped only after a server success. From here on,
                    // isSubscribeStatus reflects the new state.
                    PublicNumInfoActivity.this.publicAccount
                            .setSubscribeStatus(!PublicNumInfoActivity.this.publicAccount
                                    .isSubscribeStatus());
                    try {
                        PublicAccountDao
                                .updatePublicAccount(PublicNumInfoActivity.this.publicAccount);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Three broadcasts tell other screens that app lists, home apps and public
                    // account state have changed.
                    PublicNumInfoActivity.this.sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
                    PublicNumInfoActivity.this.sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                    PublicNumInfoActivity.this.sendBroadcast(new Intent(
                            "PUBLICNUM_STATE_UPDATE"));
                    // True now means the user has just subscribed. The app's message detail screen
                    // opens with appId as the record ids, and this screen closes.
                    if (PublicNumInfoActivity.this.publicAccount.isSubscribeStatus()) {
                        Intent intent = new Intent();
                        intent.putExtra("sessionType", "p2p");
                        intent.putExtra("messtype", "3");
                        intent.putExtra("record_DB_ID", PublicNumInfoActivity.this.publicAccount
                                .appId);
                        intent.putExtra("recordID", PublicNumInfoActivity.this.publicAccount
                                .appId);
                        intent.setClass(PublicNumInfoActivity.this,
                                MessageDetailViewActivity.class);
                        PublicNumInfoActivity.this.startActivity(intent);
                        PublicNumInfoActivity.this.finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("app", "refresh");
                        intent.setClass(PublicNumInfoActivity.this, MainActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and
                        // removes the activities above it. The "app"="refresh" extra travels with
                        // the intent.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PublicNumInfoActivity.this.startActivity(intent);
                    }
                } else {
                    // On failure the account is left unchanged. Because the status is not flipped,
                    // the text matches the attempted action.
                    msg.what = WHAT_SET_SUBSCRIBE_ERR;
                    msg.obj = PublicNumInfoActivity.this.publicAccount.isSubscribeStatus() ? "移除失败！"
                            : "添加失败";
                    PublicNumInfoActivity.this.mHandler.sendMessage(msg);
                }
                return true;
            }
        }, false);
    }

    /**
     * Sends the home flag for one app to the server. A result toast appears only when status is
     * "1"; for "0", the only value passed here, the callback does nothing.
     */
    private void updateAppHomeStatus(String appId, final String status) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("user_id", DE.getUserId());
        param.put("appId", appId);
        param.put("isHome", status);
        ServerEngine.serverCall("updateSingleAppHomeStatus", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> map, boolean b, int i, String s1, Map<String, Object> map1) {
                // The server's success flag alone decides between code 0 and code 1. The result
                // map is not checked.
                if ("1".equals(status)) {
                    if (b) {
                        addHomeHandler.sendEmptyMessage(0);
                    } else {
                        addHomeHandler.sendEmptyMessage(1);
                    }
                }
                return true;
            }
        }, false);
    }

    /**
     * flag is "0" to stop receiving or "1" to receive, as chosen in the click listener. The
     * progress indicator is closed when the server replies.
     */
    protected void reciverMessage(final String flag) {
        Map<String, Object> param = new HashMap<String, Object>();
        final String applyId = this.publicAccount.appId;
        param.put("userId", DE.getUserId());
        param.put("publicId", applyId);
        param.put("flag", flag);
        this.showProgress();
        ServerEngine.serverCall("setMsgReceiveFlag", param, new ServerCallback() {

            @Override
            public boolean serverCallback(String type, Map<String, Object> result,
                                          boolean success, int code, String info,
                                          Map<String, Object> properties) {
                PublicNumInfoActivity.this.closeProgress();
                final Message msg = Message.obtain();
                // Uses the same success test as the subscription call: the success flag plus a
                // "result" value whose text is exactly "true".
                if (success && result.get("result") != null
                        && result.get("result").toString().equals("true")) {
                    // Flips the stored receive flag rather than setting it from flag. It is then
                    // saved, and a SQLException there is only printed.
                    PublicNumInfoActivity.this.publicAccount.setIsReceive(!PublicNumInfoActivity.this.publicAccount.isReceive());
                    try {
                        PublicAccountDao.updatePublicAccount(PublicNumInfoActivity.this.publicAccount);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The toast wording follows flag: "0" gives the cancel-receiving text, and any
                    // other value gives the receiving text.
                    msg.obj = flag.equals("0") ? "设置取消接收成功" : "设置接收成功";
                    msg.what = WHAT_SET_RECEIVE_OK;
                } else {
                    msg.obj = flag.equals("0") ? "设置取消接收失败" : "设置接收失败";
                    msg.what = WHAT_SET_RECEIVE_ERR;
                }
                // Exactly one message goes to mHandler per reply. Only WHAT_SET_RECEIVE_OK also
                // flips the checkbox and broadcasts PUBLICNUM_STATE_UPDATE.
                PublicNumInfoActivity.this.mHandler.sendMessage(msg);
                return true;
            }
        }, false);
    }

}
