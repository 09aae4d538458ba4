/*
 * Hosts a web page in a WebView under the app's title bar and links the page's JavaScript to
 * native features. onCreate reads the launch intent, sets up the title bar and the WebView, and
 * loads the start URL; myWebViewClient then tracks each navigation and rewrites authorize URLs so
 * they carry a REMARK open id. Pages reach native code through the "android" object
 * (IJavascriptHandler), and native code answers by loading "javascript:" URLs. A picked photo goes
 * from onActivityResult through uploadFile and cloudClallBack into mHandler, which passes the
 * uploaded URL back to the page. A shake, a location fix and the favorite/share menu follow
 * similar paths.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.webview;

import SwipeBackLayout.SwipeBackView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.application.MSCApplication;
import com.meltano.msc.mobilechinacreator.dataengine.CloudCallback;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.message.DevicePhotoActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.PopWindowPlusAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.ScanUtil;
import com.meltano.msc.mobilechinacreator.uitls.ShareBottomDialog;
import com.meltano.msc.mobilechinacreator.uitls.ShareUtils;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.cookie.OpenIdUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.MessageDao;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebActivity extends BaseMSCActivity {
    private Intent intent;
    private MyWebView web_mainView;
    private String url;
    /**
     * URL of the current page, updated by every web client callback; doShare falls back to url
     * while this is still blank.
     */
    private String ShareUrl = "";
    /**
     * Stays null unless the intent carries it; the favorite request then sends publicId as the
     * sender instead.
     */
    private String senderId;
    /**
     * Set from the intent, and also replaced by the appid parsed from an authorize URL when no
     * last app id is stored.
     */
    private String publicId;
    private MyLocationListenner myListener = new MyLocationListenner();
    private LocationClient mLocClient;
    private String title = null;
    private View backBtn;// 返回按钮
    private View close;
    private PopWindowPlusAdapter popuAdapter;
    private ListView listview;
    private PopupWindow popupWindow;
    private boolean isApp = false;
    private SwipeBackView mSwipeBackLayout;
    private RelativeLayout windowtitle;
    /**
     * Identifies the stored message that onReceivedError deletes when a host lookup fails while a
     * network is up.
     */
    private String messageId = "";
    private String PicUrl = null;
    /**
     * Passed to ShareUtils.share as the share description; null when the intent has no such extra.
     */
    private String Description = null;
    private ProgressBar bar;

    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILECHOOSER_RESULTCODE = 1;
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;
    private PublicAccount publicAccount = null;
    /**
     * Gets the start URL, then every URL passed to shouldOverrideUrlLoading; entries are only ever
     * appended.
     */
    private ArrayList<String> loadHistoryUrls = new ArrayList<String>();
    private ShareBottomDialog shareBottomDialog;
    private String[] shareItems;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle saveBundle) {
        super.onCreate(saveBundle);
        setContentView(R.layout.activity_news_web);
        StatusBarUtil.setStatuBar(this);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mSwipeBackLayout = getSwipeBackLayout();
        mSwipeBackLayout.setEdgeTrackingEnabled(1);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        isNeedUserID = false;
        intent = this.getIntent();

        if (intent != null) {
            url = intent.getStringExtra("url");
            PicUrl = intent.getStringExtra("PicUrl");
            Description = intent.getStringExtra("Description");
            // Checked before assigning so that a missing extra leaves the field untouched.
            if (intent.getStringExtra("senderId") != null) {
                senderId = intent.getStringExtra("senderId");
            }
            publicId = intent.getStringExtra("publicId");
            if (intent.getStringExtra("messageID") != null) {
                messageId = intent.getStringExtra("messageID");
            }
            // Stored before the first load so that the authorize-URL rewrite uses this id; when it
            // is null, the rewrite parses appid out of the URL instead.
            DE.setLastAppId(publicId);
        }

        windowtitle = (RelativeLayout) findViewById(R.id.windowtitle);
        backBtn = findViewById(R.id.common_top_left_layout);
        close = findViewById(R.id.common_top_close_layout);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(onClickAvoidForceListener);

        close.setOnClickListener(onClickAvoidForceListener);

        View buttonRight = WindowTitleUtil.getRightLayout(WebActivity.this, R.drawable.more);
        buttonRight.setOnClickListener(onClickAvoidForceListener);

        // With no logged-in user id, the "more" menu (favorite and share) is hidden.
        if (StringUtil.isBlank(DE.getUserId())) {
            buttonRight.setVisibility(View.GONE);
        }

        // Opened for a public account: the title comes from the stored account, or stays the
        // default text if the lookup fails or finds nothing, and the left back layout replaces the
        // usual back button.
        if (!StringUtil.isBlank(publicId)) {
            try {
                publicAccount = PublicAccountDao.getPublicAccountById(publicId);
            } catch (SQLException e) {
                // A database failure is only logged; publicAccount stays null and the default
                // title is used.
                e.printStackTrace();
            }
            String appTitle = "移动门户";
            if (publicAccount != null) {
                appTitle = publicAccount.appName;
            }
            ((TextView) findViewById(R.id.common_title_view)).setText(appTitle);
            WindowTitleUtil.getRightLayout(WebActivity.this, R.drawable.wallet_base_close_normal);
            ImageView iv_add = (ImageView) findViewById(R.id.iv_add);
            iv_add.setVisibility(View.VISIBLE);
            iv_add.setImageResource(R.drawable.addfriend_group_flag);
            isApp = true;

            backBtn.setVisibility(View.GONE);
            View view = WindowTitleUtil.getLeftBackLayout(WebActivity.this);
            view.setOnClickListener(onClickAvoidForceListener);
        } else {
            isApp = false;
            ((TextView) findViewById(R.id.common_title_view)).setText("移动门户");
        }

        web_mainView = (MyWebView) findViewById(R.id.web_mainView);
        web_mainView.getSettings().setJavaScriptEnabled(true);
        web_mainView.getSettings().setDomStorageEnabled(true);
        // Page scripts call the IJavascriptHandler methods as window.android.<method>, which is
        // how showSource is reached from onPageFinished.
        web_mainView.addJavascriptInterface(new IJavascriptHandler(), "android");

        web_mainView.getSettings().setSupportZoom(true);
        web_mainView.getSettings().setBuiltInZoomControls(true);

        // Replaces the whole default user agent with this fixed string, so servers get it in place
        // of the device's browser identity.
        web_mainView.getSettings().setUserAgentString("Android_CSU");
        // Downloads never run inside the WebView: http and https links are handed to an external
        // viewer, and any other scheme is dropped.
        web_mainView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            }
        });

        web_mainView.setWebViewClient(new myWebViewClient());
        web_mainView.loadUrl(url);
        // The start URL is recorded here because shouldOverrideUrlLoading is not invoked for
        // loadUrl calls.
        loadHistoryUrls.add(url);

        gestureDetector = new GestureDetector(WebActivity.this, onGestureListener);
        // Created here but only started by csuGetLocation; onDestroy unregisters the listener and
        // stops the client either way.
        mLocClient = new LocationClient(WebActivity.this);

        web_mainView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and shows again as soon as a later load reports lower
                // progress, e.g. 100 then 15 makes it visible at 15.
                if (newProgress == 100) {
                    bar.setVisibility(View.GONE);
                } else {
                    if (View.GONE == bar.getVisibility()) {
                        bar.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Dialog indexes 0, 1 and 2 follow the order of these labels and icons and go unchanged to
        // doShare.
        shareBottomDialog = new ShareBottomDialog(this, new String[]{"QQ", "微信", "朋友圈"}, new int[]{R.drawable.icon_share_tx_friend, R.drawable.icon_share_wx_friend, R.drawable.icon_share_wx_circle});
        shareBottomDialog.setOnItemClickListener(new ShareBottomDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                doShare(index);
            }
        });
    }

    private SensorManager sensorManager;
    private Vibrator vibrator;
    private static final int VIBRATE_DURATION = 20;
    private static final int ADD_SUCCESS = 1000008;
    private static final int ADD_FAIL = 1000009;

    /**
     * Accelerometer values are in m/s², so gravity alone (about 9.8) never passes the 30 limit. A
     * reading such as x = 32 vibrates for 200 ms and calls csuShakeCallback in the page. Each
     * event over the limit fires again, so one hard shake can trigger several callbacks.
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            //传感器信息改变时执行该方法
            float[] values = event.values;
            float x = values[0]; //x轴方向的重力加速度，向右为正
            float y = values[1]; //y轴方向的重力加速度，向前为正
            float z = values[2]; //z轴方向的重力加速度，向上为正
            int medumValue = 30;
            if (Math.abs(x) > medumValue || Math.abs(y) > medumValue || Math.abs(z) > medumValue) {
                //检测到摇晃后，振动并通知页面
                vibrator.vibrate(200);
                web_mainView.loadUrl("javascript:csuShakeCallback()");
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing

        }
    };

    /**
     * The pattern {0, ms} with repeat -1 vibrates once for ms milliseconds with no delay before
     * it.
     */
    private void vibrate(long miniSeconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(new long[]{0, miniSeconds}, -1);
    }

    /**
     * Registered in onResume and removed in onPause, so shakes are detected only while the
     * activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //触发摇晃传感器事件开启，当达到摇晃条件时触发传感器事件
        if (null != sensorManager)
            sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //取消传感器事件监听，取消之后当达到摇晃条件不会执行onSensorChanged方法
        if (null != sensorManager)
            sensorManager.unregisterListener(sensorEventListener);
    }

    /**
     * One listener serves the back, close and "more" views and tells them apart by view id.
     */
    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View view) {
            switch (view.getId()) {

                case R.id.common_top_left_layout:
                    // Back steps through web history first and finishes only when none is left;
                    // after stepping back, the close button shows only if more history remains.
                    if (web_mainView.canGoBack()) {
                        web_mainView.goBack();
                        if (web_mainView.canGoBack()) {
                            close.setVisibility(View.VISIBLE);
                        } else {
                            close.setVisibility(View.GONE);
                        }
                    } else {
                        finish();
                    }
                    break;
                case R.id.common_top_close_layout:
                    finish();
                    break;
                case R.id.lin_common_right_function:
                    getPopupWindow();
                    break;
            }
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed: it goes back one page if it can, otherwise it finishes.
        // Every other key returns false without passing through super.
        if (web_mainView.canGoBack() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            web_mainView.goBack(); //goBack()表示返回WebView的上一页面
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && !web_mainView.canGoBack()) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 3000 is the request code that the JavaScript showToast method uses to open
        // DevicePhotoActivity; the returned content URI is queried for the file path and size.
        if (requestCode == 3000 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String filePath = uri.toString();
            ContentResolver cr = getContentResolver();

            Cursor cursor = cr.query(uri, null, null, null, null);
            cursor.moveToFirst();
            String darta = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            // Takes the text after the last dot and upper-cases it, e.g. "/sdcard/DCIM/a.png"
            // gives "PNG". A path with no dot yields the whole path.
            String suffix = darta.substring(darta.lastIndexOf(".") + 1).toUpperCase();
            String length = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
            cursor.close();
            // A random double below Integer.MAX_VALUE is added as text to keep names apart, e.g.
            // "pic_" + "42" + "1.0737418235E9" + ".JPG".
            String name = "pic_" + DE.getUserId() + Math.random() * Integer.MAX_VALUE + "." + suffix;
            Map<String, Object> map = new HashMap<String, Object>();

            // With a needResize extra, the image is decoded at reduced size for 300x300, written
            // under the message directory, and that copy is uploaded; otherwise the original file
            // path is sent.
            if (data.getStringExtra("needResize") != null) {
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(darta, 300, 300);
                File file = new File(MSCApplication.DISK_PATH_MESSAGE);
                try {
                    if (!file.exists())
                        file.mkdir();
                    file = new File(MSCApplication.DISK_PATH_MESSAGE + name);

                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // PNG is kept only for a "PNG" suffix; every other suffix is written as
                        // JPEG, both at quality 100.
                        Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
                        if (suffix.equals("PNG"))
                            type = Bitmap.CompressFormat.PNG;
                        if (bitmap.compress(type, 100, out)) {
                            out.flush();
                        }
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastManager.getInstance(this).showToast("发送失败，图片太大！");
                    return;
                }

                map.put("file", MSCApplication.DISK_PATH_MESSAGE + name);
            } else {
                map.put("file", darta);
            }
            // uploadFile reads only "file" and "filename", but the whole map goes on to
            // CloudEngine.writeFile.
            map.put("uri", filePath);
            map.put("filename", name);
            map.put("length", length);
            uploadFile(map);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void uploadFile(Map<String, Object> map) {
        // The progress shown here is closed by mHandler when the upload callback arrives.
        showProgress();
        String filePath = map.get("file").toString();
        // The remote name is the generated file name under a "test/" prefix.
        String fileName = "test/" + map.get("filename").toString();

        CloudEngine.writeFile(filePath, fileName, map, cloudClallBack);
    }

    /**
     * Posts the result to mHandler rather than touching views directly, so the toast and the page
     * call run on the handler's looper.
     */
    private CloudCallback cloudClallBack = new CloudCallback() {

        @Override
        public boolean cloudCallback(String methodName, Object obj, String url,
                                     boolean t, int code, String error) {
            Message msg = Message.obtain();
            // what is 0 on success and 1 on failure; obj holds the URL that the callback returns.
            msg.what = t ? 0 : 1;
            msg.obj = url;

            mHandler.sendMessage(msg);
            return true;
        }
    };

    /**
     * Built in a field initializer, so it uses the main looper. It handles upload results (what 0
     * or 1, with a String obj) and favorite results (ADD_SUCCESS or ADD_FAIL); those large codes
     * keep the two apart.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            closeProgress();
            // Favorite messages come from sendEmptyMessage with a null obj, so only upload results
            // call uploadImage in the page.
            if (msg.obj instanceof String) {
                web_mainView.loadUrl("javascript:uploadImage('" + msg.obj.toString() + "')");
            }
            if (msg.what != ADD_SUCCESS && msg.what != ADD_FAIL)
                ToastManager.getInstance(WebActivity.this).showToast(msg.what == 0 ? "上传图片成功！" : "上传图片失败");
            switch (msg.what) {
                case ADD_SUCCESS:
                    ToastManager.getInstance(WebActivity.this).showToast("收藏成功");
                    // Tells any receiver of REFRESH_MY_COLLECT that a favorite was added from a
                    // web page.
                    Intent intent = new Intent("REFRESH_MY_COLLECT");
                    intent.putExtra("webToCollect", "ok");
                    sendBroadcast(intent);
                    break;
                case ADD_FAIL:
                    ToastManager.getInstance(WebActivity.this).showToast("收藏失败");
                    break;
            }
            return false;
        }
    });

    protected GestureDetector gestureDetector;
    /**
     * A rightward fling of more than 320 px closes the activity, e.g. from x = 50 to x = 400 (350
     * px). Any nonzero horizontal speed is enough, and the fling is always reported as handled.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (e2.getX() - e1.getX() > 320.0F) {
                if (Math.abs(velocityX) > 0.0F) {//向右滑动
                    finish();
                }
            }
            return true;
        }
    };

    /**
     * Only touches that no child view consumed get here and are passed to the fling detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Menu index 0 adds the page to favorites and index 1 opens the share dialog; the labels set
     * how many entries there are.
     */
    private void getPopupWindow() {
        getPopupWindow(new String[]{"收藏", "分享"},
                new int[]{R.drawable.collection, R.drawable.share, R.drawable.feedback},
                windowtitle, new BaseMSCActivity.PopupWindowListener() {

            @Override
            public void onClick(int index, String time) {
                switch (index) {
                    case 0:
                        final Map<String, Object> map = new HashMap<String, Object>();
                        // The favorite's sender is senderId, or publicId when senderId is blank.
                        map.put("senderId", (StringUtil.isBlank(senderId) ? publicId : senderId));
                        map.put("messageType", "p2p");
                        map.put("mediaType", "url");
                        map.put("url", url);
                        // title is set in onPageFinished, so it is still null if the menu is used
                        // before the first page finishes.
                        map.put("content", title);
                        // Success needs both t and a non-null map1; either result is posted to
                        // mHandler for the toast.
                        ServerEngine.serverCall("addFavoMessage", map, new ServerCallback() {
                            @Override
                            public boolean serverCallback(String methodName, Map<String, Object> map1, boolean t, int code, String error, Map<String, Object> rev) {
                                if (t && map1 != null) {
                                    mHandler.sendEmptyMessage(ADD_SUCCESS);
                                } else {
                                    mHandler.sendEmptyMessage(ADD_FAIL);
                                }
                                return false;
                            }
                        });
                        break;
                    case 1:
                        shareBottomDialog.show();
                        break;

                    default:
                        break;
                }
            }
        });

    }

    /**
     * Stops the location client even if it was never started, then removes the WebView databases
     * from the app context.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();
        getApplicationContext().deleteDatabase("webview.db");
        getApplicationContext().deleteDatabase("webviewCache.db");
    }

    /**
     * 判断是否有网络连接
     *
     * @param context
     * @return 有已连接的WIFI或移动网络时为true
     */
    public boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    if (info[i].getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                    if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every intercepted URL is recorded before any scheme check, including the ones handed
            // to other apps.
            loadHistoryUrls.add(url);
            // mailto, geo and tel links open in the system's handler, and returning true keeps the
            // WebView from loading them.
            if ((url != null && url.startsWith("mailto:")) || url.startsWith("geo:") || url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // Authorize URLs lose their "#wechat_redirect" fragment and gain a REMARK parameter
            // holding an open id built from the user id and an app id. The app id is the stored
            // last app id, or is parsed from the URL when none is stored.
            if (url.indexOf("/connect/oauth2/authorize") != -1) {
                if (DE.getLastAppId() == null) {
                    // appid 取到下一个 & 为止
                    Pattern pattern = Pattern.compile("(appid=)([^&]*)(&)");
                    Matcher matcher = pattern.matcher(url);
                    while (matcher.find()) {
                        url = url.replace("#wechat_redirect", "");
                        url += "&REMARK=" + OpenIdUtil.createOpenId(DE.getUserId(), matcher.group(2));
                        publicId = matcher.group(2);
                    }
                } else {
                    url = url.replace("#wechat_redirect", "");
                    url += "&REMARK=" + OpenIdUtil.createOpenId(DE.getUserId(), DE.getLastAppId());
                }
                ShareUrl = url;
                // The rewritten URL is loaded explicitly and true is returned, so the original
                // request is abandoned.
                view.loadUrl(url);
                return true;
            }
            ShareUrl = url;
            // Returning false lets the WebView load any other URL itself.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; the message record is deleted only when that
            // failure happens with a network connected, and kept when offline.
            if (errorCode == -2) {
                boolean netConnect = isNetConnected(WebActivity.this);
                if (netConnect) {
                    try {
                        MessageDao.deleteMessageById(messageId);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A title from the intent always wins. Otherwise the page title is kept for favorites
            // and sharing, and shown in the bar only when the isdecode extra is true.
            if (intent.getStringExtra("title") != null) {
                title = intent.getStringExtra("title");
            } else {
                title = view.getTitle();
                if (intent.getBooleanExtra("isdecode", false)) {
                    ((TextView) findViewById(R.id.common_title_view)).setText(title);
                }
            }
            // Sends the page's html innerHTML, wrapped in head tags, to showSource through the
            // JavaScript bridge.
            view.loadUrl("javascript:window.android.showSource('<head>'+" + "document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            ShareUrl = url;
            super.onPageFinished(view, url);
        }
    }

    /**
     * WebView calls these methods on its own background thread, not on the UI thread.
     */
    class IJavascriptHandler {
        @JavascriptInterface
        public void showAndroidProgress() {
            showProgress();
        }

        @JavascriptInterface
        public void closeAndroidProgress() {
            closeProgress();
        }

        @JavascriptInterface
        public void showToast(String toast) {
            // The toast text is ignored; this opens DevicePhotoActivity with request code 3000,
            // and the pick continues in onActivityResult.
            Intent intent = new Intent();
            intent.setClass(WebActivity.this, DevicePhotoActivity.class);
            startActivityForResult(intent, 3000);
        }

        @JavascriptInterface
        public void callTelApplication(String str) {
            // Opens the dialer with the number filled in; the call is not placed from here.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + str));
            startActivity(intent);
        }

        @JavascriptInterface
        public void csuGetLocation() {
            mLocClient.registerLocationListener(myListener);
            LocationClientOption option = new LocationClientOption();
            option.setIsNeedAddress(true);
            option.setOpenGps(true);
            option.setCoorType("bd09ll");
            option.setScanSpan(1000);
            mLocClient.setLocOption(option);
            mLocClient.start();
        }

        @JavascriptInterface
        public void showSource(String html) {
        }

        /**
         * 传递选中的省市
         *
         * @param prov
         * @param city
         */
        @JavascriptInterface
        public void passChoosedAddress(String prov, String city) {
            // Keeps the page's chosen province and city in DE under the "prov" and "city" keys.
            DE.setGlobalVar("prov", prov);
            DE.setGlobalVar("city", city);
        }

        @JavascriptInterface
        public void scanQqrCode() {
            ScanUtil.openScanActivity(WebActivity.this);
        }

    }

    public class MyLocationListenner implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Sends longitude, latitude and address text as quoted strings into
            // csuGetLocationCallback, then stops the client.
            web_mainView.loadUrl("javascript:csuGetLocationCallback('" + location.getLongitude() + "','" + location.getLatitude() + "','" + location.getAddrStr() + "')");
            mLocClient.stop();
        }

    }

    /**
     * Shares the current page URL, or the start URL when none is recorded, with the app launcher
     * icon as the thumbnail.
     */
    private void doShare(int index) {
        ShareUtils.share(this, StringUtil.isBlank(ShareUrl) ? url : ShareUrl, index, Description, title, BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
    }

}
