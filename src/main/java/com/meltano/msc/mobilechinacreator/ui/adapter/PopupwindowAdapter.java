package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

import java.util.ArrayList;
import java.util.List;

/** MyPopupWindow 的列表：每行一个文字，选中的一行(count)用蓝色。 */
public class PopupwindowAdapter extends BaseAdapter {
	private final Activity activity;
	private List<String> list = new ArrayList<String>();
	private int count = -1;

	public PopupwindowAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setlist(List<String> list) {
		this.list = list;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = convertView == null ? new TextView(activity) : (TextView) convertView;
		tv.setPadding(30, 20, 30, 20);
		tv.setText(list.get(position));
		tv.setTextColor(activity.getResources().getColor(position == count ? R.color.common_title_blue : R.color.common_content));
		return tv;
	}
}
