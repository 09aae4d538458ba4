package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作状态选择列表适配器：count 为当前选中项，以蓝色标出
 */
public class PopupwindowAdapter extends BaseAdapter {
	private Activity activity;
	private List<String> list = new ArrayList<String>();
	private int count = -1;

	public PopupwindowAdapter(Activity activity) {
		this.activity = activity;
	}

	public void setlist(List<String> list) {
		this.list = list == null ? new ArrayList<String>() : list;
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
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_pubic_popup_listview, null);
		}
		convertView.findViewById(R.id.iv_menu_icon).setVisibility(View.GONE);
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		tv.setText(list.get(position));
		tv.setTextColor(activity.getResources().getColor(position == count ? R.color.common_title_blue : R.color.common_gray));
		return convertView;
	}
}
