package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.StringUtil;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.User;

import java.util.List;

/**
 * The rows of a campus member's profile: label and value, a "split" row ends an area. Tapping a
 * telephone row opens the dialer with its number, a mail row the mail app.
 */
public class CampusInfoAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<User> list;

	public CampusInfoAdapter(Context context, List<User> list) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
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
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return "split".equals(list.get(position).key) ? 0 : 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final User user = list.get(position);
		if (getItemViewType(position) == 0) {
			return convertView != null ? convertView : inflater.inflate(R.layout.item_campus_info_split, parent, false);
		}
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_campus_info, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_info_key)).setText(user.key);
		((TextView) convertView.findViewById(R.id.tv_info_value)).setText(user.value);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtil.isBlank(user.value) || user.key == null) {
					return;
				}
				if (user.key.contains("电话")) {
					context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.value)));
				} else if (user.key.contains("邮箱")) {
					context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + user.value)));
				}
			}
		});
		return convertView;
	}
}
