package com.meltano.msc.mobilechinacreator.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.entity.Option;
import com.meltano.msc.mobilechinacreator.uitls.bitmap.BitmapUtils;

import java.util.ArrayList;

/**
 * 多选列表：显示选项值，选中的项打勾
 */
public class MultiSelectAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<Option> options;

	public MultiSelectAdapter(Context context, BitmapUtils bitmapUtils, ArrayList<Option> options) {
		this.options = options;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = inflater.inflate(R.layout.item_multi_option, null);
		}
		Option option = options.get(position);
		((TextView) view.findViewById(R.id.tv_option_name)).setText(option.getOptionValue());
		view.findViewById(R.id.iv_choosed).setVisibility(option.isSelected() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}
