package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meltano.msc.mobilechinacreator.ui.listener.OnPublicNumberClicklistener;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.PublicAccount;

import java.util.List;

/**
 * 推荐应用横向列表适配器：每个单元格点击时打开对应的推荐应用
 */
public class RecommendHorizontalstAdapter extends HorizontalListViewAdapter {

	public RecommendHorizontalstAdapter(List<PublicAccount> apps, Context context, BitmapUtils imageFetcher) {
		super(apps, context, imageFetcher);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		OnPublicNumberClicklistener listener = new OnPublicNumberClicklistener(view, apps.get(position), context);
		listener.setPosition(position);
		listener.setflag(false);
		return view;
	}
}
