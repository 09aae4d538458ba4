/*
 * Feeds a grid of PublicAccount entries, each drawn as an icon, a title and a close button.
 * getView takes the entry at the position, reuses the recycled cell or inflates
 * item_home_sort_gridview, and then sets the icon either from a packaged resource or through the
 * shared BitmapUtils loader. Tapping the close button passes the position to the
 * RemoveChildListener given at construction, and that listener decides how the list changes.
 * setDatalist swaps the backing list.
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
import com.meltano.msc.mobilechinacreator.uitls.ormLite.DBRecord;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.util.ArrayList;
import java.util.List;

public class AppSortGridViewAdapter extends BaseAdapter {
	List<PublicAccount> imagelist = null;
	private BitmapUtils imageFetcher;

	private static final long ANIMATION_DURATION = 150;
	Context context;
	private List<DBRecord> list = new ArrayList<DBRecord>();
	private RemoveChildListener removeChildListener;

	public AppSortGridViewAdapter(Context context,
			List<PublicAccount> imagelist, BitmapUtils imageFetcher, RemoveChildListener rl) {
		this.context = context;
		this.imagelist = imagelist;
		this.imageFetcher = imageFetcher;
		removeChildListener = rl;

	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid reports zero cells until data is set.
		return imagelist == null ? 0 : imagelist.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
	    PublicAccount simpleData=imagelist.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_home_sort_gridview,
					null);
		}
		ImageView imageView=(ImageView) convertView
				.findViewById(R.id.homeAppImg);
		TextView textView=(TextView) convertView
				.findViewById(R.id.homeAppTitle);
		View imageColce=convertView
				.findViewById(R.id.iv_close);
		// The listener is set again on every bind because a recycled cell may last have shown
		// another position; the captured position is the one this call draws.
		imageColce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeChildListener.removeChild(position);
			}
		});
		
		// A nonzero imageResource selects a bundled drawable; zero falls back to loading headImg,
		// converted to a string, through the image loader.
		if(simpleData.imageResource!=0){
			imageView.setImageResource(simpleData.imageResource);
		}else{
			imageFetcher.loadImage(context, StringUtil.Object2String(simpleData.headImg), imageView);
		}
		textView.setText(simpleData.appName);
		return convertView;
	}
	public interface RemoveChildListener {
		void removeChild(int pos);
	}
	/**
	 * Replaces the data list.
	 * 
	 * @param datalist
	 */
	public void setDatalist(List<PublicAccount> datalist) {
		// Only the reference is replaced; the grid redraws with the new list once
		// notifyDataSetChanged is called.
		this.imagelist = datalist;
	}
	
}
