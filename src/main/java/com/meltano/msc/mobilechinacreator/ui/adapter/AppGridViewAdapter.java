/*
 * Binds PublicAccount entries to the cells of a home grid, each cell showing an icon, a title, an
 * official mark and an unread badge. getView looks up the cell widgets on every call and uses
 * either a bundled drawable or an image loaded through BitmapUtils. setDatalist swaps the backing
 * list in place.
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
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DBRecord;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动服务门户应用的 GridView 适配器.<br>
 * 该适配器主要用于对移动服务门户应用的显示进行支持.<br>
 */
public class AppGridViewAdapter extends BaseAdapter {
	 /**
	  * May be null, in which case getCount reports 0.
	  */
	 List<PublicAccount> imagelist = null;
	 Context context;
	 private DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty_photo) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.empty_photo) // 设置图片Uri为空或是错误的时候显示的图片
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.showImageOnFail(R.drawable.empty_photo_load_err) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheInMemory(true) // 是否緩存都內存中
		.cacheOnDisk(true) // 是否缓存到sd卡上
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(30)) // 设置成圆角图片
		.build();
	private List<DBRecord> list = new ArrayList<DBRecord>();
	private BitmapUtils imageFetcher;


	public AppGridViewAdapter(Context context, List<PublicAccount> imagelist, BitmapUtils imageFetcher) {
		super();
		this.context = context;
		this.imagelist = imagelist;
		this.imageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		return imagelist==null ? 0 : imagelist.size();
	}

	@Override
	public Object getItem(int position) {
		return imagelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PublicAccount app = imagelist.get(position);
		View view = null;
		view = convertView;
		if (view == null) {
			// Recycled cells are reused, but since no holder is stored, the widgets are found
			// again on every call.
			view = LayoutInflater.from(context).inflate(R.layout.item_home_gridview, null);
		}
		TextView badge_num = (TextView) view.findViewById(R.id.homeApp_badgenumber_textview);
		ImageView imageview = (ImageView) view.findViewById(R.id.homeAppImg);
		TextView textView = (TextView) view.findViewById(R.id.homeAppTitle);
		ImageView ivOfficialLogo =(ImageView) view.findViewById(R.id.iv_officail);
		// Only the exact string "1" under isOfficial shows the mark; any other value, including
		// null, hides it.
		if("1".equals(app.getValue("isOfficial"))){
			ivOfficialLogo.setVisibility(View.VISIBLE);
		}else{
			ivOfficialLogo.setVisibility(View.GONE);
		}
		// A non-zero imageResource is a bundled drawable and takes precedence over headImg, which
		// is converted to a string and fetched only when no drawable is set.
		if (app.imageResource != 0) {
			imageview.setImageResource(app.imageResource);
		} else {
			imageFetcher.loadImage(context, StringUtil.Object2String(app.headImg), imageview);
		}
		// A zero badge hides the counter. Any other value is shown, and string concatenation hands
		// setText text rather than a number.
		if (app.getBadge() == 0) {
			badge_num.setVisibility(View.GONE);
		} else {
			badge_num.setVisibility(View.VISIBLE);
			badge_num.setText("" + app.getBadge());
		}
		textView.setText(app.appName);
		return view;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged, so the grid redraws with
	 * the new data only after the adapter is notified.
	 */
	public void setDatalist(List<PublicAccount> dataList)
	{
		this.imagelist = dataList;
	}
}
