package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;

import java.util.List;
import java.util.Map;

/**
 * 公众号子菜单列表适配器，每项为菜单 {name, type, key, url}
 */
public class PopWindowAdapter extends BaseAdapter {

	private List<Map<String, Object>> list;
	private LayoutInflater mInflater;

	public PopWindowAdapter(Context context, List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_pubic_popup_listview, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
		iv.setVisibility(View.GONE);
		tv.setText((String) list.get(position).get("name"));
		return convertView;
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
}
