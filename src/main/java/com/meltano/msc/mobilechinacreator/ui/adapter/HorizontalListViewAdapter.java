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
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.util.List;

/**
 * 横向应用列表适配器：应用图标加名称
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	protected List<PublicAccount> apps;
	protected Context context;
	private BitmapUtils imageFetcher;

	public HorizontalListViewAdapter(List<PublicAccount> apps, Context context, BitmapUtils imageFetcher) {
		this.apps = apps;
		this.context = context;
		this.imageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		return apps == null ? 0 : apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_horizontal_app, null);
		}
		PublicAccount app = apps.get(position);
		imageFetcher.loadImage(context, StringUtil.Object2String(app.headImg), (ImageView) convertView.findViewById(R.id.homeAppImg));
		((TextView) convertView.findViewById(R.id.homeAppTitle)).setText(app.appName);
		return convertView;
	}
}
