/*
 * Lists groups fetched page by page from the server's "searchGrp" action and returns the group the
 * user taps. initView requests the first page, and each footer pull requests the next. The server
 * callback only packs the outcome into a Message, so handler does the parsing, the list updates
 * and the toasts. Results accumulate in groups, which the adapter is built over. A group passed in
 * as "toMountGroup" is marked chosen when it appears in a page, and a tapped row is sent back with
 * RESULT_OK under that same extra name.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.entity.Group;
import com.meltano.msc.mobilechinacreator.resp.SearchGrpResponse;
import com.meltano.msc.mobilechinacreator.ui.adapter.MountGroupAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.GsonUtil;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: MountGroupActivity
 * @Description: 挂载群
 */
public class MountGroupActivity extends BaseMSCActivity {
    private View commonLeftReturnView;

    public PullToRefreshView pvGroups;
    private ListView lvGroups;
    private MountGroupAdapter mountGroupAdapter;
    /**
     * The chosen group: first the one the caller passes in, then replaced by the tapped one just
     * before it is returned.
     */
    private Group toMountGroup;

    /**
     * Message codes the server callback uses to tell handler whether the call succeeded.
     */
    private final int SEARCH_OK = 1000;
    private final int SEARCH_ERR = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mount_group);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private List<Group> groups = new ArrayList<>();
    /**
     * Last page number requested. It starts at 0, so the first request asks for page 1.
     */
    private int pageNo = 0;

    private void initData() {
        if (getIntent().getExtras() != null) {
            // Stays null when the caller passes no extras, and then no group is pre-marked.
            toMountGroup = (Group) getIntent().getExtras().get("toMountGroup");
        }
    }

    public void initView() {
        TextView textView = (TextView) findViewById(R.id.common_title_view);
        textView.setText("挂载群");
        commonLeftReturnView = WindowTitleUtil.getLeftBackLayout(this);
        pvGroups = (PullToRefreshView) findViewById(R.id.pv_groups);
        lvGroups = (ListView) findViewById(R.id.lv_groups);
        // Only loading more at the bottom is enabled, and pulling down does nothing, because pages
        // are only appended to groups.
        pvGroups.setEnablePullTorefresh(false);
        pvGroups.setEnablePullLoadMoreDataStatus(true);
        pvGroups.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                queryMoreGroups();
            }
        });
        commonLeftReturnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        queryMoreGroups();
    }

    private void queryMoreGroups() {
        // Incremented before the call so this request asks for the next page. The error branch in
        // handler steps it back, so the next pull retries the same page. Example: after pages 1
        // and 2, a failed request for page 3 leaves pageNo at 2.
        pageNo++;
        Map<String, Object> params = new HashMap<>();
        params.put("groupType", "2");
        params.put("pageNo", String.valueOf(pageNo));
        params.put("pageSize", "10");
        ServerEngine.serverCall("searchGrp", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String action, Map<String, Object> response, boolean isOk, int errCode, String errMsg, Map<String, Object> originalMap) {
                // Touches no views. It only forwards the raw response map and the success flag, so
                // all view work happens in handler.
                Message msg = Message.obtain();
                msg.what = isOk ? SEARCH_OK : SEARCH_ERR;
                msg.obj = response;
                handler.sendMessage(msg);
                return true;
            }
        });
    }

    /**
     * Created while the activity is constructed, so it delivers messages on that thread's looper,
     * which is the thread the views belong to.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SEARCH_OK:
                    SearchGrpResponse response = GsonUtil.fromMap((Map<String, Object>) msg.obj, SearchGrpResponse.class);
                    // Only the first group whose id matches toMountGroup is marked, and then the
                    // loop stops.
                    if (response.getGrps() != null) {
                        if (toMountGroup != null) {
                            for (Group group : response.getGrps()) {
                                if (group.getGroupId().equals(toMountGroup.getGroupId())) {
                                    group.setChoosed(true);
                                    break;
                                }
                            }
                        }
                        groups.addAll(response.getGrps());
                    }
                    // The adapter is built once over the groups list; later pages refresh it.
                    if (mountGroupAdapter == null) {
                        mountGroupAdapter = new MountGroupAdapter(MountGroupActivity.this, getImageFetcherInstance(MountGroupActivity.this), groups);
                        lvGroups.setAdapter(mountGroupAdapter);
                    }
                    mountGroupAdapter.notifyDataSetChanged();
                    // The click listener is set again after every successful page. A tap clears
                    // the chosen flag on every loaded group, marks the tapped group and returns
                    // it.
                    lvGroups.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            for (Group group : groups) {
                                group.setChoosed(false);
                            }
                            Group group = (Group) parent.getItemAtPosition(position);
                            group.setChoosed(true);
                            toMountGroup = group;
                            Intent intent = new Intent();
                            intent.putExtra("toMountGroup", toMountGroup);
                            MountGroupActivity.this.setResult(RESULT_OK, intent);
                            MountGroupActivity.this.finish();
                        }
                    });
                    pvGroups.onFooterRefreshComplete();
                    // An empty or missing page still ends the footer spinner, and a toast says
                    // there is no more data.
                    if (response.getGrps() == null || response.getGrps().size() == 0) {
                        ToastManager.getInstance(MountGroupActivity.this).showToast("已无更多数据");
                    }
                    break;
                case SEARCH_ERR:
                    ToastManager.getInstance(MountGroupActivity.this).showToast("获取群组失败，请稍后再试");
                    pageNo--;
                    pvGroups.onFooterRefreshComplete();
                    break;
            }
            return true;
        }
    });

}
