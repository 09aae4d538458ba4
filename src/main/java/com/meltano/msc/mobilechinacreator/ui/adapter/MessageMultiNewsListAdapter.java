/*
 * Shows news entries, each a map read for its "PicUrl", "Title" and "Description" keys, and skips
 * the first map in the list. Every position-based method shifts the row position by one, so row 0
 * shows mList.get(1). The image loads through the shared BitmapUtils, and the description passes
 * through StringUtil.remove before display.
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
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.util.List;
import java.util.Map;

public class MessageMultiNewsListAdapter extends BaseAdapter {

	private List<Map<String, Object>> mList;
	private Context mContext = null;
	private BitmapUtils imageFetcher;

	public MessageMultiNewsListAdapter(Context context, BitmapUtils imageFetcher) {
		super();
		this.mContext = context;
		this.imageFetcher = imageFetcher;
	}

	public MessageMultiNewsListAdapter(Context context,
			List<Map<String, Object>> list, BitmapUtils imageFetcher) {
		super();
		this.mContext = context;
		this.mList = list;
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Replaces the list reference only; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setDateList(List<Map<String, Object>> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		// There is one row fewer than maps because index 0 is not shown; for example, 4 maps give
		// 3 rows. A null list gives 0.
		return null == mList ? 0 : mList.size() - 1;
	}

	@Override
	public Object getItem(int position) {
		// The position is shifted by one to match getCount, so position 2 returns mList.get(3).
		return mList.get(position + 1);
	}

	@Override
	public long getItemId(int position) {
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row is inflated only when no recycled view is given. No holder is cached, so the
		// child views are found again on every call.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_multiple_news, null);
		}
		Map<String, Object> item = mList.get(position + 1);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.homeNewsTitle);
		TextView contentView = (TextView) convertView
				.findViewById(R.id.homeNewsDetail);
		ImageView newsImgView = (ImageView) convertView
				.findViewById(R.id.homeNewsImg);

		imageFetcher.loadImage(mContext, (String) item.get("PicUrl"),
				newsImgView);
		titleView.setText((String) item.get("Title"));
		contentView
				.setText(StringUtil.remove((String) item.get("Description")));

		return convertView;
	}

}
