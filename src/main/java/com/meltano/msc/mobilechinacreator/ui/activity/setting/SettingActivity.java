/*
 * Builds the settings menu and routes each row tap to another screen, a dialog or a server call.
 * Server calls for contact resync, version check and logout answer through ServerCallback, which
 * packs a result code and text into a Message for mHandler. The handler closes the progress
 * indicator, then shows a toast, opens the update dialog, or tears down the session. The
 * clear-messages dialog is built once in onCreate; its buttons delete stored messages through the
 * DAOs and flag MessageFragment to refresh. Logout stops the background services before calling
 * the server, and the handler clears local login state whether or not that call succeeds.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.setting;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.broadcast.MessageService;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.dataengine.SpUtils;
import com.meltano.msc.mobilechinacreator.im.MqttUtil;
import com.meltano.msc.mobilechinacreator.service.LocalMsgHandleService;
import com.meltano.msc.mobilechinacreator.ui.activity.friend.FriendSettingActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.login.TouristActivity;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.fragment.MessageFragment;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.CustomDialog;
import com.meltano.msc.mobilechinacreator.ui.views.dialog.UpVersionDialog;
import com.meltano.msc.mobilechinacreator.uitls.DateUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DatabaseHelper;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageSessionDao;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * "设置"Activity
 *
 */

public class SettingActivity extends BaseMSCActivity
{
    // 顶部导航,标题设置
    private TextView topTitleTextView;

    // 设置好友
    private View friendsettinglayout;
    // 顶部导航,左侧返回按钮
    private View returnButton;
    // 设置--清空消息
    private View cleanLayout;
    // 设置--消息提醒
    private View messLayout;
    // 设置--检查更新
    private View checkLayout;
    // 设置--同步通讯录
    private View syncContacts;
    // 设置--字体大小设置
    private View setting_font;

    // 退出登录
    private View logoutButton;

    // 清空消息的dialog
    private CustomDialog clearMsgDialog;

