/*
 * Lists middle-level cadre contacts from ContactDao.searchLevelLink, filtered by an organisation
 * (firstOrg) and a unit within it (SecondtOrg). Both filters start empty, so the first query runs
 * with two empty strings. Tapping either filter header opens LevelSelectActivity with request code
 * 1001; onActivityResult tells the chosen level apart by result code, stores the filter, runs the
 * query again and refreshes the TeacherAdapter. A floating letter view is added to the window for
 * the side index bar and removed in onDestroy. The title bar's right button offers either creating
 * a discussion group from all listed contacts, capped at 200, or opening contact search.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.dataengine.DE;
import com.meltano.msc.mobilechinacreator.ui.activity.message.MessageDetailViewActivity;
import com.meltano.msc.mobilechinacreator.ui.adapter.TeacherAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ToastManager;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.util.List;

/**
 * 
 * @descrption 中层干部通讯录，可按机构和单位筛选
 * 
 */
public class LevelLinkActivity extends BaseMSCActivity
{
    private ListView               listView;
    private TeacherAdapter         adapter;
    private List<String>           gradesName;
    
    /**
     * An empty string means no organisation is chosen, and the unit picker checks this before it
     * will open.
     */
    private String                 firstOrg     = "";
    private String                 SecondtOrg   = "";
    private String selectOrgID;
    
    protected SideBar              indexBar;
    private TextView               mDialogText;
    private TextView               profession;
    private TextView               clickClass;
    private View                   discussRtn;
    private LinearLayout           layout_profession;
    private LinearLayout           layout_clickClass;
    private TextView               title;
    
