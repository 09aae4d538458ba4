/*
 * Lets the user pick a unit or department contact and returns its ID and NAME as the "selectName"
 * and "Name" extras. onCreate starts Asynctask, which runs initData on a worker thread and then
 * calls initView once it finishes; onNewIntent repeats both steps directly on the UI thread. Key
 * "1" shows a flat ListView of org contacts. Every other key shows a pinned-header expandable list
 * of second-level orgs, each with its child orgs. Typing in the search field hides the expandable
 * list and runs MyAsynctask, whose result replaces selectsContact and re-sets the flat adapter.
 * selectedMap marks the positions whose contact NAME equals the incoming selectName.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.MultiExpandableAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.ui.extend.PinnedHeaderExpandableListView;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelSecondActivity extends BaseMSCActivity {

    private EditText searchEdit;
    private ListView listView;
    private String key = "";
    private TextView title;
    private String titleName;
    private studentDetailAdapter adapter;
    private List<String> selectsName = new ArrayList<String>();
    /**
     * Rows of the flat adapter; each finished search replaces this list.
     */
    private List<Contact> selectsContact = new ArrayList<Contact>();
    private List<String> list = new ArrayList<String>();
    private Map<Integer, Boolean> selectedMap;
    private Asynctask asy;
    /**
     * Result code sent back with a selection: 0, 1 or 2 by key branch. Back actions send 4.
     */
    private int result;
    private String selectName = "";
    private String firstOrg = "";
    private LayoutInflater inflater;
    private MyAsynctask myasy;

    /**
     * Groups of the expandable list; groupPosition indexes straight into it, with the 全部
     * placeholder at 0.
     */
    private List<Contact> orgNameList = new ArrayList<Contact>();
    /**
     * Kept so a later initView call can detach the earlier watcher before adding a new one.
     */
    private TextWatcher searchWatcher;
    private MultiExpandableAdapter contactOrgAdapter;
    private PinnedHeaderExpandableListView orgListView;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_second);
        StatusBarUtil.setStatuBar(this);
        // 初始化数据
        asy = new Asynctask();
        asy.execute();
        // The progress indicator stays up until Asynctask's onPostExecute closes it and builds the
        // views.
        showProgress();
    }

    /**
     * Needs initData to have run first, because it reads key, titleName, result and orgNameList.
     */
    private void initView() {
        searchEdit = (EditText) findViewById(R.id.comm_search_edit);
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        
        orgListView = (PinnedHeaderExpandableListView) findViewById(R.id.org_list);
        orgListView.setGroupIndicator(null);
        contactOrgAdapter = new MultiExpandableAdapter(LevelSecondActivity.this, orgNameList, getImageFetcherInstance(this), orgListView, new MultiExpandableAdapter.ChildClick() {
            @Override
            public void click(int position, boolean isExpand) {
                // 当子项没有被点击是相应其父项的点击事件
                if (isExpand) {
                    orgListView.collapseGroup(position);
                } else {
                    orgListView.expandGroup(position);
                }
            }
        });

        // initView can run again through onNewIntent. Without this removal each keystroke would
        // start one search per watcher.
        if (searchWatcher != null) {
            searchEdit.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit, including clearing the field, switches to the flat list and starts a
                // new search. Earlier searches are not cancelled, so each one that finishes resets
                // the list.
                listView.setVisibility(View.VISIBLE);
                orgListView.setVisibility(View.GONE);
                myasy  = new MyAsynctask();
                myasy.execute(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        searchEdit.addTextChangedListener(searchWatcher);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        View backLayout = WindowTitleUtil.getLeftBackLayout(this);
        backLayout.setVisibility(View.VISIBLE);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(4, intent);
                finish();
            }
        });
        title = (TextView) findViewById(R.id.common_title_view);
        title.setText("用户详情");
        adapter = new studentDetailAdapter();
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView) findViewById(R.id.student_detail_list);
        title.setText(titleName);
        // Key "1" uses the flat list. Every other key uses the expandable tree with its own group
        // and child handlers.
        if ("1".equals(key)) {
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
            orgListView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            orgListView.setVisibility(View.VISIBLE);
            orgListView.setAdapter(contactOrgAdapter);
            orgListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Tapping a group selects that org at once, returning its ID and NAME with the
                    // key's result code.
                    Contact listData = orgNameList.get(groupPosition);
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("selectName", listData.ID);
                    bundle.putString("Name", listData.NAME);
                    intent.putExtras(bundle);
                    setResult(result, intent);
                    finish();
                    return false;
                }
            });
            orgListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Contact contact = (Contact) contactOrgAdapter.getChild(groupPosition, childPosition);
                    // Only children whose ORG_TYPE is "org" end the activity. Other children are
                    // consumed by returning true and nothing else happens.
                    if (contact.ORG_TYPE.equals("org")) {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("selectName", contact.ID);
                        bundle.putString("Name", contact.NAME);
                        intent.putExtras(bundle);
                        setResult(result, intent);
                        finish();
                    }
                    return true;
                }
            });
        }
        listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * Re-reads the new intent's extras and rebuilds the views on the UI thread, unlike the
     * background load in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        initData();
        initView();
        super.onNewIntent(intent);
    }

    /**
     * On create this runs on Asynctask's worker thread, so it only fills fields and touches no
     * views.
     */
    private void initData() {
        Intent intent = getIntent();
        selectName = intent.getStringExtra("selectName");
        key = intent.getStringExtra("key");
        selectedMap = new HashMap<Integer, Boolean>();
        if ("0".equals(key)) {
            titleName = "年级";
            result = 0;
            try {
                selectsName = ContactDao.getListByKey("NJ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if ("1".equals(key)) {
            titleName = "单位 ";
            result = 1;
            try {
                selectsContact = ContactDao.queryContactsBySql("org");
                list = selectsName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            selectsName.add(0, "全部");
            // A placeholder Contact with only NAME set is put at row 0, so the flat list shows 全部
            // first.
            Contact contact = new Contact();
            contact.NAME = "全部";
            selectsContact.add(0, contact);
        } else {
            firstOrg = intent.getStringExtra("firstOrg");
            titleName = "部门";
            result = 2;
            orgNameList.clear();
            // getSecondLevel returns a fresh list. 全部 is then inserted at group 0, so each loaded
            // org sits one position later.
            orgNameList = getSecondLevel(firstOrg);
            list = selectsName;
            selectsName.add(0, "全部");
            Contact contact = new Contact();
            contact.NAME = "全部";
            orgNameList.add(0, contact);
        }
        // Marks rows of the flat list only; the expandable groups get no selection state here.
        if (!StringUtil.isObjEmpty(selectsContact)) {
            // 初始化标记type的map
            for (int i = 0; i < selectsContact.size(); i++) {
                selectedMap.put(i, false);
                if (selectName.equals(selectsContact.get(i).NAME)) {
                    selectedMap.put(i, true);
                }
            }
        }

    }

    /**
     * With a blank firstOrg, it gathers the orgs under every top-level org; otherwise it gathers
     * only those under firstOrg. Each gathered contact whose ORG_TYPE is "org" then gets its own
     * child orgs as childContacts and the grade icon. The expandable adapter receives this list,
     * children included.
     */
    private List<Contact> getSecondLevel(String firstOrg) {
        List<Contact> second = new ArrayList<Contact>();
        if (StringUtil.isBlank(firstOrg)) {
            try {
                List<Contact> one = ContactDao.queryContactsBySql("org");
                for (Contact contact : one) {
                    List<Contact> secondOrg = ContactDao.queryContactsBySqlOrgTypeAndkeyNotOne("org", "", contact.ID);
                    second.addAll(secondOrg);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            second = ContactDao.queryContactsBySqlOrgTypeAndkeyNotOne("org", "", firstOrg);
        }
        for (Contact contact : second) {
            if (contact.ORG_TYPE.equals("org")) {
                List<Contact> three = ContactDao.queryContactsByOrgTypeAndkey("org", "", contact.ID);
                contact.childContacts = three;
                contact.imageRId = R.drawable.grade;
            }
        }
        return second;
    }

    /**
     * initView must wait for this task because it reads everything initData sets. onPostExecute
     * runs on the UI thread, where views may be built.
     */
    class Asynctask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            initData();          
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            closeProgress();
            initView();
        }
    }
    /**
     * Searches by the typed text. Key "1" passes "1" and no org, and key "2" passes "2" and
     * firstOrg. Any other key, or an SQLException, returns the current selectsContact unchanged.
     */
    class MyAsynctask extends AsyncTask<String, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(String... params) {
            List<Contact> found = selectsContact;
            try {  
                if (key.equals("1")) {
                    found = ContactDao.getSearchCampusList(params[0],"1",null);
                }else if(key.equals("2")){
                    found = ContactDao.getSearchCampusList(params[0],"2",firstOrg);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            super.onPostExecute(result);
            // The map is overwritten at positions 0 to n-1 but not cleared. Entries beyond the new
            // row count remain, but getView never reads them.
            selectsContact = result;
            if (!StringUtil.isObjEmpty(selectsContact)) {
                // 初始化标记type的map
                for (int i = 0; i < selectsContact.size(); i++) {
                    selectedMap.put(i, false);
                    if (selectName.equals(selectsContact.get(i).NAME)) {
                        selectedMap.put(i, true);
                    }
                }
            }
            // Setting the adapter again makes the list redraw from the new selectsContact.
            listView.setAdapter(adapter);
        }
    }
    /**
     * Flat adapter over selectsContact that shows each contact's NAME, with a check mark taken
     * from selectedMap.
     */
    class studentDetailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return StringUtil.isObjEmpty(selectsContact) ? 0 : selectsContact.size();
        }

        @Override
        public Object getItem(int position) {
            return selectsContact.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_multi_option, null);
            }
            ImageView iv_choosed = (ImageView) convertView.findViewById(R.id.iv_choosed);
            TextView tv_option_name_value = (TextView) convertView.findViewById(R.id.tv_option_name);
            tv_option_name_value.setText(selectsContact.get(position).NAME);
            // A row with no map entry keeps the check visibility left on its recycled view.
            if (selectedMap.get(position) != null) {
                iv_choosed.setVisibility(selectedMap.get(position) ? View.VISIBLE : View.INVISIBLE);
            }

            return convertView;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The clicked item is the Contact at that position in selectsContact. Its ID and NAME
            // are returned with the key's result code.
            Contact listData = (Contact) parent.getItemAtPosition(position);
            removeAllCheck();
            selectedMap.put(position, true);
            adapter.notifyDataSetChanged();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();  
            bundle.putString("selectName", listData.ID);
            bundle.putString("Name", listData.NAME);
            intent.putExtras(bundle);
            setResult(result, intent);
            finish();
        }

    };

    /**
     * Sets keys 0 to size-1 to false. The marking loops fill contiguous keys from 0, so this
     * reaches every entry they wrote.
     */
    private void removeAllCheck() {
        for (int position = 0; position < selectedMap.size(); position++) {
            selectedMap.put(position, false);
        }
    }

    /**
     * Cancels with code 4 and no extras, as the title-bar back button does.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        setResult(4, intent);
        finish();
    }

}
