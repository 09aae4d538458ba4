/*
 * Shows a single-choice list of names read through ContactDao and hands the tapped name back to
 * the caller. The intent's "key" picks both the data source and the result code: "0" loads by
 * "NJ", "1" loads by "ATTR1", and any other value loads the entries under the intent's "firstOrg";
 * the last two also get a "全部" row at the top. initData must run before initView, because the
 * title text and the rows the adapter draws come from what initData loaded. Typing in the search
 * box points selectsName at a query result, and the adapter always draws from whatever selectsName
 * currently holds. Rows whose text equals the caller's "selectName" are shown with a check mark.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.meltano.msc.mobilechinacreator.ui.base.BaseMSCActivity;
import com.meltano.msc.mobilechinacreator.uitls.StatusBarUtil;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.WindowTitleUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.ContactDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LevelSelectActivity extends BaseMSCActivity {

    private LayoutInflater inflater;
    private studentDetailAdapter adapter;
    private ListView listView;

    /**
     * Maps row index to a selected flag. initData fills it for every loaded row and sets true only
     * where the row text equals selectName. Its keys run from 0 to size-1 with no gaps, which
     * removeAllCheck relies on.
     */
    private Map<Integer, Boolean> selectedMap;
    private String key = "";
    private String titleName;
    /**
     * Result code sent back when a row is tapped: 0, 1 or 2, matching key "0", key "1", or any
     * other key.
     */
    private int result;
    private EditText searchEdit;
    private TextView title;
    /**
     * The rows the adapter currently draws: either the full loaded list or a search result.
     */
    private List<String> selectsName = new ArrayList<>();
    /**
     * Full loaded list, used to restore the rows when the search box is emptied. After a
     * successful load it is the same object as selectsName, so the "全部" row added afterwards is in
     * it too.
     */
    private List<String> list = new ArrayList<>();
    private String selectName = "";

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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searching only happens for key "1" and key "2", against ATTR1 and ATTR2. For key
                // "0" or any other key, typing leaves the rows unchanged.
                if ("1".equals(key)) {
                    try {
                        selectsName = ContactDao.getSearchList("ATTR1", s.toString());
                        adapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else if ("2".equals(key)) {
                    try {
                        selectsName = ContactDao.getSearchList("ATTR2", s.toString());
                        adapter.notifyDataSetChanged();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Only clearing the field restores the full list.
                if (s.length() == 0) {
                    selectsName = list;
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The title-bar back arrow returns result code 4 with an empty intent, the same as the
        // system back key.
        View view = WindowTitleUtil.getLeftBackLayout(this);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(4, intent);
                finish();
            }
        });
        title = (TextView) findViewById(R.id.common_title_view);
        // The adapter is created before inflater is set, but it only inflates rows once setAdapter
        // attaches it below, so inflater is ready by then.
        adapter = new studentDetailAdapter();
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView) findViewById(R.id.student_detail_list);
        title.setText(titleName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);
    }

    private void initData() {
        Intent intent = getIntent();
        selectName = intent.getStringExtra("selectName");
        key = intent.getStringExtra("key");
        selectedMap = new HashMap<>();
        //key为0时为年级 1为机构 其他为单位
        if ("0".equals(key)) {
            titleName = "年级";
            result = 0;
            try {
                // If this query throws, selectsName and list keep their initial empty lists, and
                // the page shows no rows.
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
            // This row is inserted after list was pointed at selectsName, so both see it as the
            // first row. If the query threw, selectsName is still its initial empty list, and "全部"
            // becomes the only row.
            selectsName.add(0, "全部");
        } else {
            // The entries for this branch are looked up under the value the caller passes as
            // "firstOrg".
            firstOrg = intent.getStringExtra("firstOrg");
            titleName = "单位";
            result = 2;
            try {
                selectsName = ContactDao.getOrgByKey(firstOrg);
                list = selectsName;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            selectsName.add(0, "全部");
        }

        // Example: selectName "B" over the rows ["全部", "A", "B"] gives {0=false, 1=false, 2=true}.
        if (!(StringUtil.isObjEmpty(selectsName))) {
            for (int i = 0; i < selectsName.size(); i++) {
                selectedMap.put(i, false);
                if (selectName.equals(selectsName.get(i))) {
                    selectedMap.put(i, true);
                }
            }
        }
    }

    private String firstOrg = "";

    /**
     * Clears every flag by index. This reaches the whole map only because initData used the keys 0
     * to size-1.
     */
    private void removeAllCheck() {
        for (int i = 0; i < selectedMap.size(); i++) {
            selectedMap.put(i, false);
        }
    }

    class studentDetailAdapter extends BaseAdapter {

        public studentDetailAdapter() {

        }

        @Override
        public int getCount() {
            // Returns zero rows when StringUtil.isObjEmpty reports selectsName empty, so an empty
            // search result draws an empty list.
            return StringUtil.isObjEmpty(selectsName) ? 0 : selectsName.size();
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
        public View getView(int positon, View convertView, ViewGroup parent) {
            // 加载自定义的布局文件即可
            if (convertView == null) {
                // Recycled rows skip inflation. Their text and check mark are set again below on
                // every call, so no stale content carries over.
                convertView = inflater.inflate(R.layout.item_multi_option, null);

            }
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_choosed);
            TextView tv = (TextView) convertView.findViewById(R.id.tv_option_name);
            tv.setText(selectsName.get(positon));
            // The mark follows the row text, so it stays right when the shown list is a search
            // result.
            iv.setVisibility(selectName.equals(selectsName.get(positon)) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour. It returns code 4 with an empty intent, so the
        // caller can tell a cancel apart from a pick (codes 0 to 2).
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        setResult(4, intent);
        finish();
    }

    /**
     * Marks only the tapped index, then returns that row's text as "selectName" with the result
     * code chosen in initData, and closes. position indexes whatever selectsName holds at that
     * moment, so tapping a search result returns that result's text.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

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

}
