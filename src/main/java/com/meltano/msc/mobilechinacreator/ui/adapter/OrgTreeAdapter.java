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

/**
 * 群组搜索结果适配器（groupName, headImg）
 */
public class OrgTreeAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	private List<Map<String, String>> dataList;
	private BitmapUtils bitmapUtils;

	public OrgTreeAdapter(Context context, BitmapUtils bitmapUtils, List<Map<String, String>> dataList) {
		mContext = context;
		inflater = LayoutInflater.from(context);
		this.bitmapUtils = bitmapUtils;
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return StringUtil.isObjEmpty(dataList) ? 0 : dataList.size();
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_add_member_search_group, null);
			holder = new ViewHolder();
			holder.ivHeadImg = (ImageView) convertView.findViewById(R.id.iv_head_img);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = dataList.get(position);
		holder.tvName.setText(StringUtil.Object2String(map.get("groupName")));
		bitmapUtils.loadImage(mContext, StringUtil.Object2String(map.get("headImg")), holder.ivHeadImg);
		return convertView;
	}

	private class ViewHolder {
		public ImageView ivHeadImg;
		public TextView tvName;
	}
}
