/*
 * Shows the user's subscribed public accounts in a list and sends each tap to a web page, a
 * message screen or an account info screen. onCreate runs initView, which wires the title bar, the
 * search bar and a receiver for "APP_REFRESH_BROADCAST", and then initData, which loads accounts
 * from PublicAccountDao and binds them to the list. That order matters because initData sets the
 * adapter on app_list, which only initView assigns. Each broadcast calls refreshListView, which
 * reruns the same query and gives the result to the existing adapter. Tapping search slides the
 * search layout up, opens SearchAppActivity, and a result code of 999 slides it back down.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.webview.WebActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppListViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickAvoidForceListener;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.List;

/**
 * 已关注公众号页面
 *
 * @ClassName: MyPublicNumActivity
 */
public class MyPublicNumActivity extends BaseMSCActivity {
    private View backBtn;
    private List<PublicAccount> datalist = null;
    private ListView app_list;
    private AppListViewAdapter adapter_down;
    private View seacherView, seacherTitle, searchFragmentLayout;
    /**
     * Pixel distance the search layout was moved up, stored when search is tapped so the return
     * animation in onActivityResult can reverse the same amount; it stays 0 until the first search
     * tap.
     */
    private int y = 0;
    /**
     * Registered in initView and unregistered in onDestroy, so it reloads the list from the
     * database for as long as the activity exists, even while another screen is on top.
     */
    private BroadcastReceiver PublicAttentionBrodcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, android.content.Intent intent) {
            MyPublicNumActivity.this.refreshListView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_app);
        StatusBarUtil.setStatuBar(this);
        initView();
        initData();
    }

    private void initData() {
        try {
            // Every loaded account is flagged isMyItem before it reaches the adapter. If the query
            // throws, the exception is only printed and datalist keeps its previous value, which
            // is null on this first load.
            datalist = PublicAccountDao.getSubscribePublicAccount(true);
            for (PublicAccount item : datalist) {
                item.isMyItem = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        adapter_down = new AppListViewAdapter(datalist, this, getImageFetcherInstance(this));
        app_list.setAdapter(adapter_down);
        app_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                PublicAccount app = (PublicAccount) adapterView.getItemAtPosition(position);
                // Three routes: status "1" with a non-blank indexUrl opens WebActivity on that
                // URL; status "1" with a blank indexUrl opens a p2p message detail for the
                // account; any other status opens PublicNumInfoActivity keyed by appId.
                if (app.subscribeStatus.equals("1")) {
                    if (!StringUtil.isBlank(app.indexUrl)) {
                        Intent intent = new Intent(MyPublicNumActivity.this, WebActivity.class);
                        intent.putExtra("url", app.indexUrl);
                        intent.putExtra("senderId", "PUB_5");
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("sessionType", "p2p");
                        intent.putExtra("messtype", "3");
                        // The same appId is passed as both the database record id and the record
                        // id.
                        intent.putExtra("record_DB_ID", app.appId);
                        intent.putExtra("recordID", app.appId);
                        intent.setClass(MyPublicNumActivity.this, MessageDetailViewActivity.class);
                        MyPublicNumActivity.this.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("public_id", app.appId);
                    intent.setClass(MyPublicNumActivity.this, PublicNumInfoActivity.class);
                    MyPublicNumActivity.this.startActivity(intent);
                }
            }
        });
    }

    private void initView() {
        app_list = (ListView) findViewById(R.id.app_list);

        backBtn = WindowTitleUtil.getLeftBackLayout(this);
        backBtn.setOnClickListener(onClickAvoidForceListener);

        TextView centerTextView = (TextView) findViewById(R.id.common_title_view);
        centerTextView.setText("我的应用");
        seacherView = findViewById(R.id.contact_seacher_layout);
        seacherView.setOnClickListener(onClickAvoidForceListener);
        seacherTitle = findViewById(R.id.contact_seacher_windowtitle);
        searchFragmentLayout = findViewById(R.id.fragment_market);

        IntentFilter filter = new IntentFilter("APP_REFRESH_BROADCAST");
        registerReceiver(PublicAttentionBrodcastReceiver, filter);
    }


    /**
     * Called by the broadcast receiver; it repeats initData's query and flagging, but reuses the
     * adapter instead of creating a new one.
     */
    public void refreshListView() {
        try {
            datalist = PublicAccountDao.getSubscribePublicAccount(true);
            for (PublicAccount item : datalist) {
                item.isMyItem = true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Guard for a missing adapter: in that case only datalist is updated and the list view is
        // not touched.
        if (adapter_down != null) {
            adapter_down.setDatalist(datalist);
            adapter_down.notifyDataSetChanged();
        }
    }

    private OnClickAvoidForceListener onClickAvoidForceListener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_top_left_layout:
                    finish();
                    break;
                case R.id.contact_seacher_layout:
                    // getBottom is measured within the title's parent, so if the title ends at 120
                    // px the layout animates from 0 to -120.
                    y = seacherTitle.getBottom();
                    TranslateAnimation outAnim = new TranslateAnimation(0, 0, 0, -y);
                    outAnim.setDuration(200);
                    // Fill-after keeps the layout at its shifted position once the 200 ms slide
                    // ends, so it stays moved up while the search screen is open.
                    outAnim.setFillAfter(true);
                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation arg0) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation arg0) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            Intent intent = new Intent();
                            intent.setClass(MyPublicNumActivity.this, SearchAppActivity.class);
                            // The search screen is started only when the slide-out finishes, so
                            // the two animations do not overlap.
                            startActivityForResult(intent, 1000);
                            overridePendingTransition(R.anim.seacher_in, R.anim.seacher_out);
                        }
                    });
                    searchFragmentLayout.startAnimation(outAnim);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 999 plays the reverse slide from -y back to 0; the request code 1000 is
        // not checked here.
        if (resultCode == 999) {
            TranslateAnimation intAnim = new TranslateAnimation(0, 0, -y, 0);
            intAnim.setDuration(200);
            intAnim.setFillAfter(true);
            searchFragmentLayout.startAnimation(intAnim);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in initView.
        unregisterReceiver(PublicAttentionBrodcastReceiver);
    }
}
