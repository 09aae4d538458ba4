/*
 * Shows image paths as thumbnails and marks the ones the caller has chosen. setData must be called
 * before display. It keeps the caller's path list and the map from file name to chosen flag, so
 * later changes to that map appear once the list is rebound.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.util.HashMap;
import java.util.List;

/**
 * 图片选择列表适配器
 */
public class ImageAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<String> data;
	private BitmapUtils bitmapUtils;
	private HashMap<String, Boolean> map;
	class ViewHolder {
		public ImageView ivImg; // 缩略图
		public ImageView menu_choose_img; // 选中标记
		public TextView menu_choose_tv; // 选中文字
	}

	public ImageAdapter(Context c, BitmapUtils bitmapUtils) {
		context = c;
		this.bitmapUtils = bitmapUtils;
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<String> d, HashMap<String, Boolean> setMap) {
		data = d;
		map = setMap;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		String str = data.get(position);
	
		// The map is keyed by the text after the last slash, so "/sdcard/DCIM/a.jpg" gives
		// "a.jpg", and a path with no slash is used whole. Every such name needs an entry in the
		// map, because the Boolean is unboxed below.
		String key = str.substring(str.lastIndexOf("/") + 1);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_menu_choose_phote,
					null);
			vh = new ViewHolder();
			vh.ivImg = (ImageView) convertView.findViewById(R.id.menu_imageView);
			vh.menu_choose_img = (ImageView) convertView.findViewById(R.id.menu_choose_img);
			vh.menu_choose_tv = (TextView) convertView.findViewById(R.id.menu_choose_tv);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		bitmapUtils.loadImage(context, str, vh.ivImg);
		// Both the mark and its text are set on every bind, so a recycled cell does not keep
		// another image's state.
		if (map.get(key)) {
			vh.menu_choose_img.setVisibility(View.VISIBLE);
			vh.menu_choose_tv.setVisibility(View.VISIBLE);
		} else {
			vh.menu_choose_img.setVisibility(View.GONE);
			vh.menu_choose_tv.setVisibility(View.GONE);
		}
		return convertView;
	}
}
