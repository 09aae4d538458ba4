/*
 * Shows news entries from a list of maps and skips the first map. Each row shows the "PicUrl"
 * image, the "Title" and the "time" value. getCount, getItem, getItemId and getView all shift by
 * one, so row n displays mList.get(n + 1).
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
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.Map;

/**
 * 顶一个新闻列表的适配器
 */
public class MessageNewsListAdapter extends BaseAdapter {

	private List<Map<String, Object>> mList;
	private Context mContext = null;
	private BitmapUtils imageFetcher;

	public MessageNewsListAdapter(Context mContext, BitmapUtils imageFetcher) {
		super();
		this.mContext = mContext;
		this.imageFetcher = imageFetcher;
	}

	public MessageNewsListAdapter(Context mContext,
			List<Map<String, Object>> mList, BitmapUtils imageFetcher) {
		super();
		this.mContext = mContext;
		this.mList = mList;
		this.imageFetcher = imageFetcher;
	}

	/**
	 * Swaps the list reference only; call notifyDataSetChanged afterwards so the rows redraw.
	 */
	public void setDateList(List<Map<String, Object>> list) {
		this.mList = list;
	}

	@Override
	public int getCount() {
		// A null or empty list gives no rows; otherwise there is one row per map after the first,
		// so 3 maps give 2 rows.
		return null == mList || mList.isEmpty() ? 0 : mList.size() - 1;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position + 1);
	}

	@Override
	public long getItemId(int position) {
		// Ids match the list index, not the row, so row 0 has id 1.
		return position + 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as is, and its children are looked up on each call because no
		// holder is attached.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.layout_home_news, null);
		}
		Map<String, Object> item = mList.get(position + 1);

		TextView titleView = (TextView) convertView
				.findViewById(R.id.homeNewsTitle);
		TextView contentView = (TextView) convertView
				.findViewById(R.id.homeNewsDetail);
		ImageView newsImgView = (ImageView) convertView
				.findViewById(R.id.homeNewsImg);
		String imgUrl = (String) item.get("PicUrl");
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.cacheInMemory(true).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		// The image goes through the shared BitmapUtils, which receives the context, the URL from
		// "PicUrl" and the target view.
		imageFetcher.loadImage(mContext, imgUrl, newsImgView);
		titleView.setText((String) item.get("Title"));
		// The detail line shows the map's "time" value, not a description.
		contentView.setText((String) item.get("time"));

		return convertView;
	}

}
