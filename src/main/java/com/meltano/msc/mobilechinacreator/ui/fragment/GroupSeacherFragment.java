/*
 * Searches groups on the server page by page and shows the results; tapping a result opens a page
 * for a known or an unknown group. onCreateTaskLoadData loads the locally stored groups into
 * groupDatalist. onCreateView, or onEndTaskAddView if the list is not built yet, sets the search
 * type from the "type" argument and builds the list, which requests page 1. Each pull on the
 * footer asks for the next page, the "searchGrp" callback appends results to dataList (which the
 * adapter shares), and groupHandler refreshes the list or shows a toast. A tapped group whose id
 * is in groupDatalist opens GroupInfoActivity; any other opens StrangeGroupInfoActiviy.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.ServerCallback;
import com.meltano.msc.mobilechinacreator.dataengine.ServerEngine;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.GroupInfoActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.contact.StrangeGroupInfoActiviy;
import com.meltano.msc.mobilechinacreator.ui.adapter.OrgTreeAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupSeacherFragment extends BaseMSCFragment {

    /**
     * Sent as groupType: "2" when the "type" argument is "1", and "1" for any other value.
     */
    private String type = "";
    private ListView listView;
    private PullToRefreshView mPullToRefresLayout;
    private String dbrecordDBPKID = null;
    /**
     * Sent as the groupName filter on every request and never reassigned in this class.
     */
    private String groupName = "";

    /**
     * One-based page number. Each footer pull increments it and a failed request decrements it.
     */
    private int page = 1;
    private int lastItem = 0;
    private int pageSize = 10;
    /**
     * The adapter gets this same list, so appending to it and notifying the adapter shows the new
     * rows. It is never cleared, so pages accumulate.
     */
    private List<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    private OrgTreeAdapter adapter;
    private final int GET_GROUP_OK = 1000;
    private final int GET_GROUP_ERR = 1001;
    private final int GET_GROUP_NULL = 1002;
    private List<Contact> groupDatalist;

    @Override
    protected Object onCreateTaskLoadData(Object... parame) {
        try {
            // On SQLException, groupDatalist keeps its previous value.
            groupDatalist = ContactDao.queryGroups();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        return null;
    }

    @Override
    protected Object onEndTaskAddView(Object result) {
        // Runs after the local groups are loaded. The view is set up here only if onCreateView
        // has not already done so.
        if (listView == null) {
            initData();
            initView();
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_common_group, null);
        initData();
        initView();
        return convertView;
    }

    private void initView() {
        listView = (ListView)convertView.findViewById(R.id.group_listView);
        inflater.inflate(R.layout.layout_footer_more, null);
        mPullToRefresLayout = (PullToRefreshView) convertView.findViewById(R.id.group_pull_push_layout);
        adapter = new OrgTreeAdapter(getActivity(), getImageFetcherInstance(getActivity()), dataList);
        listView.setAdapter(adapter);
        mPullToRefresLayout.setEnablePullTorefresh(false);
        // Only loading more from the footer is enabled; pull-down refresh is off.
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(true);
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // The page is incremented before the request is sent. For example, after page 3 a
                // pull asks for page 4.
                page= page +1;
                getDataGroup();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Map<String, String> map = (Map<String, String>) adapter.getItem(position);
                if (judge(map.get("groupId"))) {
                    Intent intent = new Intent();
                    intent.putExtra("groupId", map.get("groupId"));
                    intent.setClass(getActivity(), GroupInfoActivity.class);
                    startActivity(intent);
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("groupId", map.get("groupId"));
                    intent.putExtra("groupName", map.get("groupName"));
                    intent.setClass(getActivity(), StrangeGroupInfoActiviy.class);
                    startActivity(intent);
                }
            }
        });
        // initView runs once per view built, so page 1 is requested once.
        getDataGroup();
    }

    /**
     * Returns true only for a non-empty id equal to the ID of a local group. An empty or null id
     * always returns false.
     */
    private Boolean judge(String groupId) {
        if (!StringUtil.isEmpty(groupId)) {
            for (Contact contact : groupDatalist) {
                if (groupId.equals(contact.ID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initData() {
        // Requires fragment arguments to be set; only the "type" entry is read.
        String title = getArguments().getString("type");
        if ("1".equals(title)) {
            type = "2";
        }else {
            type = "1";
        }

    }
    private void getDataGroup(){
        Map<String,Object> param = new HashMap<String, Object>();
        param.put("groupType", type);
        param.put("groupName", groupName);
        // Paging values are sent as strings. For example, the second page sends pageNo "2" and
        // pageSize "10".
        param.put("pageNo", String.valueOf(page));
        param.put("pageSize", String.valueOf(pageSize));
        ServerEngine.serverCall("searchGrp", param, new ServerCallback(){

            @Override
            public boolean serverCallback(String methodName,
                    Map<String,Object> result, boolean exResult, int exCode, String exDescribe,
                    Map<String,Object> params) {
                Message msg = new Message();
                // The result is read only when the call succeeded. Non-empty "grps" are appended
                // and reported as GET_GROUP_OK; an empty or missing list gives GET_GROUP_NULL.
                if (exResult) {
                    List<Map<String,String>> groups = (List<Map<String,String>>) result.get("grps");
                    if(!StringUtil.isObjEmpty(groups)){
                        dataList.addAll(groups);
                        msg.what = GET_GROUP_OK;
                    }else{
                        msg.what = GET_GROUP_NULL;
                    }
                } else {
                    msg.what = GET_GROUP_ERR;
                }
                // Results are applied to the views through groupHandler rather than directly from
                // the callback.
                groupHandler.sendMessage(msg);
                return true;
            }
        });
    }

    /**
     * Success, the empty result and GET_GROUP_ERR end the footer refresh. GET_GROUP_ERR also
     * steps the page number back so the same page is requested on the next pull.
     */
    private Handler groupHandler = new Handler(new Handler.Callback() {

        @Override
        public  boolean handleMessage(Message msg) {

            switch (msg.what) {
                case GET_GROUP_OK:
                    mPullToRefresLayout.onFooterRefreshComplete();
                    adapter.notifyDataSetChanged();
                    break;
                case GET_GROUP_NULL:
                    mPullToRefresLayout.onFooterRefreshComplete();
                    ToastManager.getInstance(getActivity()).showToast("已没有更多信息");
                    break;
                case GET_GROUP_ERR:
                    page = page - 1;
                    mPullToRefresLayout.onFooterRefreshComplete();
                    break;
            }
            return true;
        }
    });
    @Override
    public boolean onBackPressed() {
        return false;
    }
}
