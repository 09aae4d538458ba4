/*
 * Shows the contacts of one category, named by the "selectOrgID" extra, with a letter sidebar.
 * Tapping yourself opens MainActivity's personal info, and tapping anyone else opens a
 * person-to-person message screen. The title comes from the "title" extra. Without that extra it
 * comes from the "groupName" extra when type is "1", or otherwise from the keyWord label for the
 * category ID. Tapping the search box opens ContactSearchActivity instead of filtering here, and
 * the floating index popup added in initIndexBar is removed in onDestroy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.main.MainActivity;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.ContactsAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 同事列表
 * 
 */
public class OrgPeopleListActivity extends BaseMSCActivity
{

    private View returnLtn, discussRtn;// 返回,群聊
    private Button noticeRtn;// 通知


    private ListView orgPeopleListView;// 人员列表主界面
    private ContactsAdapter contractAdapter;
    private String selectOrgID;
    private List<Contact> orgContactList;// 当前处于根节点的人员列表
    // 通讯录时字母索引列表
    private SideBar indexBar;
    private WindowManager mWindowManager;
    private TextView mDialogText;
    private TextView title;
    /**
     * Maps category IDs to display titles; addKeyWord fills it at the start of initData, before
     * the lookup.
     */
    private Map<String, String> keyWord = new HashMap<String, String>();
    private String titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_people);
        // initData must run before initView, because the adapter is given orgContactList when the
        // view is built.
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Only the stored intent is replaced, and the list is not reloaded; later getIntent calls
        // see the new extras.
        setIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        // The getParent check removes the popup only while it is still attached to the window.
        if (mWindowManager != null && mDialogText != null && mDialogText.getParent() != null)
        {
            mWindowManager.removeView(mDialogText);
        }
        super.onDestroy();
    }

    private void initData()
    {
        addKeyWord();
        Intent intent = getIntent();
        selectOrgID = intent.getStringExtra("selectOrgID");

        String titleNav = intent.getStringExtra("title");
        title = (TextView) findViewById(R.id.common_title_view);
        title.setText(titleNav);

        try
        {
            // If the query throws, orgContactList stays null and the adapter is given null.
            orgContactList = ContactDao.queryContactsByType(selectOrgID);
        } catch (SQLException e)
        {
            e.printStackTrace();
        }

        String type = intent.getStringExtra("type");
        // Type "1" uses the group name passed in; every other type looks up the label for the
        // category ID.
        if ("1".equals(type))
        {
            titleText = intent.getStringExtra("groupName");
        } else
        {
            titleText = keyWord.get(selectOrgID);
        }
        // An explicit "title" extra takes precedence; the derived title is used only when it is
        // missing.
        if (titleNav == null) title.setText(titleText);
    }


    private void initView()
    {
        ((EditText) findViewById(R.id.comm_search_edit)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Clicking the box opens a separate search screen rather than filtering this list.
                Intent intent = new Intent();
                intent.setClass(OrgPeopleListActivity.this, ContactSearchActivity.class);
                OrgPeopleListActivity.this.startActivity(intent);
            }
        });

        this.returnLtn = WindowTitleUtil.getLeftBackLayout(OrgPeopleListActivity.this);

        this.returnLtn.setVisibility(View.VISIBLE);
        orgPeopleListView = (ListView) this.findViewById(R.id.listview_contacts_slideMenu_above);
        BitmapUtils bitmapUtils = BitmapUtils
                .getInstance(getApplicationContext());
        contractAdapter = new ContactsAdapter(getApplicationContext(), bitmapUtils);
        contractAdapter.setDataList(orgContactList);
        orgPeopleListView.setAdapter(contractAdapter);

        this.returnLtn.setOnClickListener(onClickListener);

        initIndexBar();

        orgPeopleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The bean is read from the adapter's own list, so the position matches what is
                // displayed.
                Contact bean = (Contact) contractAdapter.getList().get(position);
                // Comparing with the logged-in user's ID sends self-taps to the profile screen
                // instead of a chat.
                if (bean.ID.equals(DE.getUserId()))
                {
                    Intent intent = new Intent(OrgPeopleListActivity.this, MainActivity.class);
                    intent.putExtra("personal", "info");
                    startActivity(intent);
                } else
                {
                    Intent intent = new Intent();
                    // These extras tell the message screen to open a person-to-person session,
                    // keyed by both the database PK_ID and the contact ID.
                    intent.putExtra("sessionType", "p2p");
                    intent.putExtra("messtype", "2");
                    intent.putExtra("record_DB_ID", bean.PK_ID);
                    intent.putExtra("recordID", bean.ID);
                    intent.setClass(OrgPeopleListActivity.this, MessageDetailViewActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void initIndexBar()
    {
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        indexBar = (SideBar) findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(orgPeopleListView, contractAdapter.getIncludeAlaphSet());

        mDialogText = (TextView) LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // This activity adds the popup only once, from initView, and onDestroy removes it.
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }


    /**
     * 触摸按钮事件
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                // The left header layout closes the activity.
                case R.id.common_top_left_layout:
                    OrgPeopleListActivity.this.finish();
                    break;
                default:
                    break;
            }

        }
    };


    private void addKeyWord()
    {
        // Each key is a category ID that may arrive as selectOrgID, and each value is the title
        // shown for it.
        keyWord.put("Classmate", "我的同学");
        keyWord.put("Workmate", "我的同事");
        keyWord.put("Teacher", "我的老师");
        keyWord.put("Instructor", "我的辅导员");
        keyWord.put("ClassStudent", "我授科的学生");
        keyWord.put("InstruStudent", "我辅导的学生");
        keyWord.put("Friend", "我的好友");
        keyWord.put("Roommate", "我的舍友");
    }
}
