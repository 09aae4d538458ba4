/*
 * Backs a popup menu list with one row per title, optionally with an icon. Both the row count and
 * each item come from titles. When an icon array is given it is indexed by the same position, so
 * it needs at least as many entries as titles. Without an icon array, the icon view is hidden.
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

/**
 * 选择列表适配器
 */
public class PopWindowPlusAdapter extends BaseAdapter{
	
	/**
	 * 图标
	 */
	private int[] imageRIds;
	/**
	 * 标题列表
	 */
	private String[] titles;
	/**
	 * 布局加载类
	 */
	private LayoutInflater mInflater;
	/**
	 * 默认 无图片构造方法
	 * @param context
	 * @param titles
	 */
	public PopWindowPlusAdapter(Context context,  String[] titles) {
		mInflater = LayoutInflater.from(context);
		this.titles = titles;
	}
	/**
	 * 带图片构造方法
	 * @param context
	 * @param titles
	 * @param imageids
	 */
	public PopWindowPlusAdapter(Context context,  String[] titles, int[] imageids) {
		mInflater = LayoutInflater.from(context);
		this.titles = titles;
		this.imageRIds = imageids;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView  == null){
			convertView = mInflater.inflate(R.layout.item_pubic_popup_listview, null);
		}
		TextView tv  = (TextView) convertView.findViewById(R.id.tv);
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
		if(imageRIds != null){
			// The icon comes from the same position as the title.
			iv.setImageResource(imageRIds[position]);
			iv.setVisibility(View.VISIBLE);
		}else{
			// GONE rather than INVISIBLE, so the icon takes no space and the text fills the row.
			iv.setVisibility(View.GONE);
		}
		tv.setText(titles[position]);
		return convertView;
	}

	/**
	 * 适配器长度
	 */
	@Override
	public int getCount() {
		// titles must be non-null; a null array throws here.
		return titles.length;
	}

	/**
	 * 返回对象
	 */
	@Override
	public Object getItem(int position) {
		// The item is the title string itself.
		return titles[position];
	}
	/**
	 * 位置id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
}
