/*
 * Lets the user reorder and remove the apps shown on the home screen, then saves the result to the
 * server and the local database. initData loads the home accounts and keeps a second list holding
 * the same objects. The drag grid edits appList as the user moves or removes items. save gives
 * every remaining app a new sort value, marks removed apps as off the home screen, and sends the
 * list to "setHomeApps". On success, handler writes the accounts to the local database, broadcasts
 * refreshes and closes. The back key asks for confirmation and leaves without saving.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.publicnum;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.AppUser;
import com.meltano.msc.mobilechinacreator.ui.adapter.AppSortGridViewAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.ConfirmDialog;
import com.meltano.msc.mobilechinacreator.ui.listener.OnClickOKListener;
import com.meltano.msc.mobilechinacreator.ui.views.DraggableGridViewPager;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccountDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页应用排序页面
 */
public class HomeAppSortActivity extends BaseMSCActivity {
    private static final String TAG = "DraggableGridViewPagerTestActivity";

    private DraggableGridViewPager vpApps;
    /**
     * Live list shared with the grid adapter. The remove and rearrange callbacks change it in
     * place, so its order is the order that gets saved.
     */
    private List<PublicAccount> appList;
    /**
     * Snapshot of the accounts loaded at start. It holds the same object references as appList, so
     * changes save makes to those objects are visible here too.
     */
    private List<PublicAccount> originalAppList;

    private List<AppUser> appUserList;
    private AppSortGridViewAdapter appGridViewAdapter;

    private static final int SYNC_OK = 1010;
    private static final int SYNC_ERR = 1011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_app_sort);
        // initData must run first, because initView builds the adapter on appList. If the query
        // throws, appList stays null.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled. Returning true consumes it, OK closes without
        // saving, and cancel keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 拦截并自行处理返回键
            ConfirmDialog confirmDialog = new ConfirmDialog(this, getResources().getString(R.string.hint), getResources().getString(R.string.save_home_app_message), new OnClickOKListener() {
                @Override
                public void doOK() {
                    finish();
                }

                @Override
                public void doCancel() {

                }
            });
            confirmDialog.show();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 保存数据
     */
    private void save() {

        appUserList = new ArrayList<>();
        // Kept apps get increasing sort values from 1000 in list order: [A, B, C] gives 1000,
        // 1001, 1002, all with isHome "1".
        int sort = 1000;
        for (PublicAccount account : appList) {
            AppUser user = new AppUser();
            user.setIsHome("1");
            user.setSort(sort++);
            user.setAppId(account.getAppId());
            account.setIsHome("1");
            account.setUserSort(user.getSort());
            appUserList.add(user);
        }
        // Apps in the snapshot but no longer in appList are sent with isHome "0" and sort 0, so
        // the server learns of removals.
        for (PublicAccount account : originalAppList) {
            if (!appList.contains(account)) {
                AppUser user = new AppUser();
                user.setIsHome("0");
                user.setSort(0);
                user.setAppId(account.getAppId());
                account.setIsHome("0");
                account.setUserSort(0);
                appUserList.add(user);
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("apps", appUserList);
        showProgress("正在保存数据...");
        ServerEngine.serverCall("setHomeApps", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String s, Map<String, Object> ress, boolean b, int i, String s1, Map<String, Object> map) {
                Message msg = Message.obtain();
                // The callback's success flag picks the message; the info string is kept for the
                // error toast.
                msg.what = b ? SYNC_OK : SYNC_ERR;
                msg.obj = s1;
                handler.sendMessage(msg);
                return true;
            }
        });

    }

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case SYNC_OK:
                    ToastManager.getInstance(getApplicationContext()).showToast("操作成功！");
                    // Persists every snapshot account. That covers both kept and removed apps,
                    // because save changed these same objects. An SQLException on one account is
                    // logged and the loop goes on.
                    for (PublicAccount account : originalAppList
                            ) {
                        try {
                            PublicAccountDao.updatePublicAccount(account);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("code", 1009);
                    sendBroadcast(new Intent("HOME_APP_REFRESH_BROADCAST"));
                    sendBroadcast(new Intent("APP_REFRESH_BROADCAST"));
                    finish();
                    break;
                case SYNC_ERR:
                    ToastManager.getInstance(getApplicationContext()).showToast("首页应用同步服务器失败，原因：" + msg.obj);
                    // On failure the local database is not written, so the local home order keeps
                    // its old values; the screen closes with result code 1009.
                    intent = new Intent();
                    setResult(1009, intent);
                    finish();
                    break;
            }


            return true;
        }
    });

    /**
     * 初始化数据
     */
    private void initData() {
        try {
            // If this query throws, originalAppList is never created either.
            appList = PublicAccountDao.getHomePublicAccount();
            originalAppList = new ArrayList<>();
            originalAppList.addAll(appList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化View
     */
    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.common_title_view);
        tvTitle.setText("首页应用排序");
        vpApps = (DraggableGridViewPager) findViewById(R.id.vp_apps);
        View tvSave = WindowTitleUtil.getRightLayout(this, "完成");
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        appGridViewAdapter = new AppSortGridViewAdapter(this, appList, getImageFetcherInstance(this), new AppSortGridViewAdapter.RemoveChildListener() {
            @Override
            public void removeChild(int position) {
                // Removes the child view and the list entry at the same position, keeping the grid
                // and appList aligned.
                vpApps.removeChild(position);
                appList.remove(position);
                appGridViewAdapter.notifyDataSetChanged();
            }
        });
        vpApps.setAdapter(appGridViewAdapter);
        vpApps.setOnPageChangeListener(new DraggableGridViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.v(TAG, "onPageScrolled position=" + position + ", positionOffset=" + positionOffset + ", positionOffsetPixels=" + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                Log.i(TAG, "onPageSelected position=" + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged state=" + state);
            }
        });
        vpApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        vpApps.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                return true;
            }
        });
        vpApps.setOnRearrangeListener(new DraggableGridViewPager.OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                Log.i(TAG, "OnRearrangeListener.onRearrange from=" + oldIndex + ", to=" + newIndex);
                // Moves the item within appList: [A, B, C] from 0 to 2 removes A to give [B, C],
                // then inserts at 2 to give [B, C, A].
                Object item = appGridViewAdapter.getItem(oldIndex);
                appList.remove(item);
                appList.add(newIndex, (PublicAccount) item);
                appGridViewAdapter.notifyDataSetChanged();
            }
        });
    }
}
