/*
 * Shows a guest landing screen with a server-fetched news list and a bottom tab bar, where every
 * tab and the login image send the user to LoginActivity and close this screen. onCreate builds
 * the tabs, then the list with a header for the lead article, then requests the news. Both the
 * server callback and any map returned directly from the call become Message objects posted to
 * mHandler, which fills the header and adapter on the main thread. Tab icons come from skin image
 * files on internal storage when a skin id is set, otherwise from bundled selectors. Tapping the
 * header image or a list row opens WebActivity with that article's Url.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.CloudEngine;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.dataengine.SKIN;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.MessageNewsListAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.ui.listener.OnItemClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游客新闻登陆页
 *
 */
public class TouristActivity extends BaseMSCActivity {

    /**
     * What codes for news results posted to mHandler: the OK message carries the result map in
     * obj, the ERR message carries the server's status message.
     */
    private final static int WHAT_GET_NEWS_OK = 1000;
    private final static int WHAT_GET_NEWS_ERR = 1001;

    private final static int WHAT_LOGIN_OK = 1100;
    private final static int WHAT_LOGIN_ERR = 1101;
    /**
     * 大图
     */
    private ImageView bigImageview;
    /**
     * 大图标题
     */
    private TextView bigTextview;

    /**
     * Holds one header view for the lead article ahead of the adapter rows, so row positions seen
     * by the click listener are shifted by one.
     */
    private ListView listView;

    private MessageNewsListAdapter adapter;

    private TabHost tabHost;

    /**
     * Shows the image read by loadBG; tapping it opens the login screen the same way a tab tap
     * does.
     */
    private ImageView img_login;