    /**
     * Dispatches on the tapped view's id. The back check is a separate if, so a back tap finishes
     * the activity and then falls through the else-if chain without matching anything.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener()
    {
        @Override
        public void onClickAvoidForce(View v)
        {
            final int vId = v.getId();
            if (vId == R.id.common_top_left_layout)
            {
                finish();
            }
            if (vId == R.id.setting_sync_contacts)
            {
                refreshAdBookForced();
            }
            else if (vId == R.id.setting_friend)
            {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, FriendSettingActivity.class);
                startActivity(intent);
            }
            else if (vId == R.id.setting_clean)
            {
                clearMsgDialog.show();
            }
            else if (vId == R.id.setting_sound)
            {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, MessageRemindActivity.class);
                startActivity(intent);
            }
            else if (vId == R.id.setting_check_update)
            {
                checkNewVersion();
            }
            else if (vId == R.id.lin_btn_loginout)
            {
                new ConfirmDialog(SettingActivity.this, getResources().getString(R.string.hint), getResources()
                        .getString(R.string.logout_message), new OnClickOKListener()
                {
                    @Override
                    public void doOK()
                    {
                        // Before the server is called, the MQTT setting state is set to "ABANDON"
                        // and both background services are stopped. They stay stopped even if the
                        // logout request fails.
                        Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut");
                        showProgress("正在登出...");
                        DE.setMqttSettingState("ABANDON");
                        DE.getApplicationContext().stopService(
                                new Intent(DE.getApplicationContext(), MessageService.class));
                        DE.getApplicationContext().stopService(
                                new Intent(DE.getApplicationContext(), LocalMsgHandleService.class));
                        ServerEngine.serverCall("loginOut", null, new ServerCallback()
                        {
                            @Override
                            public boolean serverCallback(String action, Map<String, Object> params, boolean isSuccess, int code, String msg,
                                                          Map<String, Object> extra)
                            {
                                Message message = Message.obtain();
                                // Both outcomes go to mHandler, and both codes reach the same
                                // teardown case. Only the text differs, and the handler does not
                                // show it.
                                message.what = isSuccess ? LOGIN_OUT_OK : LOGIN_OUT_ERR;
                                message.obj = isSuccess ? "成功注销！" : "注销失败！";
                                mHandler.sendMessage(message);
                                Log.i("", "confirmDialog-doOk-->正在登出，调用接口loginOut" + "  完成！");
                                return true;
                            }
                        });
                    }

                    @Override
                    public void doCancel()
                    {

                    }
                }).show();
            }
        }

        // Asks the server for a forced address-book refresh, sending the current Date as
        // "appVersion". The result text always reaches mHandler under CONTACT_FOCES_UPDATE_RESULT,
        // so a toast appears in every case.
        private void refreshAdBookForced()
        {
            SettingActivity.this.showProgress();
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appVersion", new Date());
            ServerEngine.serverCall("refreshAdBookForced", params, new ServerCallback()
            {
                @Override
                public boolean serverCallback(String action, Map<String, Object> params, boolean isSuccess, int code,
                                              String msg, Map<String, Object> extra)
                {
                    Message message = Message.obtain();
                    if (isSuccess)
                    {
                        try
                        {
                            // The response must carry a "txl" map holding "version" and "updates".
                            // A missing map or a wrong type throws, which is caught below and
                            // reported as a storage failure.
                            Map<String, Object> updata_txl = (Map) params.get("txl");
                            String version = (String) updata_txl.get("version");
                            List<Map<String, Object>> updates = (List<Map<String, Object>>) updata_txl.get("updates");
                            if (updates != null)
                            {
                                // The version is stored per user, keyed by the real user id
                                // followed by "AddressBookVersion".
                                DE.setGlobalVar(DE.getUserRealId() + "AddressBookVersion", version);
                                ContactDao.updataDBwithSQLiteStatement(updates, true);
                                // Contact listeners are notified only when at least one update was
                                // applied; an empty list still counts as success.
                                if (updates.size() > 0)
                                {
                                    Intent contactDBChanged = new Intent("ContactChangeMessage");
                                    sendBroadcast(contactDBChanged);
                                }
                            }
                            message.obj = "更新通讯录成功！";
                        }
                        catch (Exception e)
                        {
                            message.obj = "更新入库失败！";
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        message.obj = "获取数据失败！";
                    }
                    message.what = CONTACT_FOCES_UPDATE_RESULT;
                    mHandler.sendMessage(message);
                    return true;
                }
            }, false);
        }
    };

    // 清空消息对话框监听器
    private OnClickAvoidForceListener dialogListener = new OnClickAvoidForceListener()
    {
        @Override
        public void onClickAvoidForce(View view)
        {
            int buttonId = view.getId();
            // The three delete buttons share one pattern: delete, set MessageFragment.refreshNow
            // so the message list reloads, toast the outcome, then close the dialog. A
            // SQLException still closes the dialog after the failure toast.
            if (buttonId == R.id.btn_clean)
            {
                try
                {
                    MessageSessionDao.deleteMessageSessionAll();
                    MessageFragment.refreshNow = true;// 消息界面刷新
                    ToastManager.getInstance(SettingActivity.this).showToast("清空所有消息成功！", Toast.LENGTH_SHORT);
                }
                catch (SQLException e)
                {
                    ToastManager.getInstance(SettingActivity.this).showToast("清空所有消息失败！", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();
            }
            else if (buttonId == R.id.btn_cancel)
            {
                clearMsgDialog.cancel();
            }
            else if (buttonId == R.id.btn_clean_week)
            {
                try
                {
                    // Only messages older than the date returned by DateUtil.getDateOneWeekAge are
                    // removed.
                    MessageDao.deleteMessageByTime(DateUtil.getDateOneWeekAge());
                    MessageFragment.refreshNow = true;// 消息界面刷新
                    ToastManager.getInstance(SettingActivity.this).showToast("清空一周前消息成功！", Toast.LENGTH_SHORT);
                }
                catch (SQLException e)
                {
                    ToastManager.getInstance(SettingActivity.this).showToast("清空一周前消息失败！", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();
            }
            else if (buttonId == R.id.btn_clean_month)
            {
                try
                {
                    MessageDao.deleteMessageByTime(DateUtil.getDateOneMonthAge());
                    MessageFragment.refreshNow = true;// 消息界面刷新
                    ToastManager.getInstance(SettingActivity.this).showToast("清空一个月前消息成功！", Toast.LENGTH_SHORT);
                }
                catch (SQLException e)
                {
                    ToastManager.getInstance(SettingActivity.this).showToast("清空一个月前消息失败！", Toast.LENGTH_SHORT);
                    e.printStackTrace();
                }
                clearMsgDialog.cancel();
            }
            else if (buttonId == R.id.btn_clean_image)
            {
                // Clearing the image cache shows a toast but leaves the dialog open, unlike the
                // other buttons.
                BitmapUtils.clearDiskCache();
                ToastManager.getInstance(SettingActivity.this).showToast("本地图片缓存已经成功清除！", Toast.LENGTH_SHORT);
            }
        }
    };

    // Ui handler
    private Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Every result closes the progress indicator first, including codes no case handles.
            closeProgress();
            switch (msg.what)
            {
                case CONTACT_FOCES_UPDATE_RESULT:
                case CHECK_VERSION_ERR:
                    // Both codes carry display text in obj. CHECK_VERSION_ERR is also used for the
                    // "already latest" notice.
                    ToastManager.getInstance(SettingActivity.this).showToast(msg.obj);
                    break;
                case CHECK_VERSION_OK:
                    // The update dialog is built without reading msg.obj, even though
                    // checkNewVersion stores the response map there.
                    new UpVersionDialog(SettingActivity.this).show();
                    break;
                case LOGIN_OUT_OK:
                case LOGIN_OUT_ERR:
                    // Success and failure tear down the same way. Stored credentials are cleared,
                    // the database helper is destroyed and MQTT is disconnected before the login
                    // screen opens.
                    DE.setUserId("");
                    DE.setUserPassword("");
                    SpUtils.getInstance(SettingActivity.this).setUserId("");
                    DatabaseHelper.destroyDatabaseHelper();
                    MqttUtil.getInstance(SettingActivity.this).disconnect();
                    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancelAll();//清除所有状态栏通知
                    Intent intent = new Intent();
                    intent.setClass(SettingActivity.this, TouristActivity.class);
                    startActivity(intent);
                    //發送移除所有非首頁activity
                    sendBroadcast(new Intent("android.clear.home"));
                    finish();
                    break;
            }
            // Returning false means the Handler's own handleMessage also runs after this callback.
            return false;
        }
    });

    /**
     * Message codes that only need to be distinct from one another and to match the switch in
     * mHandler.
     */
    private final static int CONTACT_FOCES_UPDATE_RESULT = 1000;
    private final static int CHECK_VERSION_OK = 1001;
    private final static int CHECK_VERSION_ERR = 1002;
    private final static int LOGIN_OUT_OK = 1003;
    private final static int LOGIN_OUT_ERR = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        StatusBarUtil.setStatuBar(SettingActivity.this);

