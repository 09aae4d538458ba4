/*
 * Turns an unsorted list of phone contacts into an alphabetised list with a header row before each
 * initial-letter group, for an indexed list view. setDataList sorts a copy with
 * CN2PinyinComparator and builds the rows. While doing so it refills pyMap, which maps each letter
 * to its header position, and includeMap, which holds the letters present. getPositionForSection
 * reads pyMap to jump to a letter. Header rows are PhoneContact objects flagged as split, drawn
 * with a title layout and not clickable. The other rows are bound through PhoneContactHolder.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.ui.adapter.holder.PhoneContactHolder;
import com.meltano.msc.mobilechinacreator.ui.extend.phoneContact.PhoneContact;
import com.meltano.msc.mobilechinacreator.uitls.CN2PinyinComparator;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PhoneContactAdapter extends BaseAdapter implements SectionIndexer{
	
	private LayoutInflater inflater = null;
	private List<PhoneContact> list = null;
	/**
	 * Maps each initial letter to the list position of its header row.
	 */
	private HashMap<String, Integer> pyMap = new HashMap<String, Integer>();
	/**
	 * Every initial letter found by the last dataSort, including "#" for blank names; exposed
	 * through getIncludeAlaphSet.
	 */
	private HashSet<String> includeMap = new HashSet<String>();
	/**
	 * One holder field shared by all rows and reassigned on each getListView call, so it only
	 * points at the row bound most recently.
	 */
	private PhoneContactHolder holder;
	private Context context;
	
	public PhoneContactAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public List<PhoneContact> getList(){
		return list;
	}
	
	public HashSet<String> getIncludeAlaphSet(){
		return includeMap;
	}
	
	/** 
	 * 数据源list的设置，进行数据排序
	 * */
	public void setDataList(List<PhoneContact> list) {
		// The caller's list is not kept; a new list holding header rows plus contacts is stored
		// instead.
		this.list = dataSort(list);
	}
	
	/** 
	 * 对数据源list中的数据进行排序，形成一个新的list
	 * @return 进行排序、分类并已经在首位添加了首字母索引信息的新的list
	 * */
	protected List<PhoneContact> dataSort(List<PhoneContact> list){
		// On null input an empty list is returned, and pyMap and includeMap keep their previous
		// contents.
		List<PhoneContact> newlist = new ArrayList<PhoneContact>();
		if(null != list){
			Object[] data = list.toArray();
			// Sorting an array copy leaves the caller's list in its original order.
			Arrays.sort(data, new CN2PinyinComparator());
			pyMap.clear();
			includeMap.clear();
			for(int j=0; j<data.length;j++){
				PhoneContact userVo = (PhoneContact)data[j];
				// Contacts with a blank name are grouped under "#".
				String py = "#";
				if(!StringUtil.isBlank(userVo.getContactName())){
					// The group key is the first character of the pinyin, upper-cased, e.g.
					// "zhang" gives "Z". The blank test is made on the name, but the letter is
					// read from the pinyin.
					py = userVo.getContactPinyin().toString().substring(0, 1).toUpperCase();
				}
				includeMap.add(py);
				// The first contact with a new letter adds a header first. For example, sorted A1,
				// A2, B1 gives header A at 0, A1 at 1, A2 at 2 and header B at 3, so pyMap is
				// {A:0, B:3}.
				if(!pyMap.containsKey(py)){
					pyMap.put(py, newlist.size());
					PhoneContact splitInfo = new PhoneContact();
					splitInfo.setContactName(py);
					splitInfo.setSplite(true);
					newlist.add(splitInfo);
				}
				newlist.add(userVo);
			}
		}
		return newlist;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns section 0 for every position.
		return 0;
	}

	@Override
	public int getPositionForSection(int selection) {
		// The argument is read as a character code: 66 becomes "B", which returns 3 in the example
		// above. A letter with no header returns -1.
		String key = String.valueOf((char)selection);
		if (pyMap.containsKey(key)) {
			return pyMap.get(key);
		}
		else {
			return -1;
		}
	}

	@Override
	public Object[] getSections() {
		return null;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		// Contacts are type 1 and headers type 0. Both values stay below getViewTypeCount's 2, so
		// the list only hands back a convertView built for the same type.
		if(!list.get(position).isSplite()){
			return 1;
		}else {
			return 0;
		}
	}
	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		if(!list.get(position).isSplite()){
			return true;
		}else {
			return false;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PhoneContact phoneContact = list.get(position);
		int viewType = getItemViewType(position);
		switch (viewType) {
		case 0:
			convertView = getSplitView(convertView, phoneContact);
			break;
		case 1:
			convertView = getListView(convertView, phoneContact);
			break;
		default:
			return null;
		}
		return convertView;
	}
	
	private View getSplitView(View convertView,PhoneContact phoneContact){
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_group_title, null);
		}
		TextView txtView = (TextView) convertView.findViewById(R.id.treetext);
		txtView.setText(phoneContact.getContactName());
		return convertView;
	}
	private View getListView(View convertView,PhoneContact phoneContact){
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_fragment_phone_contact_list, null);
		}
		// The holder is created once per inflated row and cached in its tag; later calls reuse it.
		if(convertView.getTag() == null){
			holder = new PhoneContactHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (PhoneContactHolder)convertView.getTag();
		}
		holder.setValue(phoneContact);
		return convertView;
	}
}
