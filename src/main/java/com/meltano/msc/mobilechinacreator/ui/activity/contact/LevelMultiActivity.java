/*
 * Lets the user pick one grade, organisation or unit name from a list and returns it to the caller
 * as the "selectName" extra. The "key" extra picks the data source and result code: "0" loads
 * grade names, "1" loads ATTR1-level names, and any other value loads the names under "firstOrg".
 * In that last case, when multi-level contacts exist, a contact tree is built in the background
 * and shown through a TreeAdapter. selectsName backs the flat adapter, and selectedMap marks the
 * rows whose text equals the incoming selectName, so markSelected must run after every change to
 * selectsName. initData must run before initView because initView reads titleName and asy.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.TreeAdapter;
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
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
 * T only types the TreeAdapter; the background list of Contact is cast to List<T> to build it.
 */
public class LevelMultiActivity<T> extends BaseMSCActivity {

    private EditText searchEdit;
    private ListView listView;
    private TextView title;
    /**
     * Taken from the "key" extra; it chooses the data source in initData, the search column while
     * typing and the result code.
     */
    private String key = "";
    private String titleName;
    private studentDetailAdapter adapter;
    /**
     * Rows of the flat adapter; search results replace it, and clearing the search field points it
     * back at list.
     */
    private List<String> selectsName = new ArrayList<String>();
    private List<Contact> selectsContact = new ArrayList<Contact>();
    private List<Contact> selectsNolevel = new ArrayList<Contact>();
    /**
     * Set to the same list object as selectsName after loading, so the 全部 row inserted afterwards
     * is in it too.
     */
    private List<String> list = new ArrayList<String>();
    /**
     * Maps a row position to its check flag; positions follow selectsName, so the map is rebuilt
     * whenever that list is replaced.
     */
    private Map<Integer, Boolean> selectedMap;
    private Asynctask asy;
    private List<Contact> allContact;
    private TreeAdapter<T> treeadapter;
    /**
     * Result code returned with a selection: 0, 1 or 2 by key branch. Both back actions use 4
     * instead.
     */
    private int result;
    private String selectName = "";
    private String firstOrg = "";
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }

    private void initView() {

        searchEdit = (EditText) findViewById(R.id.comm_search_edit);

        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Only keys "1" and "2" search. Results replace selectsName and selectedMap is
                // rebuilt to match them.
                if ("1".equals(key)) {
                    try {
                        selectsName = ContactDao.getSearchList("ATTR1",
                                s.toString());
                        markSelected();
                        adapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if ("2".equals(key)) {
                    try {
                        selectsName = ContactDao.getSearchList("ATTR2",
                                s.toString());
                        markSelected();
                        adapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                // Only clearing the field restores the full list.
                if (s.length() == 0) {
                    selectsName = list;
                    markSelected();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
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

        adapter = new studentDetailAdapter();
        // Must be set before any row is drawn, because getView inflates rows with this field.
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView) findViewById(R.id.student_detail_list);
        title.setText(titleName);
        // The flat name list is set here unless Asynctask was started, in which case the list
        // gets the tree adapter when Asynctask finishes.
        if (asy == null) {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(onItemClickListener);

    }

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
                list = selectsName;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if ("1".equals(key)) {
            titleName = "机构 ";
            result = 1;
            try {
                selectsName = ContactDao.getLeverlListByKey("ATTR1");
                list = selectsName;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Inserted after loading, so 全部 is row 0 and every loaded name shifts down one
            // position.
            selectsName.add(0, "全部");
        } else {
            allContact = new ArrayList<Contact>();
            firstOrg = intent.getStringExtra("firstOrg");
            titleName = "单位";
            result = 2;
            try {
                selectsName = ContactDao.getOrgByKey(firstOrg);
                // selectsContact only decides whether the tree is built; selectsNolevel supplies
                // its root contacts.
                selectsContact = ContactDao.getMultiLevel("2", "3", firstOrg);
                selectsNolevel = ContactDao.getMultiLevel(firstOrg);
                if (selectsContact.size() > 0) {
                    // Creating the task makes asy non-null, which stops initView from attaching
                    // the flat adapter.
                    asy = new Asynctask();
                    asy.execute(selectsNolevel);
                }
                list = selectsName;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            selectsName.add(0, "全部");
        }
        // Runs after 全部 is inserted, so map positions match the final row order.
        markSelected();

    }

    /**
     * Builds the tree contents on a worker thread from the given root contacts, then replaces the
     * ListView's adapter on the UI thread.
     */
    class Asynctask extends AsyncTask<List<Contact>, Void, List<Contact>> {
        @Override
        protected List<Contact> doInBackground(List<Contact>... params) {
            return queryContact(params[0]);
        }

        @Override
        protected void onPostExecute(List<Contact> result) {
            super.onPostExecute(result);
            // An exception while building the TreeAdapter is only printed; the setAdapter call
            // below still runs.
            try {
                treeadapter = new TreeAdapter<T>(listView, LevelMultiActivity.this, (List<T>) result, 0);
                treeadapter.setBitmapUtil((BitmapUtils.getInstance(LevelMultiActivity.this)));
            } catch (Exception e) {

                e.printStackTrace();
            }
            listView.setAdapter(treeadapter);
        }
    }

    /**
     * Collects contacts into allContact, which is created only in initData's last branch. For each
     * root, it adds getOrgByMulti results between two numeric levels, then repeats for each org
     * under that root with the next pair. Worked: the first root uses "5"/"6", and its child orgs
     * use "6"/"7", then "6"/"8". The second root uses "6"/"7", and temp2 keeps counting from where
     * the first root left it. An inner SQLException skips one child; an outer one skips the rest
     * of that root.
     */
    public List<Contact> queryContact(List<Contact> selectsNolevel2) {
        int temp = 4;
        int temp1 = 5;
        int temp2 = 6;
        for (Contact contact : selectsNolevel2) {
            temp += 1;
            temp1 += 1;
            try {
                ContactDao.getMultiLevel("3",
                        temp + "", contact.ATTR2);
                List<Contact> nolevelList = ContactDao.getOrgByMulti(
                        contact.ATTR2, temp + "", temp1 + "");
                List<Contact> org = ContactDao.getMultiLevel(contact.ATTR2);
                allContact.addAll(nolevelList);
                for (Contact contact1 : org) {
                    temp2 += 1;
                    try {
                        allContact.addAll(ContactDao.getOrgByMulti(
                                contact1.ATTR2, temp1 + "", temp2 + ""));

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        Log.d("list", allContact.toString());
        return allContact;
    }

    /**
     * Flat adapter that reads selectsName and selectedMap directly, so callers run
     * notifyDataSetChanged after reassigning them.
     */
    class studentDetailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return StringUtil.isObjEmpty(selectsName) ? 0
                    : selectsName.size();
        }

        @Override
        public Object getItem(int position) {
            return selectsName.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.item_multi_option, null);
            }
            ImageView iv_choosed = (ImageView) convertView
                    .findViewById(R.id.iv_choosed);

            TextView tv_option_name_value = (TextView) convertView
                    .findViewById(R.id.tv_option_name);

            tv_option_name_value.setText(selectsName.get(position));
            // A row with no map entry keeps the check visibility left on its recycled view.
            if (selectedMap.get(position) != null) {
                iv_choosed.setVisibility(selectedMap.get(position) ? View.VISIBLE
                        : View.INVISIBLE);
            }

            return convertView;
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            parent.getItemAtPosition(position);
            // Clears every check, marks the tapped row, then returns its text with this key's
            // result code and closes.
            removeAllCheck();
            selectedMap.put(position, true);
            adapter.notifyDataSetChanged();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("selectName", (String) adapter.getItem(position));
            intent.putExtras(bundle);
            setResult(result, intent);
            finish();
        }
    };

    /**
     * Sets keys 0 to size-1 to false. markSelected always fills contiguous keys from 0, so this
     * reaches every entry.
     */
    private void removeAllCheck() {
        for (int position = 0; position < selectedMap.size(); position++) {
            selectedMap.put(position, false);
        }
    }

    /**
     * Clears the map first so no positions from a longer earlier list survive. Example: selectName
     * "B" with rows [全部, A, B] gives {0:false, 1:false, 2:true}.
     */
    private void markSelected() {
        selectedMap.clear();
        if (!StringUtil.isObjEmpty(selectsName)) {
            for (int i = 0; i < selectsName.size(); i++) {
                selectedMap.put(i, selectName.equals(selectsName.get(i)));
            }
        }
    }

    /**
     * Returns code 4 with no extras, the same as the title-bar back button; selections use 0 to 2.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        setResult(4, intent);
        finish();
    }

}