    private String userNameText;
    private String passwordText;
    private String keyFromCpp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tourist);
        StatusBarUtil.setStatuBar(this);
        setSwipeBackEnable(false);
        isNeedUserID = false;
        isCanGuestReturn=false;

        // Tabs are built first; their click listeners are attached inside initTabhost once all
        // five tabs exist.
        initTabhost();
        listView = (ListView) this.findViewById(R.id.tourist_multiple_listview);
        listView.setOnItemClickListener(onItemClickListener);
        // Inflated without a parent so it can be handed to addHeaderView; its title views are
        // looked up on this view rather than on the activity because it is not part of the content
        // layout.
        View headView = LayoutInflater.from(this).inflate(
                R.layout.layout_listview_head_news, null);
        img_login = (ImageView) this.findViewById(R.id.img_login);
        // If the skin file cannot be read, loadBG still returns a drawable, just one with no
        // bitmap.
        img_login.setImageDrawable(loadBG());
        img_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TouristActivity.this,
                        LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                // finish takes this guest screen off the back stack, so pressing back on the login
                // screen does not return here.
                finish();
            }
        });

        bigImageview = (ImageView) headView
                .findViewById(R.id.tourist_multiple_titleimage);
        bigTextview = (TextView) headView
                .findViewById(R.id.tourist_multiple_titletext);
        bigImageview.setOnClickListener(new OnClickAvoidForceListener() {

            @Override
            public void onClickAvoidForce(View v) {
                // The tag under key R.string.app_name holds the lead article's Url, set by
                // mHandler; until news arrives it is null and taps do nothing.
                if (v.getTag(R.string.app_name) != null) {
                    Intent intent = new Intent(TouristActivity.this,
                            WebActivity.class);
                    intent.putExtra("url",v.getTag(R.string.app_name).toString());
                    startActivity(intent);
                }
            }
        });

        // Passing false for isSelectable keeps the header from acting as a clickable row; adding
        // it before setAdapter matters because older Android releases reject headers added
        // afterwards.
        listView.addHeaderView(headView, null, false);
        adapter = new MessageNewsListAdapter(this, getImageFetcherInstance(this));
        listView.setAdapter(adapter);

        // Issued last so the header views and adapter that mHandler writes to already exist.
        getNewsList();
    }

    /**
     * 请求新闻列表
     */
    private void getNewsList() {
        // The callback only builds a Message and never touches views; all UI updates go through
        // mHandler.
        Map<String, Object> map= ServerEngine.serverCall("queryGuestNews",
                new HashMap<String, Object>(),
                new ServerCallback() {
                    @Override
                    public boolean serverCallback(String method,
                                                  Map<String, Object> objectValue, boolean isSuccess,
                                                  int statusCode, String statusMessage, Map<String, Object> customData) {
                        Message msg = Message.obtain();
                        msg.what = isSuccess ? WHAT_GET_NEWS_OK : WHAT_GET_NEWS_ERR;
                        msg.obj = isSuccess ? objectValue : statusMessage;
                        mHandler.sendMessage(msg);
                        return true;
                    }
                }, true);
        // A non-null direct result is posted as success as well, so mHandler may handle
        // WHAT_GET_NEWS_OK for this value and again if the callback also reports success; each
        // pass resets the header and replaces the adapter's data.
        if (map!=null){
            Message msg = Message.obtain();
            msg.what = WHAT_GET_NEWS_OK;
            msg.obj = map;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs on the
     * UI thread and may update views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_GET_NEWS_OK: {
                    Map<String, Object> rst = (Map<String, Object>) msg.obj;
                    List<Map<String, Object>> articles = (List<Map<String, Object>>) rst
                            .get("articles");
                    // With an empty list the header and rows stay as they were; otherwise the
                    // first article fills the header and the full list, first article included,
                    // goes to the adapter.
                    if (articles.size() > 0) {
                        Map<String, Object> map = articles.get(0);
                        String imgUrl = StringUtil.Object2String(map
                                .get("PicUrl"));
                        if (!imgUrl.startsWith("http")){
                            imgUrl=CloudEngine.getfileHostURL() + imgUrl;
                        }
                        bigTextview.setText(StringUtil.Object2String(map
                                .get("Title")));
                        BitmapUtils fetcher = getImageFetcherInstance(TouristActivity.this);
                        fetcher.loadImage(TouristActivity.this, imgUrl,
                                bigImageview);
                        // Stores the article link where the header image's click listener reads
                        // it.
                        bigImageview.setTag(R.string.app_name,
                                map.get("Url"));
                        adapter.setDateList(articles);
                        adapter.notifyDataSetChanged();
                    }
                }
                    break;
                // Shows a fixed message; the status message carried in msg.obj is not displayed.
                case WHAT_GET_NEWS_ERR: {
                    ToastManager.getInstance(TouristActivity.this).showToast(
                            "未获取到相关数据!");
                }
                    break;
            }
        }
    };



    private OnItemClickAvoidForceListener onItemClickListener = new OnItemClickAvoidForceListener() {

        public void onItemClickAvoidForce(AdapterView<?> parent, View view,
                                          int position, long id) {
            // With a header added, parent.getAdapter() is the wrapper ListView creates, so
            // position 0 maps to the header, whose item is null here, and later positions map to
            // article maps; the null check skips the header.
            Object v = parent.getAdapter().getItem(position);
            if (v != null) {
                Map<String, Object> entity = (Map) v;
                if (entity.get("Url") != null) {
                    String url = entity.get("Url").toString();
                    Intent intent = new Intent(TouristActivity.this,
                            WebActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }

            }
        }

    };

    /**
     * Tabs here serve only as buttons, so each tab's content is an empty View with zero minimum
     * size.
     */
    class DummyTabFactory implements TabHost.TabContentFactory {
        private Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View view = new View(mContext);
            view.setMinimumWidth(0);
            view.setMinimumHeight(0);
            return view;
        }

    }

    /**
     * Builds five tab indicators from one layout, each with a label and an icon, attaches the
     * shared dummy content, then rewires every indicator to open the login screen.
     */
    private void initTabhost() {
        int i = 0;
        DummyTabFactory dummyTabFactory = new DummyTabFactory(this);
        tabHost = (TabHost) this.findViewById(R.id.tourist_bttom_tabhost);
        tabHost.setVisibility(View.VISIBLE);
        // setup must run before addTab when the TabHost is found by id rather than hosted by a
        // TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(null);
        // The SKIN_ID value decides the icon source for every tab: when set, icons are built from
        // skin files by getTabHostIndexDrawable; when null, bundled selector drawables are used.
        String id = SKIN.getGlobalVar("SKIN_ID");

        TabHost.TabSpec tab0 = tabHost.newTabSpec("0");
        View view = LayoutInflater.from(this).inflate(
                R.layout.item_tabhost_main_tab, null);
        TextView detail_tv = (TextView) view.findViewById(R.id.detail_tab_tv);
        detail_tv.setText("首页");

        ImageView icons = (ImageView) view.findViewById(R.id.img_icon);

        // For example, with a skin id set the home tab uses "home_bg2.png" when selected and
        // "home_bg1.png" otherwise.
        if (id != null) {
            icons.setBackgroundDrawable(getTabHostIndexDrawable("home_bg"));
        } else {
            icons.setBackgroundResource(R.drawable.tab_home_selector);
        }

        tab0.setIndicator(view);

        TabHost.TabSpec tab1 = tabHost.newTabSpec("1");

        View view1 = LayoutInflater.from(this).inflate(
                R.layout.item_tabhost_main_tab, null);
        TextView detail_tv2 = (TextView) view1.findViewById(R.id.detail_tab_tv);
        detail_tv2.setText("信息");
        ImageView icons2 = (ImageView) view1.findViewById(R.id.img_icon);
        if (id != null) {
            icons2.setBackgroundDrawable(getTabHostIndexDrawable("icon_mess"));
        } else {
            icons2.setBackgroundResource(R.drawable.tab_mess_selector);
        }
        tab1.setIndicator(view1);

        TabHost.TabSpec tab2 = tabHost.newTabSpec("2");
        View view2 = LayoutInflater.from(this).inflate(
                R.layout.item_tabhost_main_tab, null);
        TextView detail_tv3 = (TextView) view2.findViewById(R.id.detail_tab_tv);
        detail_tv3.setText("通讯录");
        ImageView icons3 = (ImageView) view2.findViewById(R.id.img_icon);

        if (id != null) {
            icons3.setBackgroundDrawable(getTabHostIndexDrawable("icon_txl"));
        } else {
            icons3.setBackgroundResource(R.drawable.tab_txl_selector);
        }
        tab2.setIndicator(view2);

        TabHost.TabSpec tab3 = tabHost.newTabSpec("3");
        View view3 = LayoutInflater.from(this).inflate(
                R.layout.item_tabhost_main_tab, null);
        TextView detail_tv4 = (TextView) view3.findViewById(R.id.detail_tab_tv);
        detail_tv4.setText("应用");
        ImageView icons4 = (ImageView) view3.findViewById(R.id.img_icon);
        if (id != null) {
            icons4.setBackgroundDrawable(getTabHostIndexDrawable("icon_bg"));
        } else {
            icons4.setBackgroundResource(R.drawable.tab_bangong_selector);
        }
        tab3.setIndicator(view3);

        TabHost.TabSpec tab4 = tabHost.newTabSpec("4");
        View view4 = LayoutInflater.from(this).inflate(
                R.layout.item_tabhost_main_tab, null);
        TextView detail_tv5 = (TextView) view4.findViewById(R.id.detail_tab_tv);
        detail_tv5.setText("我");
        ImageView icons5 = (ImageView) view4.findViewById(R.id.img_icon);
        if (id != null) {
            icons5.setBackgroundDrawable(getTabHostIndexDrawable("icon_set"));
        } else {
            icons5.setBackgroundResource(R.drawable.tab_set_selector);
        }
        tab4.setIndicator(view4);

        tabHost.addTab(tab0.setContent(dummyTabFactory));
        tabHost.addTab(tab1.setContent(dummyTabFactory));
        tabHost.addTab(tab2.setContent(dummyTabFactory));
        tabHost.addTab(tab3.setContent(dummyTabFactory));
        tabHost.addTab(tab4.setContent(dummyTabFactory));


        // Runs after all five addTab calls, so the loop covers five indicators; replacing the
        // listener TabWidget installs for switching means a tap never changes tabs and always goes
        // to login.
        for (; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i)
                    .setOnClickListener(onTabLoginClickListener);
        }
    }

    /**
     * Opens LoginActivity with the slide-up animation pair and finishes this screen; shared by all
     * tab indicators.
     */
    private View.OnClickListener onTabLoginClickListener = new View.OnClickListener() {


        public void onClick(View v) {
            Intent intent = new Intent(TouristActivity.this,
                    LoginActivity.class);
            startActivity(intent);

            overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            finish();
        }
    };


    /**
     * The selected state is added first because a StateListDrawable uses the first matching entry,
     * and the empty state set matches any state; base "icon_txl" gives "icon_txl2.png" for
     * selected and "icon_txl1.png" otherwise.
     */
    private Drawable getTabHostIndexDrawable(String base) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_selected},
                loadSkinDrawalbe(base + "2.png"));
        d.addState(new int[]{}, loadSkinDrawalbe(base + "1.png"));
        return d;
    }

    /**
     * Reads a skin image from the app's internal storage under the current skin id, e.g. id "s1"
     * and path "icon_mess2.png" give /data/data/<package>/skin/s1/icon_mess2.png.
     */
    private BitmapDrawable loadSkinDrawalbe(String path) {
        Bitmap bitmap = null;
        try {
            String id = SKIN.getGlobalVar("SKIN_ID");
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // RGB_565 stores two bytes per pixel with no alpha, half the memory of the default
            // ARGB_8888 config.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // 获取资源图片
            InputStream is = new FileInputStream("/data/data/"
                    + getPackageName() + "/skin/" + id + "/" + path);
            // The finally block closes the stream whether decoding succeeds or throws.
            try {
                bitmap = BitmapFactory.decodeStream(is, null, opt);
            } finally {
                is.close();
            }
        } catch (Resources.NotFoundException e) {
            // A missing or unreadable file ends up in the IOException branch; bitmap stays null
            // and a BitmapDrawable wrapping no bitmap is returned instead of an exception.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    private void checkingLogin() {
        if (!"".equals(passwordText) && !"".equals(userNameText)) {
            showProgress();
            Map<String, Object> datas = new HashMap<String, Object>();
            String currentAddressBookVersion = DE
                    .getGlobalVar(userNameText + "AddressBookVersion");
            datas.put("USER_NAME", userNameText);
            datas.put("USER_PASSWORD", passwordText);
            datas.put("AddressBookVersion",
                    currentAddressBookVersion == null ? "0"
                            : currentAddressBookVersion);

            ServerEngine.serverCall("loginCheck", datas, new ServerCallback() {
                public boolean serverCallback(String methodName,
                                              Map<String, Object> objectValue, boolean isSuccess,
                                              int statusCode, String statusMessage,
                                              Map<String, Object> customData) {
                    Message m = Message.obtain();
                    if (isSuccess && objectValue != null
                            && objectValue.size() > 0) {
                        m.obj = objectValue;
                    } else {
                        m.obj = statusCode == -1 ? "登陆失败，请检查网络！"
                                : statusMessage;
                    }
                    m.what = isSuccess ? WHAT_LOGIN_OK : WHAT_LOGIN_ERR;
                    return mHandler.sendMessage(m);
                }
            });

        } else {
            ToastManager.getInstance(this).showToast(
                    getResources().getString(R.string.login_show_message));
        }
    }

    /**
     * Reads "2.png" directly under the skin directory, not inside a skin id folder, with the same
     * decode options and the same fallback to a drawable without a bitmap when the file cannot be
     * read.
     */
    private BitmapDrawable loadBG() {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // 获取资源图片
            InputStream is = new FileInputStream("/data/data/"
                    + getPackageName() + "/skin/" + "2.png");
            try {
                bitmap = BitmapFactory.decodeStream(is, null, opt);
            } finally {
                is.close();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BitmapDrawable(getResources(), bitmap);
    }
}