        topTitleTextView = (TextView) findViewById(R.id.common_title_view);

        friendsettinglayout = findViewById(R.id.setting_friend);
        returnButton = WindowTitleUtil.getLeftBackLayout(this);
        cleanLayout = findViewById(R.id.setting_clean);
        messLayout = findViewById(R.id.setting_sound);
        checkLayout = findViewById(R.id.setting_check_update);
        syncContacts = findViewById(R.id.setting_sync_contacts);
        setting_font = findViewById(R.id.setting_font);

        logoutButton = findViewById(R.id.lin_btn_loginout);
        findViewById(R.id.common_top_left_layout).setVisibility(View.VISIBLE);
        topTitleTextView.setText("设置");

        // 清空消息dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_setting_bottom_dialog, null);
        clearMsgDialog = new CustomDialog(this);
        clearMsgDialog.setDialogView(dialogView);
        clearMsgDialog.setDialogGravity(Gravity.CENTER);
        clearMsgDialog.setDialogLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // 清空消息的监听
        dialogView.findViewById(R.id.btn_clean).setOnClickListener(dialogListener);
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(dialogListener);
        dialogView.findViewById(R.id.btn_clean_week).setOnClickListener(dialogListener);
        dialogView.findViewById(R.id.btn_clean_month).setOnClickListener(dialogListener);
        dialogView.findViewById(R.id.btn_clean_image).setOnClickListener(dialogListener);
        // The dialog's title view is hidden, so only the option buttons appear.
        dialogView.findViewById(R.id.dioalg_title).setVisibility(View.GONE);

        // 给view添加监听
        friendsettinglayout.setOnClickListener(onClickAvoidForceListener);
        returnButton.setOnClickListener(onClickAvoidForceListener);
        cleanLayout.setOnClickListener(onClickAvoidForceListener);
        messLayout.setOnClickListener(onClickAvoidForceListener);
        checkLayout.setOnClickListener(onClickAvoidForceListener);
        syncContacts.setOnClickListener(onClickAvoidForceListener);
        setting_font.setOnClickListener(onClickAvoidForceListener);

        logoutButton.setOnClickListener(onClickAvoidForceListener);

        // The font row gets a listener above but is hidden here, and the dispatcher has no branch
        // for its id.
        setting_font.setVisibility(View.GONE);
    }

    // 检查更新方法
    private void checkNewVersion()
    {
        showProgress("正在检测新版本...");
        final HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends this build's version code. The server signals a newer release by including
        // "VERSION_ESN" in the response.
        params.put("appVersion", MSCApplication.getInstance().getVersionCode(SettingActivity.this));
        DE.serverCall("versionCheck", params, new ServerCallback()
        {

            @Override
            public boolean serverCallback(String action, Map<String, Object> params, boolean isSuccess, int code, String msg,
                                          Map<String, Object> extra)
            {
                Message message = Message.obtain();
                if (isSuccess)
                {
                    // A successful call without "VERSION_ESN" is treated as "already latest" and
                    // shown through the error code's toast path.
                    if (params != null && params.get("VERSION_ESN") != null)
                    {
                        message.what = CHECK_VERSION_OK;
                        message.obj = params;
                    }
                    else
                    {
                        message.obj = "当前已是最新版本！";
                        message.what = CHECK_VERSION_ERR;
                    }
                }
                else
                {
                    message.what = CHECK_VERSION_ERR;
                    message.obj = "检测新版本失败！";
                }
                mHandler.sendMessage(message);
                return true;
            }
        });
    }
}
