/*
 * Shows a dialog-sized screen that asks the server whether a newer app version exists and lets the
 * user start the download or skip it. onCreate lays out the views with the confirm button
 * disabled, sizes the window, then calls initDate, whose server callback only posts a message code
 * to mHandler; handleMessage fills the text and stores updateFlag, versionCode and url. Those
 * three fields are shared with the click listener and finishActivity, so what confirming or
 * leaving does depends on a version reply having arrived first. When updateFlag is "Y" the cancel
 * button is hidden and leaving ends the whole process.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.service.UpdataService;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: NewVersionActivity
 * @Description: 版本信息更新
 */
public class NewVersionActivity extends BaseMSCActivity {

    /**
     * 确认， 取消
     */
    private Button confirm;
    private Button cancel;
    /**
     * Filled by mHandler: the release notes on code 0, or an up-to-date notice on code 1.
     */
    private TextView updateContent;
    /**
     * 是否强制更新
     */
    private String updateFlag = "";
    /**
     * 下载更新APK地址
     */
    private String url = "";
    /**
     * 当前系统最新的版本，并保存
     */
    private String versionCode = "";

    /**
     * @function 获取检查版本，新版本信息
     */
    private Handler mHandler = new Handler() {
        // Message codes come from the initDate callback: 0 carries the result map, 1 means no
        // newer version, 4 a network failure (errcode -1) and 3 any other failure; other codes are
        // ignored.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Confirm is enabled only here, so the download can't be started before url
                    // has been read from the reply.
                    confirm.setClickable(true);
                    updateContent.setVisibility(View.VISIBLE);
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    updateContent.setText(StringUtil.Object2String(map.get("VERSION_CONTENT")));
                    updateFlag = StringUtil.Object2String(map.get("IS_MUST_INSTALL"));
                    versionCode = StringUtil.Object2String(map.get("VERSION_ESN"));
                    // The trimmed value becomes the versionUrl extra handed to UpdataService when
                    // confirm is pressed.
                    url = StringUtil.Object2String(map.get("FILENAME")).trim();
                    Log.d("", "FLAG  Version url=" + url);

                    // With a mandatory update the only ways out are confirming or leaving through
                    // finishActivity, and both of those then exit the process.
                    if ("Y".equals(updateFlag))//是否必须更新
                        cancel.setVisibility(View.GONE);
                    break;
                case 1:
                    // updateFlag, url and versionCode stay empty on this path and confirm stays
                    // unclickable, so cancel records an empty skipped version and back simply
                    // closes the screen.
                    updateContent.setText("当前版本为最新版本！");
                    break;
                case 3:
                    ToastManager.getInstance(NewVersionActivity.this).showToast("获取数据失败！");
                    break;
                case 4:
                    ToastManager.getInstance(NewVersionActivity.this).showToast("网络失败！");
                    break;
            }

        }
    };

    //设置点击监听器
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        // Handles both buttons; confirm only reaches this point after code 0 has enabled it.
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.new_version_confirm:
                    Intent i = new Intent(NewVersionActivity.this,
                            UpdataService.class);
                    i.putExtra("versionUrl", url);
                    startService(i);// 启动服务

                    // finishActivity is used rather than finish so that, for a mandatory update,
                    // the app is terminated after the download service is started.
                    finishActivity();

                    break;
                case R.id.new_version_cancel:
                    // Stores the skipped version under the global key look_version; cancel is
                    // hidden for mandatory updates, so only optional versions are recorded here.
                    DE.setGlobalVar("look_version", versionCode);    //不需要更新时，记录下忽略的版本信息
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_version);
        StatusBarUtil.setStatuBar(this);
        isCanGuestReturn = false;
        findViewById(R.id.common_top_left_layout).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.common_title_view)).setText("新版本");
        confirm = (Button) findViewById(R.id.new_version_confirm);
        cancel = (Button) findViewById(R.id.new_version_cancel);
        updateContent = (TextView) findViewById(R.id.new_version_content);
        //设置点击监听器
        confirm.setOnClickListener(onClickAvoidForceListener);
        cancel.setOnClickListener(onClickAvoidForceListener);

        // Kept unclickable until mHandler receives a reply that contains a new version.
        confirm.setClickable(false);

        //设置界面显示
        Window window = this.getWindow();
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
        p.height = (int) (d.getHeight() * 0.5); //高度设置为屏幕的0.5
        p.width = (int) (d.getWidth() * 0.7); //宽度设置为屏幕的0.7
        // The window takes 70% of the display width and 50% of its height; for example, a
        // 1080x1920 display gives a 756x960 window.
        window.setLayout((int) (d.getWidth() * 0.7), (int) (d.getHeight() * 0.5)); //设置生效

        //直接从服务器获取新版本信息
        initDate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * @Description 从服务器获取检查版本，新版本信息
     * @Title: initDate
     */
    private void initDate() {
        // The installed version code is sent as appVersion so the server can compare it against
        // the latest release.
        String versionCodeM = MSCApplication.getInstance().getVersionCode(this);

        HashMap<String, Object> rParam = new HashMap<String, Object>();
        rParam.put("appVersion", versionCodeM);
        DE.serverCall("versionCheck", rParam, new ServerCallback() {
            @Override
            public boolean serverCallback(String eventName,
                                          Map<String, Object> vResult, boolean success, int errcode,
                                          String errMsg, Map<String, Object> rParam2) {
                // A successful reply counts as a new version only when it contains VERSION_ESN;
                // success without it is treated as already up to date.
                if (success) {
                    if (vResult != null && vResult.get("VERSION_ESN") != null) {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = vResult;
                        // View updates are left to mHandler, which was created on the thread that
                        // built the activity.
                        mHandler.sendMessage(msg);
                    } else
                        mHandler.sendEmptyMessage(1);
                } else if (errcode == -1)  //提示网络失败
                    mHandler.sendEmptyMessage(4);
                else {
                    // Any failure whose errcode is not -1 is reported as a data failure rather
                    // than a network failure.
                    mHandler.sendEmptyMessage(3);
                }

                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishActivity, so a mandatory update cannot be dismissed without
        // exiting the app.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //按返回键事件
            finishActivity();
        }
        // Returns false for every key without calling super, so other keys get no handling from
        // this method.
        return false;
    }

    /**
     * @Description 画面点击返回退出事件
     * @Title: finishActivity
     */
    private void finishActivity() {
        // For a mandatory update the home screen is brought up and System.exit(0) ends the
        // process, so the old version can't be kept in use; otherwise the screen just closes.
        if ("Y".equals(updateFlag)) {  //是否必须更新（Y表示必须更新）
            finish();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);
            finish();
        } else {
            finish();
        }
    }
}
