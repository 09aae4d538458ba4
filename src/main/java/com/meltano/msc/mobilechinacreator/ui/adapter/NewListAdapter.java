/*
 * Feeds a list view with news rows, where each row is a map of string fields. A row shows the
 * "Title" value, the "time" value passed through StringUtil.remove, and an image fetched from the
 * "PicUrl" value by the shared BitmapUtils. The caller supplies the list through the first
 * constructor or through setDateList. getCount reports zero while that list is blank, so rows are
 * drawn only after data is set. A recycled convertView is reused, but its child views are looked
 * up again on every call.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.Map;

/**
 * 资讯阅读适配器
 */
public class NewListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * One map per row; the keys read are "PicUrl", "Title" and "time". The list is kept by
	 * reference, not copied.
	 */
	private List<Map<String, String>> dataList;
	private BitmapUtils bitmapUtils;

	public NewListAdapter(Context context, BitmapUtils bitmapUtils,
			List<Map<String, String>> list) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
		this.dataList = list;
	}
	/**
	 * The list starts null here, so getCount returns 0 until setDateList is called.
	 */
	public NewListAdapter(Context context, BitmapUtils bitmapUtils) {
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
	}

	/**
	 * Only swaps the list reference; no change notification is sent from this method.
	 */
	public void setDateList(List<Map<String, String>> talkBetweens) {
		this.dataList = talkBetweens;
	}

	@Override
	public int getCount() {
		// Returns 0 when StringUtil.isObjectBlank judges the list blank, so the list view never
		// asks getView for a row of an unset list.
		return StringUtil.isObjectBlank(dataList) ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent; the row is returned to the list view, which attaches it.
			convertView = inflater.inflate(R.layout.layout_home_news, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.homeNewsTitle);
		TextView detail = (TextView) convertView.findViewById(R.id.homeNewsDetail);
		ImageView img = (ImageView) convertView.findViewById(R.id.homeNewsImg);
		DisplayImageOptions option=new DisplayImageOptions.Builder()
		   .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		   .cacheInMemory(true)
		   .cacheOnDisk(true)
		   .bitmapConfig(Bitmap.Config.RGB_565)
		   .considerExifParams(true)
		   .displayer(new RoundedBitmapDisplayer(20))
		   .build();
		// Image fetching and display are delegated to BitmapUtils, which is given this adapter's
		// context, the row's URL string and the target view.
		bitmapUtils.loadImage(mContext, dataList.get(position).get("PicUrl"), img);
		title.setText(dataList.get(position).get("Title"));
		detail.setText(StringUtil.remove(dataList.get(position).get("time")));
		return convertView;
	}

}
