/*
 * Shows friends held as string-keyed maps, each row with a head image, a name tagged as staff or
 * student, and a department line. The data arrives later through setDatalist, and rows reuse a
 * ViewHolder kept in the view tag.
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

/**
 * 训友适配器
 */
public class FriendAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, Object>> list = null;
	private Context mContext;
	private BitmapUtils imageFetcher; // 图片读取工具

	public class ViewHolder {
		private TextView friend_username;
		private ImageView imgview_friend;
		private TextView friendSchoolProfessional;

		public ViewHolder(View view) {
			friend_username = (TextView) view.findViewById(R.id.friend_username);
			imgview_friend = (ImageView) view
					.findViewById(R.id.imgview_friend_item);
			friendSchoolProfessional = (TextView) view
					.findViewById(R.id.friend_school_professional);
		}
	}

	/**
	 * No data is set here; until setDatalist is called, getCount reports zero.
	 */
	public FriendAdapter(Context mContext, BitmapUtils fetcher) {
		this.mInflater = LayoutInflater.from(mContext);
		this.imageFetcher = fetcher;
		this.mContext = mContext;
	}

	public void setDatalist(List<Map<String, Object>> datalist) {
		this.list = datalist;
	}

	public int getCount() {
		return list == null ? 0 : list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_fragment_friend, null);
		}
		// The holder is taken from the tag when present and built otherwise; it is stored back in
		// the tag at the end of getView.
		Object tag = convertView.getTag();
		ViewHolder holder;
		if (tag == null) {
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) tag;
		}
		// The headImg entry is turned into a string before loading, so any value type can be
		// stored under that key.
		imageFetcher.loadImage(mContext,
				StringUtil.Object2String(list.get(position).get("headImg")),
				holder.imgview_friend);
		// A type of "T" marks a staff member, whose second line is the department alone. The type
		// entry must be present, since equals is called on it.
		if (list.get(position).get("type").equals("T")) {
			holder.friendSchoolProfessional
					.setText(list.get(position).get("dept") == null ? ""
							: list.get(position).get("dept").toString());
			// A null userName gives an empty name with no suffix, because the ternary covers the
			// whole concatenation.
			holder.friend_username.setText(list.get(position).get("userName") == null ? "" : list
					.get(position).get("userName").toString()
					+ "(教职工)");
		} else {
			// For everyone else the line is department, a slash, then the profession. For example,
			// dept "Math" with no profName shows "Math/", while a null dept shows an empty line
			// whatever the profession.
			Object profName = list.get(position).get("profName");
			String professionakName = (profName == null ? "" : profName.toString());
			holder.friendSchoolProfessional
					.setText(list.get(position).get("dept") == null ? ""
							: list.get(position).get("dept").toString() + "/"
									+ professionakName);
			holder.friend_username.setText(list.get(position).get("userName") == null ? "" : list
					.get(position).get("userName").toString()
					+ "(学生)");
		}

		convertView.setTag(holder);
		return convertView;
	}

}
