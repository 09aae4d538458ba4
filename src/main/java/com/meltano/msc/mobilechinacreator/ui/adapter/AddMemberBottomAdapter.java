/*
 * Feeds a list of chosen contacts to a list view, one picture and name per row, and caches each
 * row's views in a ViewHolder kept in the view's tag. An isSplit item draws the add button. A
 * contact with headImages draws them through IconsView, and any other contact has its HEAD_IMG
 * loaded by the shared BitmapUtils.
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
import com.meltano.msc.mobilechinacreator.ui.views.IconsView;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.List;

/**
 * 已选成员头像列表。isSplit 的项为“添加”格子。
 */
public class AddMemberBottomAdapter extends BaseAdapter {

	private BitmapUtils imageFetcher;
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * The caller's list is kept, not copied, so its later changes show after notifyDataSetChanged.
	 */
	private List<Contact> list;

	public AddMemberBottomAdapter(Context context, BitmapUtils imageFetcher, List<Contact> list) {
		this.imageFetcher = imageFetcher;
		this.mContext = context;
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
		Contact contact = (Contact) getItem(position);
		if (view == null) {
			// Inflated with a null parent, so the layout root's own layout parameters are dropped.
			view = inflater.inflate(R.layout.item_horizontal_listview, null);
			holder = new ViewHolder();
			holder.icview = (IconsView) view.findViewById(R.id.view_icons);
			holder.name = (TextView) view.findViewById(R.id.tv_user_name);
			holder.headimg = (ImageView) view.findViewById(R.id.iv_bottom_headimg);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// Each branch sets both visibilities, because a reused row may come from another branch;
		// for example, an add cell reused for a contact must hide the icons view again.
		if (contact.isSplit) {// 添加成员
			holder.icview.setVisibility(View.GONE);
			holder.headimg.setVisibility(View.VISIBLE);
			holder.headimg.setImageResource(R.drawable.add);
			holder.name.setText("添加");
		} else if (contact.headImages != null && contact.headImages.length() > 0) {
			holder.headimg.setVisibility(View.GONE);
			holder.icview.setVisibility(View.VISIBLE);
			holder.icview.setImageIcons(contact.headImages);
			holder.name.setText(contact.NAME);
		} else {
			holder.headimg.setVisibility(View.VISIBLE);
			holder.icview.setVisibility(View.GONE);
			imageFetcher.loadImage(mContext, contact.HEAD_IMG, holder.headimg);
			holder.name.setText(contact.NAME);
		}
		return view;
	}

	class ViewHolder {
		ImageView headimg;
		IconsView icview;
		TextView name;
	}
}
