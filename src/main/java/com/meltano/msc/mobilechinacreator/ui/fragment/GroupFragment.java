/*
 * Shows the user's locally stored groups in two headed sections and opens a group conversation
 * when a row is tapped. onCreateView inflates the layout, and initView binds a CategoryOrgAdapter
 * to groupNameList with pull-to-refresh and load-more both turned off. getData then reads all
 * groups through ContactDao.queryGroups, splits them into owned and joined groups, puts a header
 * entry before each non-empty section and refreshes the adapter. A tap sends the chosen contact's
 * PK_ID and ID to MessageDetailViewActivity as a "p2g" session.
 */
package com.meltano.msc.mobilechinacreator.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.CategoryOrgAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCFragment;
import com.meltano.msc.mobilechinacreator.ui.views.pulllistview.PullToRefreshView;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public  class GroupFragment extends BaseMSCFragment {
    private ListView groupList;
    private List<Contact> dataList = null;
    private PullToRefreshView mPullToRefresLayout;
    private CategoryOrgAdapter orgAdapter;
    /**
     * The adapter holds this list. getData clears and refills it in place rather than replacing
     * it.
     */
    private List<Contact> groupNameList = new ArrayList<Contact>();
    private View convertView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.fragment_common_group, null);
        initView();
        getData();
        return convertView;
    }

    private void initView() {
        groupList = (ListView)convertView.findViewById(R.id.group_listView);
        mPullToRefresLayout = (PullToRefreshView) convertView.findViewById(R.id.group_pull_push_layout);
        mPullToRefresLayout.setEnablePullTorefresh(false);
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
        orgAdapter = new CategoryOrgAdapter(getActivity(), BitmapUtils.getInstance(getActivity()));
        orgAdapter.setDataList(groupNameList);
        groupList.setAdapter(orgAdapter);
        groupList.setOnItemClickListener(onItemClickAvoidForceListener);
    }

    /**
     * Rebuilds groupNameList from scratch on each call, so calling it again does not duplicate
     * rows.
     */
    public void getData() {
        dataList = new ArrayList<Contact>();
        dataList.clear();
        groupNameList.clear();
        // If the query throws SQLException, dataList stays the empty list, so neither section nor
        // header is added.
        try {
            dataList = ContactDao.queryGroups();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        List<Contact> myGroups = new ArrayList<Contact>();
        List<Contact> myJoinedGroups = new ArrayList<Contact>();
        // The header entries are Contacts with only NAME and isSplit set; isSplit marks them apart
        // from real groups.
        Contact myOwnedMarkGroup = new Contact();
        myOwnedMarkGroup.NAME = "我管理的群";
        myOwnedMarkGroup.isSplit = true;
        Contact myJoinedMarkGroup = new Contact();
        myJoinedMarkGroup.NAME = "我加入的群";
        myJoinedMarkGroup.isSplit = true;
        for (Contact contact:dataList) {
            // HAS_CHILD "1" puts a group in the owned section, and any other value, including
            // null, puts it in the joined section. For example, groups with "1", "0" and null
            // give: owned header, first group, joined header, second group, third group.
            if ("1".equals(contact.HAS_CHILD)) {
                myGroups.add(contact);
            }else {
                myJoinedGroups.add(contact);
            }
        }
        // A section's header is added only when that section has groups, so an empty section
        // leaves no header behind.
        if (!StringUtil.isObjEmpty(myGroups)) {
            groupNameList.add(myOwnedMarkGroup);
            groupNameList.addAll(myGroups);
        }
        if (!StringUtil.isObjEmpty(myJoinedGroups)) {
            groupNameList.add(myJoinedMarkGroup);
            groupNameList.addAll(myJoinedGroups);
        }
        orgAdapter.setDataList(groupNameList);
        orgAdapter.notifyDataSetChanged();

    }
    private AdapterView.OnItemClickListener onItemClickAvoidForceListener =
            new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes groupNameList with its header entries included.
                    Contact contact = (Contact)orgAdapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("record_DB_ID", contact.PK_ID);
                    intent.putExtra("recordID",contact.ID);
                    // Every tap opens the conversation with messtype "1" and sessionType "p2g",
                    // with the contact's PK_ID and ID as the record keys.
                    intent.putExtra("messtype", "1");
                    intent.putExtra("sessionType","p2g");
                    intent.setClass(getActivity(), MessageDetailViewActivity.class);
                    startActivity(intent);
                }
            };
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected Object onCreateTaskLoadData(Object... parame) {
        return null;
    }
    @Override
    protected Object onEndTaskAddView(Object result) {
        return null;
    }

}
