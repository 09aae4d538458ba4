/*
 * Shows the organisation address book as an indexed contact list. The first and second levels of
 * the unit hierarchy can be filtered through LevelSecondActivity. initData loads the first list
 * from ContactDao before initView builds the adapter and headers. Picker results come back through
 * onActivityResult, which starts Asynctask. The task walks the org tree with fordown, collects
 * members into the shared dataList and hands them to the adapter. firstOrg and SecondtOrg hold the
 * current filter IDs between these steps, with an empty string meaning no filter at that level.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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
import com.meltano.msc.mobilechinacreator.ui.adapter.CompusAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.views.SideBar;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 校园通讯录
 */
public class CampusAddressBookActivity extends BaseMSCActivity{

    /**
     * Org contacts found by fordown, keyed by ID so an org reached twice is stored once; cleared
     * before each walk.
     */
    private Map<String,Contact> contactmap=new HashMap<String,Contact>();
    private List<Contact> dataList;
    private CompusAdapter adapter;

    private TextView profession,clickClass;
    private LinearLayout layout_profession,layout_clickClass;
    private TextView title;
    private ListView listView;

    private String selectOrgID;

    private Contact Praent,myself;
    private List<Contact> praentList;
    private List<String> gradesName;

    private Asynctask asy;
    /**
     * Selected first-level org ID; stays "" until initView or a picker result sets it, so initData
     * always queries with an empty first key.
     */
    private String firstOrg="";
    private String SecondtOrg="";

    private TextView mDialogText;
    protected SideBar indexBar;

