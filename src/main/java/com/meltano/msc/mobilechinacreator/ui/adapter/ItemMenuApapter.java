/*
 * Shows one page of a menu icon grid whose drawable names are taken in order from a LinkedHashMap.
 * Each page is a separate adapter covering count cells from startIndex onward. The name at
 * startIndex plus position is turned into a drawable id by name.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.meltano.msc.mobilechinacreator.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 菜单图标网格适配器
 */
public class ItemMenuApapter extends BaseAdapter {

	private int startIndex = 0;// 获取数据时的索引起始位置
	private int count = 0;// 分屏显示时每屏size
	private ArrayList<String> keyList;
	private ArrayList<String> vauleList;
	private Context context;

	public ItemMenuApapter(Context context, LinkedHashMap<String, String> map,
			int startIndex, int count) {
		this.count = count;
		this.startIndex = startIndex;
		this.context = context;
		keyList = new ArrayList<String>();
		vauleList = new ArrayList<String>();
		// Keys and values are copied into two parallel lists in the map's insertion order, so the
		// same index refers to one entry in both.
		for (Map.Entry<String, String> item : map.entrySet()) {
			 keyList.add(item.getKey());
			 vauleList.add(item.getValue());
		}
	}

	public int getStartIndex() {
		return startIndex;
	}

	@Override
	public int getCount() {
		// Returns the full page size even when fewer entries remain; getView fills the missing
		// cells with empty views.
		return count;
	}

	@Override
	public String getItem(int position) {
		return keyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The last page can be shorter than count. With 10 entries, startIndex 8 and count 4,
		// positions 2 and 3 get an empty view here.
		if (startIndex+position >= vauleList.size()) {
			return new View(context);
		}
		String imgPath = vauleList.get(startIndex+position);
		// A new view is inflated on every call; convertView is not reused.
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.layout_work_grid_item, null);
		int drawableInt = 0;
		// getIdentifier returns 0 for an unknown drawable name, and setBackgroundResource(0) then
		// leaves the cell with no background.
		drawableInt= context.getResources().getIdentifier(
				context.getPackageName() + ":drawable/" + imgPath, null, null);
		view.findViewById(R.id.icon_manager_gridview_img).setBackgroundResource(drawableInt);
		return view;
	}

}
