/*
 * Shows a fixed list of eight relationship groups; tapping one turns its Chinese label into a
 * group id with judge and opens OrgPeopleListActivity with that id as "selectOrgID". All stored
 * contacts are also loaded from ContactDao when the screen starts, and the telephone entry opens
 * the system dialer.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.List;

public class ContactOrgActivity extends BaseMSCActivity {


    ListView orgListView;
    private ArrayAdapter<String> argAdapter;
    private TextView telphoneContact;
    /**
     * Left null when the database query throws, since the exception is only printed.
     */
    private List<Contact> allContactList;//联系人list

    /**
     * The same list backs the adapter and the click handler, so a clicked position always indexes
     * the label that was shown.
     */
    private List<String> orgNameList = new java.util.ArrayList<String>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_main);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initData() {
        // The labels must match judge's strings exactly, or the tapped group is sent with an empty
        // id.
        orgNameList.addAll(java.util.Arrays.asList("我的同学", "我的同事", "我的老师", "我的辅导员",
                "我授科的学生", "我辅导的学生", "我的好友", "我的舍友"));
        try {
            allContactList = ContactDao.queryAllUserList();

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    public void initView()
    {
        telphoneContact = (TextView)findViewById(R.id.telphoneContact);
        orgListView = (ListView)findViewById(R.id.org_list);
        // Each label is bound into the treetext view of the layout_contact_list row.
        argAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.layout_contact_list, R.id.treetext, orgNameList);
        orgListView.setAdapter(argAdapter);
        orgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent in =new Intent();
                in.putExtra("selectOrgID", judge(orgNameList.get(position)));
                in.setClass(getApplicationContext(), OrgPeopleListActivity.class);
                startActivity(in);
            }
        });


        telphoneContact.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch(v.getId()){
                case R.id.telphoneContact:
                    Intent intent = new Intent();//创建打电话的意图
                    // ACTION_CALL_BUTTON brings up the dialer screen without starting a call.
                    intent.setAction(Intent.ACTION_CALL_BUTTON); //设置拨打电话意图
                    startActivity(intent); //开启意图

                    break;
                default:
                    break;
            }

        }
    };


    /**
     * check orgID of org name
     * @return orgId
     */
    public String judge(String orgName)
    {
        // Each if is tested in turn and at most one can match; for "我的同事" the result is
        // "Workmate", and any label not listed returns the empty string.
        String orgId="";
        if(orgName.equals("我的同学"))
        {
            orgId="Classmate";
        }
        if(orgName.equals("我的同事"))
        {
            orgId="Workmate";
        }
        if(orgName.equals("我的老师"))
        {
            orgId="Teacher";
        }
        if(orgName.equals("我的辅导员"))
        {
            orgId="Instructor";
        }
        if(orgName.equals("我授科的学生"))
        {
            orgId="ClassStudent";
        }
        if(orgName.equals("我辅导的学生"))
        {
            orgId="InstruStudent";
        }
        if(orgName.equals("我的好友"))
        {
            orgId="Friend";
        }
        if(orgName.equals("我的舍友"))
        {
            orgId="Roommate";
        }
        return orgId;
    }



}