    /**
     * The current query result. It is replaced on every filter change and also supplies the
     * members for a new discussion group.
     */
    private List<Contact>          dataList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_teacher);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }
    
    @Override
    protected void onDestroy()
    {
        // mDialogText is only set in initIndexBar, where it is added to the WindowManager. The
        // null check skips removal if that view was never created, and removing it here keeps the
        // added window from outliving the activity.
        if (mDialogText != null)
        {
            ((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(mDialogText);
        }
        super.onDestroy();
    }
    
    private void initData()
    {
		selectOrgID = this.getIntent().getStringExtra("selectOrgID");//取出Intent中附加的数据
    	// Runs before initView because the adapter is given dataList there.
    	dataList = ContactDao.searchLevelLink("LevelLink", firstOrg, SecondtOrg);
    }
    
    private void initView()
    {
        View windowTitle = findViewById(R.id.windowtitle);
        View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
        leftBackLayout.setVisibility(View.VISIBLE);
        leftBackLayout.setOnClickListener(new View.OnClickListener()
        {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        EditText searchEdit = (EditText)findViewById(R.id.comm_search_edit);
    	 // Tapping the search field opens ContactSearchActivity instead of searching in place.
    	 searchEdit.setOnClickListener(new View.OnClickListener() {
		        
		        @Override
		        public void onClick(View arg0) {
		        	Intent intent = new Intent();
		        	intent.setClass(LevelLinkActivity.this, ContactSearchActivity.class);
					startActivity(intent);
		        }
		    });
        adapter = new TeacherAdapter(getApplicationContext(), bitmapUtils.getInstance(getApplicationContext()));
        adapter.setDataList(dataList);
        
        
        profession = ((TextView) findViewById(R.id.click_contact_profession));
        clickClass = ((TextView) findViewById(R.id.click_contact_class));
        
        layout_profession = ((LinearLayout) findViewById(R.id.click_contact_profession_layout));
        layout_clickClass = ((LinearLayout) findViewById(R.id.click_contact_class_layout));
        
        title=(TextView)findViewById(R.id.common_title_view);
        
        listView = ((ListView)findViewById(R.id.student_listView));
        
       
        
        discussRtn = WindowTitleUtil.getRightLayout(this, 0);
       listView.setAdapter(adapter);
      title.setText("中层干部通讯录");
       profession.setText("机构");
       clickClass.setText("单位");
        layout_profession.setOnClickListener(onClickListener);
        layout_clickClass.setOnClickListener(onClickListener);
        
        // 显示
        initIndexBar();
        discussRtn.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View arg0)
            {
            	getPopupWindow(new String[] { "快速创建讨论组", "搜索用户" }, new int[] { R.drawable.discussion_group,R.drawable.sousuoyonghu },
                        windowTitle, new PopupWindowListener() {
							@Override
							public void onClick(int position, String content) {
								switch (position) {
								case 0:
									// Guards the group size. An empty list shows a toast, and more
									// than 200 members shows a toast with the count (for example,
									// 201 contacts gives a message ending in 201). Otherwise every
									// listed contact is appended to the shared DE added-members
									// list with type createChat before AddMemberContactActivity
									// opens.
									if(dataList.size()==0){
										showToast("当前没有成员，不能创建讨论组！");
									}else if(dataList.size()>200){//群人数最大值
										showToast("讨论组人数不能超过200，无法创建！当前成员数为"+dataList.size()+"。");
									}else{
										Intent intent = new Intent();
										DE.getAddedMembers().addAll(dataList);
										DE.setAddMemberType("createChat");
										intent.setClass(getApplicationContext(),AddMemberContactActivity.class);
										startActivity(intent);
									}
									break;
								case 1:
									Intent contactSearch = new Intent();
									contactSearch.setClass(LevelLinkActivity.this,ContactSearchActivity.class);
									startActivity(contactSearch);
									break;
								default:
									break;
								}
							}
						});
            }
        });
    }
    
    /**
     * Returns the greatest string by String.compareTo, so the order is lexicographic: for ["1",
     * "2", "10"] the result is "2". The search starts from "0", so if two or more entries all
     * compare below "0" the result stays "0". A single-entry list returns that entry as it is, and
     * an empty list reaches list.get(0), which throws IndexOutOfBoundsException.
     */
    private String getMax(List<String> list)
    {
        String value = "0";
        if (list.size() > 1)
        {
            for (String gradeString : list)
            {
                if (gradeString.compareTo(value) > 0)
                {
                    value = gradeString;
                }
            }
        }
        else
        {
            value = list.get(0);
        }
        return value;
    }
    
    protected void initIndexBar()
    {
        WindowManager mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        indexBar = (SideBar)findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(listView, TeacherAdapter.getIncludeAlaphSet());
        // The letter overlay is inflated without a parent and added straight to the WindowManager
        // as a non-focusable, non-touchable translucent window. It therefore floats over the list
        // without taking input, and the SideBar receives it through setTextView.
        mDialogText = (TextView)LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        
        @Override
        public void onClick(View v)
        {
            Intent intent;
            switch (v.getId())
            {
                // Both pickers use request code 1001. The picker level is sent as key and comes
                // back as the result code, which onActivityResult uses to tell the two apart.
                case R.id.click_contact_profession_layout:
                    intent = new Intent();
                    intent.setClass(getApplicationContext(), LevelSelectActivity.class);
                    intent.putExtra("key", "1");
                    intent.putExtra("selectName", firstOrg);
                    startActivityForResult(intent, 1001);
                    break;
                case R.id.click_contact_class_layout:
                    // The unit list depends on the chosen organisation, so it is passed as
                    // firstOrg; without one, only a toast is shown.
                    if (StringUtil.isNotEmpty(firstOrg))
                    {
                        intent = new Intent();
                        intent.setClass(getApplicationContext(), LevelSelectActivity.class);
                        intent.putExtra("key", "2");
                        intent.putExtra("selectName", SecondtOrg);
                        intent.putExtra("firstOrg", firstOrg);
                        startActivityForResult(intent, 1001);
                    }
                    else
                    {
                    	ToastManager.getInstance(getApplicationContext()).showToast("请先选择单位");
                    }
                    break;
                // Key 0 opens the picker without a current selection, and a returned result code
                // of 0 clears both filters.
                case R.id.common_title_view:
                	intent = new Intent();
                    intent.setClass(getApplicationContext(), LevelSelectActivity.class);
                    intent.putExtra("key", "0");
                    startActivityForResult(intent, 1001);
            }
        }
    };
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
      // A result without extras, including a cancelled picker that returns no data, is ignored and
      // leaves the filters unchanged.
      Bundle bundle = data != null ? data.getExtras() : null;
    	if ((requestCode == 1001) && (bundle != null))
    	{
    		if (resultCode == 1)
    		{
    			String selectName = bundle.getString("selectName");
          // Choosing 全部 is stored as an empty string, and the header falls back to its default
          // label. A new organisation also resets the unit to empty before the query runs again.
          firstOrg = "全部".equals(selectName) ? "" : selectName;
    			profession.setText(firstOrg.length() == 0 ? "机构" : firstOrg);
    			SecondtOrg = "";
    			clickClass.setText("单位");
    			dataList = ContactDao.searchLevelLink("LevelLink", firstOrg, SecondtOrg);
    			adapter.setDataList(dataList);
    			adapter.notifyDataSetChanged();
    		}
    		if (resultCode == 2)
    		{
    			String code = bundle.getString("selectName");
    			// Only the unit changes here; firstOrg stays as chosen, so the query narrows
    			// within that organisation.
    			SecondtOrg = "全部".equals(code) ? "" : code;
    			clickClass.setText(SecondtOrg.length() == 0 ? "单位" : SecondtOrg);
    			dataList = ContactDao.searchLevelLink("LevelLink", firstOrg, SecondtOrg);
    			adapter.setDataList(dataList);
    			adapter.notifyDataSetChanged();
    		}
    		if (resultCode == 0)
    		{
    			SecondtOrg = "";
    			clickClass.setText("单位");
    			firstOrg = "";
    			profession.setText("机构");
    			dataList = ContactDao.searchLevelLink("LevelLink", firstOrg, SecondtOrg);
    			adapter.setDataList(dataList);
    			adapter.notifyDataSetChanged();
    		}
    	}
    }
    
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
    {
        
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long l)
        {
            // Opens a one-to-one chat with the tapped contact, passing its database key and record
            // ID to MessageDetailViewActivity.
            final Contact contact = (Contact)adapter.getItem(index);
            final Intent intent = new Intent();
            // 跳转到单聊详细界面
            intent.putExtra("sessionType", "p2p");
            intent.putExtra("messtype", "2");
            intent.putExtra("record_DB_ID", contact.PK_ID);
            intent.putExtra("recordID", contact.ID);
            intent.setClass(LevelLinkActivity.this, MessageDetailViewActivity.class);
            startActivity(intent);
        }
    };
}
