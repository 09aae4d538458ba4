package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.entity.Group;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.util.List;

/**
 * 挂载群列表：群头像、群名称，已选中的群打勾
 */
public class MountGroupAdapter extends BaseAdapter {

	private Context mContext;
	private BitmapUtils bitmapUtils;
	private LayoutInflater inflater;
	private List<Group> list;

	public MountGroupAdapter(Context context, BitmapUtils bitmapUtils, List<Group> list) {
		this.mContext = context;
		this.bitmapUtils = bitmapUtils;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.item_mount_group, null);
			holder = new ViewHolder();
			holder.headImg = (ImageView) view.findViewById(R.id.iv_head_img);
			holder.name = (TextView) view.findViewById(R.id.tv_group_name);
			holder.choosed = (ImageView) view.findViewById(R.id.iv_choosed);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		Group group = list.get(position);
		bitmapUtils.loadImage(mContext, group.getHeadImg(), holder.headImg);
		holder.name.setText(group.getGroupName());
		holder.choosed.setVisibility(group.isChoosed() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}

	class ViewHolder {
		ImageView headImg;
		TextView name;
		ImageView choosed;
	}
}