    private View discussRtn;
    /**
     * Snapshot of contactmap's values, refilled on every non-blank Asynctask run.
     */
    private List<Contact> orgList=new ArrayList<Contact>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_teacher);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initData(){
        // Read into selectOrgID here, but the rest of this class never reads that field.
        selectOrgID = getIntent().getStringExtra("selectOrgID");
        String orgType="org";
        praentList= ContactDao.queryContactsByRefideAndkey(orgType,"","");
        // When the global flag "isall" is "0", the list is limited to the user's own parent org,
        // found through USER_REALID and then that contact's REF_ID.
        if(DE.getGlobalVar("isall")!=null&&DE.getGlobalVar("isall").equals("0")){
            try {
                myself=ContactDao.getContactById(DE.getGlobalVar("USER_REALID"));
                // Praent stays null if either lookup throws, and initView then skips the header
                // labels.
                Praent=ContactDao.getContactById(myself.REF_ID);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dataList=ContactDao.queryContactsByOrgTypeAndkey("orgMembers",firstOrg,myself.REF_ID);
        }else {
            dataList=ContactDao.queryContactsByOrgTypeAndAttr2("orgMembers",firstOrg,SecondtOrg);
        }
    }


    /**
     * Climbs the org hierarchy recursively, querying "org" contacts with the argument's REF_ID and
     * taking the first hit. It stops at a contact whose REF_ID is the literal "org", the top
     * level. Each step needs a non-empty result, or get(0) throws.
     */
    public Contact getContact(Contact ref_id){

        List<Contact> orgList=ContactDao.queryContactsByOrgTypeAndkey("org",ref_id.REF_ID,"");
        if(orgList.get(0).REF_ID.equals("org")){
            return orgList.get(0);
        }else {
            return getContact(orgList.get(0));
        }
    }

    private void initView(){

        findViewById(R.id.windowtitle);
        View btBack = WindowTitleUtil.getLeftBackLayout(this);
        btBack.setVisibility(View.VISIBLE);
        btBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EditText searchEdit = (EditText) findViewById(R.id.comm_search_edit);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CampusAddressBookActivity.this, SearchCampusAddressActivity.class);
                startActivity(intent);
            }
        });

        adapter = new CompusAdapter(this.getApplicationContext(),BitmapUtils.getInstance(getApplicationContext()));
        adapter.setDataList(dataList);
        profession = (TextView)findViewById(R.id.click_contact_profession);
        clickClass = (TextView)findViewById(R.id.click_contact_class);
        // Fills the unit and department labels from the user's parent org and records the
        // top-level org ID as firstOrg for later picker calls.
        if(Praent!=null) {
            clickClass.setText(Praent.NAME);
            if(Praent.REF_ID.equals("org")) {
                List<Contact> orglist=ContactDao.queryContactsByOrgTypeAndkey("org","",Praent.REF_ID);
                profession.setText(orglist.get(0).NAME);
                firstOrg=orglist.get(0).ID;
            }else{
                // getContact is run twice here, so the whole climb and its queries happen once for
                // the name and again for the ID.
                profession.setText(getContact(Praent).NAME);
                firstOrg=getContact(Praent).ID;
            }
        }

        layout_profession = (LinearLayout) findViewById(R.id.click_contact_profession_layout);
        layout_clickClass = (LinearLayout) findViewById(R.id.click_contact_class_layout);
        title = (TextView)findViewById(R.id.common_title_view);
        listView = (ListView)findViewById(R.id.student_listView);
        discussRtn = WindowTitleUtil.getRightLayout(this,0);
        listView.setAdapter(adapter);
        title.setText("单位通讯录");
        // The unit picker is only clickable, with its arrow shown, when more than one top-level
        // org exists.
        if(praentList.size()>1) {
            layout_profession.setOnClickListener(onClickListener);
            findViewById(R.id.img_contact_profession).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.img_contact_profession).setVisibility(View.INVISIBLE);
        }
        layout_clickClass.setOnClickListener(onClickListener);
        initIndexBar();
        discussRtn.setVisibility(View.GONE);
    }


    //处理数据
    private String getMax(List<String> lstOrg){
        // Returns the lexicographically largest entry, not the numeric one: for ["10","9"], "9"
        // wins because '9' > '1'. With more than one entry, only strings comparing above the seed
        // "0" can win. A single entry is returned as is, and an empty list throws on get(0).
        String maxData = "0";
        if(lstOrg.size()>1) {
            for (String st : lstOrg) {
                int temp = st.compareTo(maxData);
                if (temp > 0)
                    maxData = st;
            }
        }else{
            maxData = lstOrg.get(0);
        }
        return maxData;
    }

    protected void initIndexBar() {
        WindowManager.LayoutParams lp;
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        indexBar = (SideBar)findViewById(R.id.sideBar);
        indexBar.setVisibility(View.VISIBLE);
        indexBar.setListView(listView, CompusAdapter.getIncludeAlaphSet());

        // This letter popup lives in the window manager, not the activity layout, so onDestroy
        // must remove it or the window leaks.
        mDialogText = (TextView)LayoutInflater.from(this).inflate(R.layout.fragment_main_contact_index_view, null);
        mDialogText.setVisibility(View.INVISIBLE);

        // 索引字母提示框直接加入windowManager中
        lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mWindowManager.addView(mDialogText, lp);
        indexBar.setTextView(mDialogText);
        indexBar.invalidate();
    }

    @Override
    protected void onDestroy() {
        if (mDialogText != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mDialogText);
        }
        super.onDestroy();
    }

    /**
     * Opens a one-to-one chat with the tapped contact, passing both its database key PK_ID and its
     * ID.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Contact con  = (Contact) adapter.getItem(position);
            Intent intent = new Intent();
            intent.putExtra("sessionType", "p2p");
            intent.putExtra("messtype", "2");
            intent.putExtra("record_DB_ID", con.PK_ID);
            intent.putExtra("recordID",con.ID);
            intent.setClass(CampusAddressBookActivity.this, MessageDetailViewActivity.class);
            startActivity(intent);

        }
    };

    /**
     * All three pickers share request code 1001. The "key" extra tells LevelSecondActivity which
     * level to list, and the result code tells onActivityResult which level came back.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()){
                case R.id.common_title_view:
                    intent = new Intent();
                    intent.setClass(getApplicationContext(), LevelSecondActivity.class);
                    intent.putExtra("key","0");
                    startActivityForResult(intent,1001);
                    break;
                case R.id.click_contact_profession_layout:
                    intent = new Intent();
                    intent.setClass(getApplicationContext(), LevelSecondActivity.class);
                    intent.putExtra("key","1");
                    // Passes the current selection so the picker can mark it.
                    intent.putExtra("selectName",firstOrg);
                    startActivityForResult(intent,1001);
                    break;
                case R.id.click_contact_class_layout:
                    intent = new Intent();
                    intent.setClass(getApplicationContext(), LevelSecondActivity.class);
                    intent.putExtra("key","2");
                    intent.putExtra("selectName",SecondtOrg);
                    // The department picker also gets firstOrg so it can list only that unit's
                    // children.
                    intent.putExtra("firstOrg",firstOrg);
                    startActivityForResult(intent,1001);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("onActivityResult","onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        // A picker closed without a result intent leaves the filters unchanged.
        if(data==null) {
            return;
        }else{
            bundle=data.getExtras();
        }
        if(requestCode==1001&&bundle!=null){
            // Unit chosen: null or "全部" becomes "", which Asynctask treats as all members. The
            // department filter is reset because it belonged to the old unit. The "Name" extra
            // must be present, since its length is read.
            if(resultCode==1){
                firstOrg=bundle.getString("selectName");
                String selectName = bundle.getString("Name");
                firstOrg=firstOrg==null?"":firstOrg;
                firstOrg="全部".equals(firstOrg)?"":firstOrg;
                profession.setText(selectName.length()==0 ? "单位" : selectName);
                // Labels longer than seven characters are cut: a ten-character name shows its
                // first seven plus "..".
                if(selectName.length()>7){
                    profession.setText(selectName.substring(0,7)+"..");
                }
                SecondtOrg = "";
                clickClass.setText("部门");
                asy=new Asynctask();
                asy.execute(firstOrg);
                showProgress();
                // This hands the adapter the list as it stands now, while the task is still
                // running; onPostExecute replaces it with the task's result.
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }
            if(resultCode==2){
                SecondtOrg=bundle.getString("selectName");
                String selectName = bundle.getString("Name");
                // "全部" or a missing ID falls back to firstOrg, so choosing all departments lists
                // the whole selected unit. The "全部" check runs before the null check.
                SecondtOrg="全部".equals(SecondtOrg)?firstOrg:SecondtOrg;
                SecondtOrg=SecondtOrg==null?firstOrg:SecondtOrg;
                clickClass.setText(selectName.length()==0 ? "单位" : selectName);
                if(selectName.length()>7){
                    clickClass.setText(selectName.substring(0,7)+"..");
                }
                asy=new Asynctask();
                asy.execute(SecondtOrg);
                showProgress();
            }
            // Result code 0 clears both levels and reloads synchronously with empty keys, without
            // the progress dialog.
            if(resultCode==0){
                SecondtOrg="";
                clickClass.setText("部门");
                firstOrg="";
                profession.setText("单位");
                dataList=ContactDao.queryContactsByOrgTypeAndkey("orgMembers",firstOrg,SecondtOrg);
                adapter.setDataList(dataList);
                adapter.notifyDataSetChanged();
            }

        }

    }
    /**
     * Walks the org tree breadth-first. Each call adds the children of every contact in fl to
     * contactmap and recurses on that next level. It stops when a level has no children, so the
     * return value is always null and the result is read from contactmap. fl must be non-empty,
     * and a cycle in the hierarchy would recurse without end.
     */
    public List<Contact> fordown(List<Contact> fl){
        List<Contact> fi=new ArrayList<Contact>();
        // Only the first root is stored directly; deeper levels enter the map as children of the
        // level above.
        contactmap.put(fl.get(0).ID, fl.get(0));
        for (Contact box : fl) {
            List<Contact> fchilds = ContactDao.queryContactsByOrgTypeAndkey("org", "", box.ID);
            for(Contact fc: fchilds){
                contactmap.put(fc.ID,fc);
                fi.add(fc);
            }
        }
        if(fi.size()>0){
            return fordown(fi);
        }else {
            return null;
        }
    }

    /**
     * Loads the members for one selected org ID on a background thread. It writes the activity's
     * dataList and contactmap fields, so a second run started before the first finishes shares the
     * same collections.
     */
    class Asynctask extends AsyncTask<String,Void,List<Contact>> {
        @Override
        protected List<Contact> doInBackground(String... selectId) {
            // A blank ID means no filter, so every org member is loaded.
            if(StringUtil.isBlank(selectId[0])){
                try {
                    dataList = ContactDao.searchAllOrgMembers("orgMembers");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }else {
                // Clears the list object in place. The adapter was given this same reference
                // earlier, so the shown list empties before the new members arrive.
                dataList.clear();
                contactmap.clear();
                fordown(ContactDao.queryContactsByOrgTypeAndkey("org", selectId[0], ""));
                orgList.clear();
                // Members are gathered from every org in the selected subtree, the selected org
                // itself included.
                for (Map.Entry<String, Contact> entry : contactmap.entrySet()) {
                    orgList.add(entry.getValue());
                }
                for (Contact fl: orgList) {
                        List<Contact> lc = ContactDao.queryContactsByOrgTypeAndkey("orgMembers", "", fl.ID);
                        dataList.addAll(lc);

                }
            }

            return dataList;
        }

        @Override
        protected void onPostExecute(final List<Contact> dataMap) {
            super.onPostExecute(dataMap);
            closeProgress();
            adapter.setDataList(dataMap);
            adapter.notifyDataSetChanged();
        }
    }
}
