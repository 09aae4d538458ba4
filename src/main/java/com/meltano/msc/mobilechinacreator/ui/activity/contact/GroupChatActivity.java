/*
 * Shows a group list screen: a title bar, a search field that opens contact search, and a tab host
 * holding a single GroupFragment tab tagged MYGROUP. The title bar's right button opens a
 * three-entry popup menu for creating a group, creating a discussion or scanning a code. The group
 * fragment reloads its data in two cases: when a "ContactChangeMessage" broadcast arrives, or when
 * the activity gets a new intent whose FLAG extra is "CHANGE". Both paths look the fragment up by
 * the MYGROUP tag. The receiver is registered in initView and unregistered in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.adapter.TabManager;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.fragment.GroupFragment;
import com.meltano.msc.mobilechinacreator.uitls.ScanUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

public class GroupChatActivity extends BaseMSCActivity {
    /**
     * Tag of the only tab added. The tab, the broadcast receiver and onNewIntent all use this same
     * string, so a change here must stay in step across all three.
     */
    private String MYGROUP = "MYGROUP";

    private String ORGGROUP = "ORGGROUP";
    private String HOBBYGROUP = "HOBBYGROUP";

    private View lin_btn;
    private TextView title;
    private TabHost tabHost;
    private TabManager tabManager;
    private Button addBtn;
    private Bundle bundle;



    /**
     * Reloads the group tab whenever a contact-change broadcast is received while this activity is
     * registered.
     */
    private BroadcastReceiver ContactChangeBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // The lookup can return null if the fragment has not been attached yet, so the reload
            // only runs when the fragment exists.
            if ((GroupFragment) getSupportFragmentManager().findFragmentByTag(
                    MYGROUP) != null) {

                ((GroupFragment) getSupportFragmentManager().findFragmentByTag(
                                        MYGROUP)).getData();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        // initView uses findViewById, so it must run after setContentView.
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initView(){
        WindowTitleUtil.getLeftBackLayout(this).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        EditText searchView = (EditText)findViewById(R.id.comm_search_edit);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GroupChatActivity.this, ContactSearchActivity.class);
                startActivity(intent);
            }
        });

        title = (TextView) findViewById(R.id.common_title_view);
        lin_btn = WindowTitleUtil.getRightLayout(this, 0);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabManager = new TabManager(this, tabHost, android.R.id.tabcontent);
        // setup is required before tabs can be added to a TabHost that is found by id, which is
        // why it comes before the addTab call below.
        tabHost.setup();
        tabHost.getTabWidget().setDividerDrawable(null);

        // 设置选项卡布局
        View workView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.fragment_workapp_weight, null);
        ((TextView) workView.findViewById(R.id.app_text_work)).setText("我的群");
        View appView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.fragment_workapp_weight, null);
        ((TextView) appView.findViewById(R.id.app_text_work)).setText("行政群");
        View goodView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.fragment_workapp_weight, null);
        ((TextView) goodView.findViewById(R.id.app_text_work)).setText("兴趣群");

        // This local bundle shadows the field of the same name. It holds the argument type "0",
        // handed to TabManager together with the fragment class.
        Bundle bundle = new Bundle();
        bundle.putString("type", "0");

        // Only the class is passed on, not the instance created here.
        tabManager.addTab(tabHost.newTabSpec(MYGROUP)
                        .setIndicator(workView),
                new GroupFragment().getClass(), bundle);

        title.setText("群组");
        lin_btn.setVisibility(View.VISIBLE);

        // The title bar view is used as the anchor for the popup menu.
        final View view = findViewById(R.id.windowtitle);

        lin_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //创建和加群 扫一扫添加群
                getPopupWindow(new String[]{"创建群组", "创建讨论组", "扫一扫进群"},
                        new int[]{R.drawable.creategroup,
                                R.drawable.discussion_group, R.drawable.scan}, view,
                        new PopupWindowListener() {

                            @Override
                            public void onClick(int index, String which) {
                                // The index follows the position in the label array: 0 creates a
                                // group, 1 creates a discussion and 2 scans.
                                switch (index) {
                                    case 0:
                                        Intent intent = new Intent();
                                        // The two creation entries differ by the mode string
                                        // stored in DE before starting their activity,
                                        // "createGroup" here and "createChat" below.
                                        DE.setAddMemberType("createGroup");
                                        intent.setClass(getApplicationContext(),
                                                CreateGroupActivity.class);
                                        startActivity(intent);
                                        break;
                                    case 1:
                                        Intent newintent = new Intent();
                                        DE.setAddMemberType("createChat");
                                        newintent.setClass(getApplicationContext(),
                                                AddMemberContactActivity.class);
                                        startActivity(newintent);
                                        break;
                                    case 2:
                                        //扫一扫进群

                                        ScanUtil.openScanActivity(GroupChatActivity.this);
                                        break;

                                    default:
                                        break;
                                }

                            }
                        });

            }

        });

        //修改群聊名称或群聊时广播接收
        IntentFilter mFilter = new IntentFilter("ContactChangeMessage");
        // Registered once per onCreate and paired with the unregister call in onDestroy, so the
        // receiver never outlives the activity.
        registerReceiver(ContactChangeBroadcastReceiver, mFilter);
    }

    @Override
    protected void onDestroy() {
        if (ContactChangeBroadcastReceiver != null) {
            // Unregistering before super.onDestroy stops broadcasts from reaching a destroyed
            // activity.
            unregisterReceiver(ContactChangeBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling equals on the literal means a missing FLAG extra (null) simply skips the reload.
        String flag = intent.getStringExtra("FLAG");
        if ("CHANGE".equals(flag)) {
            GroupFragment f = (GroupFragment) getSupportFragmentManager()
                    .findFragmentByTag(MYGROUP);
            if (f != null) {
                f.getData();
            }
        }
    }

}
