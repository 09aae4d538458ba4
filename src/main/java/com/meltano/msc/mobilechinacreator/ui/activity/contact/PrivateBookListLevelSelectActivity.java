/*
 * Shows a single-choice list of the strings passed in the "selectMenus" extra, narrows it by the
 * text typed into the search box, and returns the tapped string to the caller. onCreate runs
 * initData, then initSelectedMap, then initView. initSelectedMap needs selectMenus and selectedMap
 * from initData, and the adapter built in initView reads selectMenus. The "key" extra picks the
 * title and the result code, and it loads a name list through ContactDao. A tap finishes with that
 * code and a "selectName" extra, while either back path finishes with code 4 and an empty intent.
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

public class PrivateBookListLevelSelectActivity extends BaseMSCActivity{

	private String titleName;
	private LayoutInflater inflater;
	private TextView title;
	private ListView listView;
	private studentDetailAdapter adapter;
	/**
	 * Result code sent on a tap: 0 for key "0", 1 for key "1", 2 for any other key.
	 */
	private int result;
	/**
	 * Maps a row position to its checked flag; initSelectedMap fills keys 0 to n-1.
	 */
	private Map<Integer, Boolean> selectedMap;
	private String key ="";
	/**
	 * Rows the adapter shows; the search replaces this with filtered copies.
	 */
	private List<String> selectMenus;
	private List<String> selectsName = new ArrayList<String>();
	/**
	 * After a successful load for key "1" or the default branch, this is the same object as
	 * selectsName, so it also holds the "全部" inserted at index 0.
	 */
	private List<String> list = new ArrayList<String>();
	private String selectName="";
	private String firstOrg="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		initData();
		initSelectedMap();
		initView();
		StatusBarUtil.setStatuBar(this);
	}
	
	private void initSelectedMap() {
		// With no menu extra, or an empty one, selectedMap stays empty.
		if(!StringUtil.isObjEmpty(selectMenus)){
			for (int i = 0; i < selectMenus.size(); i++) {
				selectedMap.put(i, false);
				if(selectName.equals(selectMenus.get(i))){
					selectedMap.put(i, true);
				}
			}
		}
	}

	/*
	 * 搜索
	 */
	private EditText searchEdit;
	private void initView() {
	    searchEdit = (EditText) findViewById(R.id.comm_search_edit);
	    searchEdit.setFocusable(true);
	    searchEdit.setFocusableInTouchMode(true);
	    
	   /*
	    * 搜索框
	    */
	    searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The rows are the caller's menu, so the text filters that menu.
				List<String> menus = (List<String>) getIntent().getSerializableExtra("selectMenus");
				if(menus != null){
					selectMenus = new ArrayList<String>();
					for(String menu : menus){
						// Case-sensitive substring match; an empty s matches every entry, so
						// clearing the box brings back the full menu.
						if(menu.contains(s)){
							selectMenus.add(menu);
						}
					}
					// The adapter reads the selectMenus field on every call, so notifying is
					// enough after swapping in the new list.
					adapter.notifyDataSetChanged();
				}
				
				// Clearing the field also puts selectsName back to the unfiltered list.
				if(s.length() == 0){
					selectsName = list;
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
		
	    
	    // 标题栏
		View leftBackLayout = WindowTitleUtil.getLeftBackLayout(this);
		leftBackLayout.setVisibility(View.VISIBLE);
		leftBackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// Differs from the 0, 1 and 2 sent on a tap, and carries no selectName.
				int resultCode = 4;
				setResult(resultCode, data);
				finish();
			}
		});
		title = (TextView) findViewById(R.id.common_title_view);
		adapter = new studentDetailAdapter();
		// Set before the list is first laid out, which is when getView first uses it.
		inflater = LayoutInflater.from(getApplicationContext());
		listView = (ListView) findViewById(R.id.student_detail_list);
		title.setText(titleName);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	private void initData() {
		Intent intent = getIntent();
		key = intent.getStringExtra("key");
		selectedMap = new HashMap<>();
		// 年级
		if("0".equals(key)){
			titleName = "年级";
			result = 0;
			try {
				// Unlike the other branches, this one neither sets list nor inserts "全部".
				selectsName = ContactDao.getListByKey("NJ");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// 机构
		else if("1".equals(key)){
			titleName = "机构 ";
			result = 1;
			try {
				selectsName = ContactDao.getLeverlListByKey("ATTR1");
				list = selectsName;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// If the query threw, selectsName is still the field's initial empty list, so it ends
			// up as just ["全部"].
			selectsName.add(0, "全部");
		}
		// 单位
		else {
			// Chooses whose units getOrgByKey loads.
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
		selectMenus = (List<String>) intent.getSerializableExtra("selectMenus");
	}
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		Bundle stuff = new Bundle();
		int resultCode = 4;
		setResult(resultCode, data);
		finish();
	}	
	class studentDetailAdapter extends BaseAdapter{
      
		@Override
		public int getCount() {
			// Zero rows when no menu was passed.
			return StringUtil.isObjEmpty(selectMenus)?0:selectMenus.size();
		}

		@Override
		public Object getItem(int position) {
			return selectMenus.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// Inflated with a null parent, so the layout params on the row XML root are not
				// applied.
				convertView = inflater.inflate(R.layout.item_multi_option, null);
			}
			ImageView iv_choosed = (ImageView) convertView.findViewById(R.id.iv_choosed);
			TextView tv_option_name = (TextView) convertView.findViewById(R.id.tv_option_name);
			tv_option_name.setText(selectMenus.get(position));
			// The mark follows the row text, so it stays right when the shown list is a search
			// result.
			iv_choosed.setVisibility(selectMenus.get(position).equals(selectName)?View.VISIBLE:View.INVISIBLE);
			return convertView;
		}
		
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			removeAllCheck();
			// position indexes the shown, possibly filtered, selectMenus, so after filtering to
			// ["B2"], tapping row 0 returns "B2" wherever it sits in the full menu.
			selectedMap.put(position, true);
			selectName = selectMenus.get(position);
			adapter.notifyDataSetChanged();
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("selectName", selectName);
			intent.putExtras(bundle);
			// The result code tells the caller which kind of list the name came from.
			setResult(result,intent);
			finish();
		}
		
	};
	private void removeAllCheck() {
		// Loops up to the map's size, clearing keys 0 to size-1 before the tapped row is marked.
		for (int i = 0; i < selectedMap.size(); i++) {
			selectedMap.put(i, false);
		}
	}
}
