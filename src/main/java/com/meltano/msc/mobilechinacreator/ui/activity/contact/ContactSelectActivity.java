/*
 * Shows a single-choice list of grades, professions or classes read through ContactDao and returns
 * the picked name to the activity that started it. The "key" extra decides both which list is
 * loaded and which result code comes back: "0" loads grades and answers 0, "1" loads the
 * professions of the passed grade and answers 1, and any other value loads the classes of the
 * passed grade and profession and answers 2. initData must run before initView, because the title
 * and the adapter read the list and check map it fills. Leaving with the back arrow or the back
 * key answers 4 with no name.
 */
package com.meltano.msc.mobilechinacreator.ui.activity.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/**
 * 选择学生异步列表信息
 */
public class ContactSelectActivity extends BaseMSCActivity{

    private ListView listView;
    private studentDetailAdapter adapter;
    private LayoutInflater inflater;
    private String key = "";
    private TextView title;
    private String titleName;
    private  List<String> selectsName = new ArrayList<>();
    /**
     * Maps each list index to whether its row shows the check icon. initData puts one entry for
     * every index from 0 to size-1, which getView unboxes and removeAllCheck walks by count.
     */
    private Map<Integer,Boolean> selectedMap;
    private String selectName= "";
    private String profName = "";
    private String gradeName = "";
    /**
     * Result code sent back on a pick, so the caller can tell a grade (0), profession (1) or class
     * (2) choice apart.
     */
    private int result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select );
        initData();
        initView();
        StatusBarUtil.setStatuBar(this);
    }
    private void initView(){
        /*标题*/
        View discussRtn = WindowTitleUtil.getLeftBackLayout(this);
        discussRtn.setVisibility(View.VISIBLE);
        discussRtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                setResult(4, intent);//参数 1：这个参数是code参数(主要用于区分请求)
                finish();
            }
        });
        title = (TextView) findViewById(R.id.common_title_view);
        adapter = new studentDetailAdapter();
        // The inflater only has to exist before the list first asks the adapter for rows, because
        // getView uses it.
        inflater = LayoutInflater.from(getApplicationContext());
        listView = (ListView)findViewById(R.id.student_detail_list);
        title.setText(titleName);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

    }
    private void initData(){
        Intent intent = getIntent();
        selectName = intent.getStringExtra("selectName");
        key = intent.getStringExtra("key");
        selectedMap = new HashMap<>();
        if("0".equals(key)){
            titleName = "年级";
            result = 0;
            try {
                selectsName = ContactDao.getListByKey("NJ");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }else if("1".equals(key)){
            gradeName = intent.getStringExtra("gradeName");
            titleName = "专业 ";
            result = 1;
            try {
                selectsName = ContactDao.getProfByGrade(gradeName);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // For professions and classes "全部" goes in at index 0, so every index in selectedMap
            // counts it. ContactStudentActivity turns this name back into an empty filter.
            selectsName.add(0,"全部");
        }else{
            gradeName = intent.getStringExtra("gradeName");
            profName = intent.getStringExtra("profName");
            titleName = "班级";
            result = 2;
            try {
                selectsName = ContactDao.getClassByKey(gradeName,profName);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            selectsName.add(0,"全部");
        }

        // Checks the row whose text equals the passed selectName, so the current choice shows on
        // open. For example, selectName "全部" on a profession list checks index 0.
        if(!StringUtil.isObjEmpty(selectsName)){
            for(int i =0;i<selectsName.size();i++){
                selectedMap.put(i,false);
                if(selectName.equals(selectsName.get(i))){
                    selectedMap.put(i,true);
                }
            }

        }


    }
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clears every entry before setting the tapped index, so only one row is checked, even
            // though the activity finishes right after.
            removeAllCheck();
            selectedMap.put(position, true);
            adapter.notifyDataSetChanged();


            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The name goes back under "selectName", the key ContactStudentActivity reads in
            // onActivityResult.
            bundle.putString("selectName", (String) adapter.getItem(position));
            intent.putExtras(bundle);
            setResult(result, intent);
            finish();
        }
    };

    private void removeAllCheck(){
        for(int i = 0;i<selectedMap.size();i++){
            selectedMap.put(i,false);
        }
    }
    /**
     * Overrides the default back behavior so the caller gets code 4. That code matches none of the
     * pick codes, so the caller's filters stay as they were.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        setResult(4, intent);//参数 1：这个参数是code参数(主要用于区分请求)
        finish();
    }
    class studentDetailAdapter extends BaseAdapter {
        public studentDetailAdapter() {
        }

        @Override
        public int getCount() {
            // A null or empty list gives zero rows.
            return StringUtil.isObjEmpty(selectsName)?0:selectsName.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_multi_option, null);
            }

            ImageView chooseIcon = (ImageView) convertView.findViewById(R.id.iv_choosed);
            TextView item_name = (TextView) convertView.findViewById(R.id.tv_option_name);
            item_name.setText(selectsName.get(position));
            // INVISIBLE rather than GONE keeps the icon's space, so checked and unchecked rows
            // share one layout.
            chooseIcon.setVisibility(selectedMap.get(position) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }

}
