/*
 * Shows the member list of one private address book, loads it page by page, and lets the user
 * leave the book. onCreate builds the views first, then reads the book id from the intent and
 * requests page 1; each later page is requested when the list footer is pulled. Each server reply
 * arrives in a callback and is turned into a Handler message. The handler on the main thread turns
 * every member map into a Contact, clears or extends the shared dataList, and refreshes the
 * adapter. A floating letter overlay is added to the window for the side index bar and removed
 * again in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.adapter.TeacherAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactPrivateActivity extends BaseMSCActivity {
    private ListView mListView;
    private TeacherAdapter adapter;

    /**
     * Set in initDate from the "selectOrgID" extra and sent as the book id in both server calls;
     * the click listeners read it at click time, after initDate has run.
     */
    private String selecteId;
    protected SideBar indexBar;


    /**
     * Holds what serverCall returned for the most recent member request; each new request
     * overwrites it, and a failed request posts it instead of an error when it is non-null.
     */
    private Map<String, Object> cache;

    /**********
     * 获取私人通讯录成员列表
     ***************/
    private final int GET_PRIVATE_ADBOOK_USER_OK = 1010;
    /**
     * Message codes the handler uses to tell a usable reply from a failure.
     */
    private final int GET_PRIVATE_ADBOOK_USER_ERR = 1011;
    /**
     * The one list the adapter displays: a page 1 reply clears it, later pages are appended to it.
     */
    private List<Contact> dataList = new ArrayList<Contact>();
    /**
     * Key under which each Contact keeps the member's position as an extra value.
     */
    protected static final String KEY_POSITION = "POSITION";
    private TextView mDialogText;
    /**
     * Last page that came back non-empty, starting at 1; the footer asks for pageNum + 1, and an
     * empty page leaves it unchanged, so the same page is asked for again.
     */
    private int pageNum = 1;
    private PullToRefreshView mPullToRefresLayout;

    private EditText seacherEdit;
    /**
     * Created while the activity is constructed, so it runs on the main thread's looper; this lets
     * server callbacks from any thread update views through it.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // Both loading indicators close for every message, including errors and replies of an
            // unexpected shape.
            ContactPrivateActivity.this.mPullToRefresLayout.onFooterRefreshComplete();
            closeProgress();

            if (msg.what == GET_PRIVATE_ADBOOK_USER_OK) {
                if (msg.obj instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    if (map.get("content") instanceof List) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("content");
                        List<Contact> olist = new ArrayList<Contact>();
                        int num = 1;
                        // The page number is read only when it is a Double; any other type leaves
                        // num at 1, which is then treated as a first page. For example, 3.0
                        // becomes the string "3.0" and then 3.
                        if (map.get("pageNum") instanceof Double) {
                            num = (int) Double.valueOf(StringUtil.Object2String(map.get("pageNum"))).intValue();
                        }
                        // A non-empty page sets pageNum and is appended (after a clear when it is
                        // page 1). An empty page 1 empties the list. An empty later page only
                        // shows a "no more data" toast.
                        if (list != null && list.size() > 0) {
                            pageNum = num;
                            if (pageNum == 1) {
                                dataList.clear();
                            }
                            for (Map<String, Object> m : list) {
                                Contact c = new Contact();
                                c.ID = StringUtil.Object2String(m.get("userId"));
                                c.NAME = StringUtil.Object2String(m.get("userName"));
                                c.HEAD_IMG = StringUtil.Object2String(m.get("headImg"));
                                // Only these four fields pass through StringUtil.remove; id, name
                                // and head image are kept as converted.
                                c.QP = StringUtil.remove(StringUtil.Object2String(m.get("qp")));
                                c.DEPT = StringUtil.remove(StringUtil.Object2String(m.get("dept")));
                                c.CLASS_NAME = StringUtil.remove(StringUtil.Object2String(m.get("className")));
                                c.putValue(KEY_POSITION, StringUtil.remove(StringUtil.Object2String(m.get("position"))));
                                olist.add(c);
                            }
                            dataList.addAll(olist);
                            // The same list object is handed back to the adapter before notifying
                            // it.
                            adapter.setDataList(dataList);
                            adapter.notifyDataSetChanged();
                        } else if (num == 1) {
                            dataList.clear();
                            adapter.setDataList(dataList);
                            adapter.notifyDataSetChanged();
                        } else {
                            ToastManager.getInstance(ContactPrivateActivity.this).showToast("已无更多数据");
                        }
                    }
                }
            } else if (msg.what == GET_PRIVATE_ADBOOK_USER_ERR && msg.obj instanceof String) {
                ToastManager.getInstance(ContactPrivateActivity.this).showToast((String) msg.obj);
            }
            return false;
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_private);
        StatusBarUtil.setStatuBar(this);
        initView();
        initDate();
    }

    @Override
    protected void onDestroy() {
        // The overlay is attached only when the window manager has given it a parent, so it is
        // removed only then, before the activity window goes away.
        if (mDialogText != null && mDialogText.getParent() != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(mDialogText);
        }
        super.onDestroy();
    }


    private void initView() {
        View windowtitle = findViewById(R.id.windowtitle);
        // The title bar's right-hand slot is labelled "exit" and opens the leave-book dialog set
        // up below.
        View leftBack = WindowTitleUtil.getLeftBackLayout(this);
        View rightLayout = WindowTitleUtil.getRightLayout(this, "退出");
        leftBack.setVisibility(View.VISIBLE);
        leftBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //搜索框
        seacherEdit = (EditText) findViewById(R.id.comm_search_edit);
        // Tapping the search field opens PrivateAdbookActivity for the same book instead of
        // filtering this list.
        seacherEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ContactPrivateActivity.this, PrivateAdbookActivity.class);
                intent.putExtra("selectOrgID", selecteId);
                startActivity(intent);
            }
        });


        /********通讯录成员列表的适配器***********************************/
        adapter = new TeacherAdapter(ContactPrivateActivity.this.getApplicationContext(), BitmapUtils.getInstance(getApplicationContext()));
        adapter.setDataList(dataList);
        adapter.setType("1");
        TextView titleView = (TextView)findViewById(R.id.common_title_view);
        String title = getIntent().getStringExtra("title");
        titleView.setText(title);
        mListView = (ListView) findViewById(R.id.student_listView);
        mListView.setAdapter(adapter);

        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.pull_push_layout);
        // Pull-down refresh is off, so after the first load only footer pulls fetch data, and
        // nothing reloads page 1.
        mPullToRefresLayout.setEnablePullTorefresh(false);
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(true);
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // The next page is asked for with no search text.
                getPrivateAdbookUser(String.valueOf(pageNum + 1), "");
            }

        });

        //退出按钮
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only confirming calls outPrivateAdbook; cancelling just closes the dialog.
                new ConfirmDialog(ContactPrivateActivity.this, "提示", "您是否要退出该通讯录", new OnClickOKListener() {
                    @Override
                    public void doOK() {
                        outPrivateAdbook();
                    }

                    @Override
                    public void doCancel() {

                    }
                }).show();
            }
        });

        initIndexBar();

    }

    private void initDate() {
        // Runs after initView, so the adapter and pull layout exist before any reply reaches the
        // handler.
        selecteId = getIntent().getStringExtra("selectOrgID");
        getPrivateAdbookUser(String.valueOf(pageNum), "");

    }

    /**
     * 退出该通讯录
     */
    private void outPrivateAdbook(){
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("cAdbookId",selecteId);
        showProgress();
        ServerEngine.serverCall("outPrivateAdbook", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String action, Map<String, Object> data, final boolean success, int state_code, final String exception_text, Map<String, Object> session_header) {
                // The reply is moved to the main thread before showing toasts or finishing. On
                // success the screen closes. On failure the server's text is shown, or a fixed
                // message when that text is blank.
                ContactPrivateActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        closeProgress();
                        if (success) {
                            ToastManager.getInstance(ContactPrivateActivity.this).showToast("您已退出该通讯录");
                            finish();
                        }else{
                            String msg = exception_text;
                            if(StringUtil.isBlank(exception_text)){
                                msg = "退出通讯录失败";
                            }
                            ToastManager.getInstance(ContactPrivateActivity.this).showToast(msg);

                        }
                    }
                });
                return false;
            }
        });
    }

    /**
     * 获取私人通讯录成员列表
     *
     * @param pageNum
     * @param orgName
     */

    public void getPrivateAdbookUser(String pageNum, String orgName) {

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("adbookId", this.selecteId);
        // Pages are fixed at 20 members; the page number is sent as the string it was given.
        param.put("pageSize", "20");
        param.put("pageNum", pageNum);
        if (!StringUtil.isBlank(orgName)) {
            // The search filter is added only when it is non-blank, and both callers here pass "".
            param.put("queryParam", orgName);
        }
        // True only when the requested page is exactly the string "1"; it is the last argument to
        // serverCall.
        boolean isQueryCache = "1".equals(pageNum);

        showProgress();
        // The engine's return value is kept in cache, which the failure branch below falls back
        // on.
        cache = ServerEngine.serverCall("getPrivateAdbookUser", param, new ServerCallback() {
            @Override
            public boolean serverCallback(String URL, Map<String, Object> data, boolean success, int errCode,
                                          String errMsg, Map<String, Object> params) {

                Message msg = Message.obtain();
                if (success) {
                    msg.what = GET_PRIVATE_ADBOOK_USER_OK;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                } else {
                    // With a cached copy, a failure is posted as a normal reply, so the user sees
                    // the cached list and no error.
                    if (cache != null) {
                        msg.what = GET_PRIVATE_ADBOOK_USER_OK;
                        msg.obj = cache;
                        mHandler.sendMessage(msg);
                    } else {
                        msg.what = GET_PRIVATE_ADBOOK_USER_ERR;
                        msg.obj = errMsg;
                        mHandler.sendMessage(msg);
                    }

                }
                return true;
            }
        }, isQueryCache);

    }


    private void initIndexBar() {
        WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        // The index bar gets the list and the adapter's letter set, so touching a letter can move
        // the list.
        indexBar.setListView(mListView, TeacherAdapter.getIncludeAlaphSet());

        // Inflated with no parent because it becomes its own window rather than part of this
        // layout.
        mDialogText = (TextView) LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // The overlay window ignores touch and focus, so input still reaches the screen beneath
        // it; its size wraps the text.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        // The bar shows the touched letter in this overlay.
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }
}
